package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.BitmapFactory

/**
 * Save jpeg copies of captured images when log saving is on
 */
object LogImageSaver {

    /**
     * Save stitched image file as jpeg bitmap
     * @param context
     * @param fileName
     */
    fun saveStitchedImage(context: Context, fileName: String) {
        // All three savers do nothing unless log saving is on in the current settings.
        if (!TortavikLensHelper.settings.saveLogsIsOn) {
            return
        }
        // Writes to a fixed file name, not one per capture.
        BitmapHelper.saveBitmap(
            BitmapHelper.fileToBitmap(
                FilesHelper.getFileByName(context, fileName)
            ), "tortavik_logs_stitched.jpeg", context)
    }

    /**
     * Save cropped image file (file on disk) as jpeg bitmap
     * @param context
     * @param fileName cropped file name
     */
    fun saveCroppedImage(context: Context, fileName: String) {
        if (!TortavikLensHelper.settings.saveLogsIsOn) {
            return
        }
        // The cropped copy uses its own fixed name, separate from the stitched and original
        // copies.
        BitmapHelper.saveBitmap(
            BitmapHelper.fileToBitmap(
                FilesHelper.getFileByName(context, fileName)
            ), "tortavik_logs_cropped.jpeg", context)
    }

    /**
     * Save original image file (from pipeline) as jpeg bitmap
     * @param jpegByteArray
     * @param context
     */
    fun saveOriginalImage(context: Context, jpegByteArray: ByteArray) {
        if (!TortavikLensHelper.settings.saveLogsIsOn) {
            return
        }

        val options = BitmapFactory.Options()
        // decodeByteArray returns null for bytes it cannot decode; in that case nothing is saved.
        val bitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.size, options)

        if (bitmap != null) {
            BitmapHelper.saveBitmap(
                bitmap,
                "tortavik_logs_original.jpeg",
                context
            )
        }
    }
}
