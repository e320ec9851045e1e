/*
 * Lists nine detector mode constants and exposes them through a Kotlin EnumEntries list created
 * once from values() when the enum loads.
 */
package com.tortavik.lens.opencv;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DetectorMode {
    DocumentDetectorMode,
    CardDetectorMode,
    StitchingMode,
    CheckDetectorMode,
    OCRDetectorMode,
    W2DetectorMode,
    W9DetectorMode,
    BankStatementsMode,
    BarcodesDetectorMode;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
