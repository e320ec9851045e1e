package com.tortavik.lens.cpp.detectors.models

/**
 * Native auto-capture results, by ordinal: the order must match the native library.
 */
enum class AutoCaptureState {
    Waiting, Done, ErrorDocumentNotDetected, NoModelDetected
}
