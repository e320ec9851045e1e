/*
 * Runs for each analysis frame. It records the frame's crop rectangle for overlay drawing, passes
 * NV21 bytes with the width and height to the listener, then closes the frame.
 */
package com.tortavik.lens.camera.capture

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.tortavik.lens.extrahelpers.BoxOverlayDrawer

internal class FrameAnalyzer(
    private val listener: (ByteArray, Int, Int) -> Unit
) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        BoxOverlayDrawer.setCropRect(image.cropRect)
        listener.invoke(ImageConverter.toByteArray(image), image.width, image.height)
        image.close()
    }
}
