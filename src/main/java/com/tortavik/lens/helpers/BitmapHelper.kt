/*
 * Decodes, rotates, scales and saves JPEG bitmaps in app file storage. createImage decodes a
 * source file, hands the bitmap to BitmapFileWriter under a generated image_N.jpg name, and
 * returns the stored file's path. The generated names come from a counter shared across calls, so
 * they repeat once it wraps.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlin.math.max

object BitmapHelper {
    /**
     * Index for the next generated file name; it is reset in nextImageFileName.
     */
    private var imageCounter = 0
    private var maxImageSize = 2000f

    /**
     * Returns "" when the file cannot be decoded. doInBackground is called directly, so the write
     * happens synchronously on the caller's thread.
     */
    fun createImage(
        filePath: String,
        context: Context,
    ): String {
        val bitmap = BitmapFactory.decodeFile(filePath)
        if (bitmap != null) {
            val task = BitmapFileWriter(context, bitmap)
            task.fileName = nextImageFileName()
            var fileName = task.doInBackground()
            val file = FilesHelper.getFileByName(context, fileName)
            return file.path
        }
        return ""
    }

    /**
     * With packageMaxScans 3, the name image_3 is produced and the counter becomes 4, which
     * exceeds 3 and resets it to 0. That gives names image_0 through image_3. A null setting uses
     * 9.
     */
    private fun nextImageFileName(): String =
        String.format(
            Locale.getDefault(),
            "image_%d.jpg",
            imageCounter++,
        ).also {
            // Wrap the counter once it passes the scan limit of a package
            val packageMaxScans = TortavikLensHelper.getSettings().packageMaxScans
            val MAX_IMAGE_FILES_VALUE = packageMaxScans ?: 9
            if (imageCounter > MAX_IMAGE_FILES_VALUE) {
                imageCounter = 0
            }
        }

    fun fileToBitmap(file: File): Bitmap =
        try {
            // decodeFile returns null for an unreadable file, and the !! turns that into an
            // exception. The caller then gets a blank 100x100 bitmap instead of an error.
            BitmapFactory.decodeFile(file.absolutePath)!!
        } catch (e: Exception) {
            Logger.debug("BitmapHelper", "Error decoding file to generate a bitmap")
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)!!
        }

    fun saveBitmap(
        bitmap: Bitmap,
        fileName: String,
        context: Context,
    ) {
        try {
            val outFile =
                FileOutputStream(
                    FilesHelper.getFileByName(context, fileName),
                    false,
                )
            // Uses quality 100. The bitmap is recycled afterwards, so callers must not use it
            // after saving. Failures are only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile)
            outFile.close()
            bitmap.recycle()
        } catch (ex: Exception) {
            Logger.debug("BitmapHelper", "Error saving the bitmap")
        }
    }

    fun rotateBitmap(
        bitmap: Bitmap,
        rotationAngle: Float,
    ): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotationAngle)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Keeps the aspect ratio and truncates to whole pixels. For example, 4000x3000 with maxSize
     * 2000 gives a factor of 0.5 and a result of 2000x1500. Bitmaps already within maxSize are
     * returned as they are.
     */
    fun createScaledBitmap(
        bitmap: Bitmap,
        maxSize: Float,
    ): Bitmap {
        var temp = bitmap
        val maxDimension = max(temp.height, temp.width).toFloat()
        if (maxDimension > maxSize) {
            val maxReduction = maxSize / maxDimension
            temp =
                Bitmap.createScaledBitmap(
                    temp,
                    (temp.width * maxReduction).toInt(),
                    (temp.height * maxReduction).toInt(),
                    false,
                )
        }
        return temp
    }
}
