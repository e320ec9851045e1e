/*
 * Decides whether an image file is fit for OCR. It decodes the file to a bitmap, converts it to an
 * RGB OpenCV matrix and passes that matrix to a native check. The companion's initializer loads
 * the native library and OpenCV before the check can run. Landscape images and any failure both
 * give true.
 */
package com.tortavik.lens.cpp.detectors

import android.graphics.BitmapFactory
import java.io.File
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

class ImageHelper {
    companion object {
        init {
            System.loadLibrary("veryficpp")
            OpenCVLoader.initDebug()
        }
        fun estimateOcrOkFromFile(file: File): Boolean {
            try {
                val mat = Mat()
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                // Landscape images are accepted without the native check
                if (bitmap.width > bitmap.height) {
                    return true
                }
                Utils.bitmapToMat(bitmap, mat)
                // Bitmaps convert to four-channel RGBA, and the native check is given three
                // channels.
                Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB)
                val imageHelper = ImageHelper()
                return imageHelper.estimateOcrOk(mat.nativeObj)

            } catch (e: Exception) {
                return true
            } catch (e: OutOfMemoryError) {
                return true
            }
        }
    }
    private external fun estimateOcrOk(matAddr: Long): Boolean
}
