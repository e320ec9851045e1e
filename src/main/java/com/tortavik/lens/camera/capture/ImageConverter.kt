/*
 * Delegates frame conversion to yuvToByteArray, which returns NV21 bytes.
 */
package com.tortavik.lens.camera.capture

import androidx.camera.core.ImageProxy

internal object ImageConverter {
    fun toByteArray(image: ImageProxy): ByteArray {
        return yuvToByteArray(image)
    }
}
