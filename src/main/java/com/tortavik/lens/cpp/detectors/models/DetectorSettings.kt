package com.tortavik.lens.cpp.detectors.models

/**
 * Settings of the native detectors: the shared fields, then the card detector's, then the document detector's.
 * The keys decrypt the model assets.
 */
class DetectorSettings(
    val secretKey: String? = null,
    val secretFraudKey: String? = null,
    val gpuEnabled: Boolean = false,
    val isFraudDetectionOn: Boolean = false,
    val autoRotateIsOn: Boolean = false,
    val loadHalfModel: Boolean = false,
    val isCreditCard: Boolean = false,
    val creditCardMarginTop: Int = 0,
    val creditCardMarginBottom: Int = 0,
    val creditCardAutoCaptureMode: Int = 0,
    val softBinarizationIsOn: Boolean = false,
    val framesToFinish: Int = 0,
    val autoSkewCorrectionIsOn: Boolean = false,
    val autoCaptureMarginRatio: Double = 0.0,
    val cleanBorderIsOn: Boolean = false,
    val autoCaptureIsOn: Boolean = false,
    val dewarpingIsOn: Boolean = false
)

typealias CardDetectorSettings = DetectorSettings

typealias DocumentDetectorSettings = DetectorSettings
