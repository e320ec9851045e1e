/*
 * Carries one image-processing request: a camera frame, one bitmap or a bitmap list, plus document
 * type and auto-crop and auto-capture flags. Every field has a default, receipt for the type.
 */
package com.tortavik.lens.opencv

import android.graphics.Bitmap
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.FrameData

data class ImageProcessorParams(
    val frame: FrameData? = null,
    val bitmap: Bitmap? = null,
    val bitmaps: List<Bitmap>? = null,
    val documentType: DocumentType = DocumentType.RECEIPT,
    val isAutoCropped: Boolean = false,
    val isAutoCapture: Boolean = false
) {

    override fun toString(): String {
        return "ImageProcessorParams(frame=$frame, bitmap=$bitmap, bitmaps=$bitmaps, documentType=$documentType, " +
                "isAutoCropped=$isAutoCropped, isAutoCapture=$isAutoCapture)"
    }
}
