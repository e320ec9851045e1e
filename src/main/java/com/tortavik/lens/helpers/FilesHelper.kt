/*
 * Copies captured image files into the device gallery and resolves the directory those files live
 * in. backUpImagesOnGallery checks a preference and the device name, then passes each existing
 * file to copyToGallery. copyToGallery writes a "_gallery.jpg" copy and registers it through a
 * pending MediaStore insert on API 29+, or through the DATA column plus a media scan below that.
 * Directories come from getFilesDir, which uses the app's external files dir when
 * WRITE_EXTERNAL_STORAGE is granted and the internal filesDir otherwise; ensureDirectory adds
 * fallbacks. forcedFailureStage and forceMkdirFailure inject failures at fixed steps and are never
 * changed here.
 */
package com.tortavik.lens.helpers

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.io.File
import java.io.IOException

object FilesHelper {
    // For test handling
    private var forceMkdirFailure: Boolean = false
    /**
     * Stage 1 fails after the copy, 2 forces the legacy gallery path, 3 forces the directory
     * fallback, and 4 fails after the MediaStore update.
     */
    private var forcedFailureStage: Int = 0

    private fun isScopedStorage(): Boolean = forcedFailureStage != 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    private fun ensureDirectory(context: Context, directory: String?): File? {
        // getExternalFilesDir can return null, for example when shared storage is unavailable,
        // which leads to the fallback below.
        var filesDir = getFilesDir(context, directory)

        if (forcedFailureStage == 3) {
            filesDir = null
        }

        if (filesDir == null) {
            try {
                // Appends "/<directory>/" to the root files dir; with a null directory the root
                // itself is used.
                val sdPath = getFilesDir(context, null).toString() + (directory?.let { "/$directory/" } ?: "")

                filesDir = File(sdPath)
                if (!filesDir.exists()) {
                    filesDir.mkdirs()
                }

                if (forceMkdirFailure) {
                    throw IOException()
                }
            } catch (ex: java.lang.Exception) {
                // The last resort is a relative File named only by the directory, so callers
                // always get a non-null result.
                filesDir = File(Environment.DIRECTORY_PICTURES)
            }
        }

        return filesDir
    }

    private fun copyToGallery(file: File, context: Context) {
        val directory = getDirectoryPictures(context)
        // For example "scan.jpeg" or "scan.jpg" becomes "scan_gallery.jpg", so the copy beside the
        // original never replaces it.
        val name = file.nameWithoutExtension + "_gallery.jpg"
        val image = File(directory, name)

        try {
            // copyTo with overwrite=true replaces the file just created, and it also replaces a
            // copy left by an earlier backup of the same file.
            image.createNewFile()
            file.copyTo(image, true)

            if (forcedFailureStage == 1) {
                throw IOException()
            }

            val values = ContentValues()

            if (isScopedStorage()) {
                // This repeats the version check inside isScopedStorage so that the Q-only call
                // sits under a direct SDK check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    insertImageMediaStore(values, image, context)
                }
            } else {
                saveImageLegacy(values, image, context)
            }

        } catch (e: IOException) {
            // A failure only prints the trace; backUpImagesOnGallery goes on to the next file.
            e.printStackTrace()
        }
    }

    // For API 29+
    private fun insertImageMediaStore(values: ContentValues, image: File, executionContext: Context) {
        var imageUri: Uri? = null
        try {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, image.name)
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            // The row stays pending, and so hidden from other apps, until the bytes are written;
            // it is published by the update after IS_PENDING is set to false.
            values.put(MediaStore.Images.Media.IS_PENDING, true)
            imageUri = executionContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            val outputStream = executionContext.contentResolver.openOutputStream(imageUri!!)
            image.inputStream().use { inputStream ->
                inputStream.copyTo(outputStream!!)
            }
            outputStream?.close()
            values.put(MediaStore.Images.Media.IS_PENDING, false)
            executionContext.contentResolver.update(imageUri, values, null, null)

            if (forcedFailureStage == 4) {
                throw IOException()
            }

        } catch (e: java.lang.Exception) {
            Logger.error("FilesHelper", "Exception:", e)
            // Removes the inserted row on failure so that no empty or half-written gallery entry
            // remains.
            imageUri?.let { executionContext.contentResolver.delete(imageUri, null, null) }
        }
    }

    // For API < 29
    @Suppress("deprecation")
    private fun saveImageLegacy(values: ContentValues, image: File, executionContext: Context) {
        var uri: Uri? = null
        try {
            // On Q and above this path is reached only when stage 2 forces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            values.put(MediaStore.Images.Media.DISPLAY_NAME, image.name)
            // The DATA column points the row at the file on disk. The scan then indexes it
            // asynchronously, and its callback only logs.
            values.put(MediaStore.Images.Media.DATA, image.absolutePath)

            uri = executionContext.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            MediaScannerConnection.scanFile(
                executionContext,
                arrayOf(image.absolutePath),
                arrayOf("image/jpeg")
            ) { path, uri ->
                onScanCompleted(
                    path,
                    uri
                )
            }

        } catch (e: java.lang.Exception) {
            Logger.error("FilesHelper", "Exception:", e)
            uri?.let { executionContext.contentResolver.delete(uri, null, null) }
        }
    }

    private fun onScanCompleted(path: String?, uri: Uri?) {
        Logger.debug("FilesHelper", "Image scan completed")
    }

    fun backUpImagesOnGallery(context: Context, files: Array<String>) {
        val appPreferences = AppPreferences(context)
        if (!appPreferences.backUpImageInGallery) return
        val deviceName = DeviceNameHelper().getDeviceName()
        // Backup is skipped entirely on any device whose name contains this text.
        if (deviceName.contains("Alcatel 3V")) return
        for (file in files) {
            val fileToCopy = getFileByName(context, file)
            if (fileToCopy.exists()) {
                copyToGallery(fileToCopy, context)
            }
        }
    }

    fun getDirectoryPictures(context: Context): String {
        // ensureDirectory returns non-null on every path, so this !! cannot throw.
        return ensureDirectory(context, Environment.DIRECTORY_PICTURES)!!.absolutePath
    }

    fun getFileByName(context: Context, fileName: String): File {
        // Names are resolved inside the pictures directory, so callers pass bare file names or
        // paths relative to it.
        val file = File(ensureDirectory(context, Environment.DIRECTORY_PICTURES)!!.toString() + "/"
                + fileName)
        return file
    }

    fun getFilesDir(context: Context, directory: String?): File? {
        return if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            context.getExternalFilesDir(directory)
        } else {
            context.filesDir
        }
    }
}
