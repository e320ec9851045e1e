/*
 * Converts between camera frames, OpenCV Mats, Android bitmaps and native corner lists.
 * getMatFromFrame decodes NV21 bytes into RGBA, getScaledBitmapFromMat makes a rotated preview
 * bitmap, and getCornersFromMat hands the work to the native detector.
 */
package com.tortavik.lens.extrahelpers

import android.graphics.Bitmap
import com.tortavik.lens.cpp.NativeCornerDetector
import com.tortavik.lens.helpers.FrameData
import com.tortavik.lens.helpers.Logger
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.core.Point
import org.opencv.core.Size

object MatConverter {

    fun getScaledBitmapFromMat(mat: Mat, viewResultHeight: Int): Bitmap {
        val imageWidth = mat.size().width
        // The width turns into the height after the clockwise rotation below, so the bitmap ends
        // up viewResultHeight tall. For example, width 1920 and height 960 give scale 0.5:
        // 1920x1080 shrinks to 960x540 and rotates to 540x960.
        val resolutionScale = viewResultHeight / imageWidth
        val scaledMat = Mat()
        Imgproc.resize(mat, scaledMat, Size(), resolutionScale, resolutionScale)
        Core.rotate(scaledMat, scaledMat, Core.ROTATE_90_CLOCKWISE)

        val bitmap = Bitmap.createBitmap(scaledMat.cols(), scaledMat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(scaledMat, bitmap)
        scaledMat.release()
        return bitmap
    }

    fun getCornersFromMat(cornersMat: Mat, corners: ArrayList<Point>) {
        try {
            NativeCornerDetector.getCornersFromMat(cornersMat, corners)
        } catch (exception: Exception) {
            Logger.d("ImageProcessor", "cornersMat is empty : ${exception.message}")
        }
    }

    fun getMatFromFrame(frame: FrameData): Mat {
        if (frame.width <= 0 || frame.height <= 0) {
            throw Exception("Invalid frame dimensions")
        }
        val byteArray = frame.data
        // NV21 holds a full Y plane plus a half-height interleaved VU plane, so 640x480 needs 720
        // rows; the conversion yields a 480-row RGBA Mat.
        val yuv = Mat((frame.height * 1.5).toInt(), frame.width, CvType.CV_8UC1)
        yuv.put(0, 0, byteArray)
        Imgproc.cvtColor(yuv, yuv, Imgproc.COLOR_YUV2RGBA_NV21)
        return yuv
    }
}
