/*
 * Pairs a detected object's class index with its confidence score.
 */
package com.tortavik.lens.cpp.detectors.documents

data class ObjectResult(val value: Int, val score: Float)
