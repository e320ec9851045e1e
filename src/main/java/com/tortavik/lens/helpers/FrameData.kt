/*
 * Holds one frame's bytes, changeable dimensions and fixed frame rate.
 */
package com.tortavik.lens.helpers

class FrameData(
    val data: ByteArray,
    var width: Int,
    var height: Int,
    val frameRate: Int
) {
    var stitchPreviewWidth: Int = 0
}
