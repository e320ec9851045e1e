/*
 * Names the parameter keys attached to events, each constant holding the lowercase key string
 * returned by getValue.
 */
package com.tortavik.lens.helpers;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EventParameter
{
    SOURCE("source"),
    VERSION("version"),
    TYPE("type"),
    DOCUMENT_QUEUE("document_queue"),
    ACTION("action"),
    DOCUMENT_TYPE("document_type"),
    STATUS("status"),
    ERROR("error"),
    INDEX("index"),
    VALUE("value"),
    IMAGES_COUNT("images_count");

    /**
     * Computed once from values(), so getEntries lists the keys in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String value;

    private EventParameter(String value){ this.value = value; }
    public static EnumEntries getEntries() { return $ENTRIES; }
    public final String getValue() { return this.value; }
}
