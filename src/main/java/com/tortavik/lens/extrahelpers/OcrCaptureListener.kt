/*
 * Receives OCR progress and final results for automatic and manual capture; each callback has an
 * empty default, so implementers override only what they need.
 */
package com.tortavik.lens.extrahelpers

import org.opencv.core.Mat

interface OcrCaptureListener {
  fun onAutoCaptureOCRProgress(confidence: Double, ocrText: String) {}

  fun onAutoCaptureWaiting() {}

  fun onAutoCaptureOCRDone(confidence: Double, ocrText: String, ocrImage: Mat) {}

  fun onCaptureOCRProgress(confidence: Double, ocrText: String) {}

  fun onCaptureOCRDone(confidence: Double, ocrText: String, ocrImage: Mat) {}
}
