package com.tortavik.lens.cpp.detectors.models

/**
 * Native frame results, by ordinal: the order must match the native library.
 */
enum class FrameResult {
    FastModelFalse, FastModelTrue, NormalModelFalse, NormalModelTrue, OpenCVFalse, OpenCVTrue, DocumentNotDetectedError
}
