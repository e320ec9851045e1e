/*
 * Turns an OpenCV Mat into an ARGB bitmap, hands it to ImageCompressHelper under a random JPEG
 * file name, and returns that name. saveMat is the usual entry point: it builds a saver and runs
 * doInBackground. doInBackground names the file and calls createBitmapFromMat to allocate a bitmap
 * that matches the Mat, shrinking the Mat on OutOfMemoryError. It then copies the pixels,
 * compresses them, releases the Mat and logs the elapsed time. The mat field is mutable because
 * the shrink step swaps in a smaller copy.
 */
package com.tortavik.lens.extrahelpers

import android.content.Context
import android.graphics.Bitmap
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.ImageCompressHelper
import com.tortavik.lens.helpers.LensEvent
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.core.Size
import java.util.UUID

class DocumentImageSaver(
    private val context: Context,
    private var mat: Mat
) {

    /**
     * Set on the first doInBackground call; later calls on the same instance reuse the name.
     */
    private var outputFileName: String? = null
    private var bitmap: Bitmap? = null

    companion object {
        fun saveMat(context: Context, mat: Mat): String {
            val savedFilename = DocumentImageSaver(context, mat).doInBackground()
            mat.release()
            return savedFilename
        }
    }

    private fun createBitmapFromMat() {
        AnalyticsHelper.log(LensEvent.IMG_METADATA, context, EventParameter.VALUE, "Size: cols ${mat.cols()}, rows ${mat.rows()}")
        try {
            bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        } catch (e: java.lang.OutOfMemoryError){
            // Downscale the image and retry until the bitmap fits in memory
            val newMat = Mat()
            // Each retry keeps 75% per side, e.g. 4000x3000 becomes 3000x2250, then 2250x1688 if
            // allocation still fails.
            Imgproc.resize(mat, newMat, Size(), 0.75, 0.75)
            mat.release()
            mat = newMat
            createBitmapFromMat()
        }
    }

    fun doInBackground(): String {
        if (outputFileName == null) {
            val fname = UUID.randomUUID().toString().substring(0, 16)
            outputFileName = "$fname.jpeg"
        }
        createBitmapFromMat()
        // Timing starts after bitmap allocation, so it covers only the pixel copy and compression;
        // 1250 ms is logged as 1.25.
        val startTime = System.currentTimeMillis()
        Utils.matToBitmap(mat, bitmap)
        ImageCompressHelper.compressBitmapToSize(context, bitmap!!, outputFileName)
        // The caller's mat, or the downscaled copy that replaced it
        mat.release()
        val endTime = System.currentTimeMillis()
        val elapsedSeconds = (endTime - startTime) / 1000.0
        ExportLogsHelper.appendLog("End - saveDocument: $outputFileName - Time: $elapsedSeconds", context)
        return outputFileName as String
    }
}
