package com.tortavik.lens.cpp.detectors

import org.json.JSONArray

/**
 * The fraud results of the last processed image: labelled objects and the LCD (photo of a screen) probabilities.
 */
interface DetectorBridge {
    fun getDetectedObjects(): JSONArray
    fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>>
}
