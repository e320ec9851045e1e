/*
 * Copies the luma plane row by row without its row padding, so chroma starts at width*height, then
 * interleaves V and U samples for each chroma row using each plane's strides.
 */
package com.tortavik.lens.camera.capture

import androidx.camera.core.ImageProxy

// Converts a YUV_420_888 frame into an NV21 byte array (Y plane, then interleaved V/U).
internal fun yuvToByteArray(image: ImageProxy): ByteArray {

    val yPlane = image.planes[0]
    val uPlane = image.planes[1]
    val vPlane = image.planes[2]

    val yBuffer = yPlane.buffer
    val uBuffer = uPlane.buffer
    val vBuffer = vPlane.buffer

    yBuffer.rewind()
    uBuffer.rewind()
    vBuffer.rewind()

    val ySize = yBuffer.remaining()

    // Leaves width*height/2 bytes for chroma. A 640x480 frame gives 153,600 bytes, one V/U pair
    // for each of 320x240 samples.
    val nv21 = ByteArray(ySize + image.width * image.height / 2)
    var position = 0

    for (row in 0 until image.height) {
        yBuffer.get(nv21, position, image.width)
        position += image.width
        // Skips row padding: with width 640 and rowStride 704, the position moves from 640 to 704
        // after row 0. It is capped at ySize because the last row may lack padding.
        yBuffer.position(
            kotlin.math.min(
                ySize,
                yBuffer.position() - image.width + yPlane.rowStride
            )
        )
    }

    val chromaHeight = image.height / 2
    val chromaWidth = image.width / 2
    val vRowStride = vPlane.rowStride
    val uRowStride = uPlane.rowStride
    val vPixelStride = vPlane.pixelStride
    val uPixelStride = uPlane.pixelStride

    val vLine = ByteArray(vRowStride)
    val uLine = ByteArray(uRowStride)

    for (row in 0 until chromaHeight) {
        vBuffer.get(vLine, 0, kotlin.math.min(vRowStride, vBuffer.remaining()))
        uBuffer.get(uLine, 0, kotlin.math.min(uRowStride, uBuffer.remaining()))

        var vLineOffset = 0
        var uLineOffset = 0
        for (col in 0 until chromaWidth) {
            // Writing V before U gives NV21 order. A pixelStride of 2 takes every second byte of
            // the row, and a pixelStride of 1 takes every byte.
            nv21[position++] = vLine[vLineOffset]
            nv21[position++] = uLine[uLineOffset]
            vLineOffset += vPixelStride
            uLineOffset += uPixelStride
        }
    }

    return nv21
}
