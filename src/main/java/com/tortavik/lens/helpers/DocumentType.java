/*
 * Lists the document kinds, each tied to a fixed lowercase string returned by getValue; getEntries
 * exposes a Kotlin EnumEntries list built from values() in declaration order.
 */
package com.tortavik.lens.helpers;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DocumentType
{
  CREDIT_CARD("credit_card"),
  BUSINESS_CARD("business_card"),
  RECEIPT("receipt"),
  LONG_RECEIPT("long_receipt"),
  ANY_DOCUMENT("any_document"),
  BILL("bill"),
  OTHER("other"),
  CHECK("check"),
  CODE("code"),
  W2("w2"),
  W9("w9"),
  BARCODES("barcodes"),
  BANK_STATEMENTS("bank_statements"),
  INSURANCE_CARD("insurance_card"),
  PASSPORT("passport"),
  DRIVER_LICENSE("driver_license"),
  NUTRITION_FACTS("nutrition_facts"),
  SHIPPING_LABEL("shipping_label");

  /**
   * Built once when the enum class loads, so getEntries hands back the same list on every call.
   */
  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  private final String value;

  private DocumentType(String value){ this.value = value; }
  public static EnumEntries getEntries() { return $ENTRIES; }
  public final String getValue() { return this.value; }
}
