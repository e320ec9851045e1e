/*
 * Declares three receipt field constants and exposes them as a Kotlin EnumEntries list built once
 * from values().
 */
package com.tortavik.lens.helpers.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReceiptField {
    SPENT,
    RECEIPTS_COUNT,
    NAME;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
