/*
 * Packs named image files into one zip archive and later deletes that archive or the source files.
 * Sources are resolved through FilesHelper.getFileByName, which points into the pictures
 * directory, while the archive sits in the getFilesDir root. Each method returns at once on a null
 * context. zip logs and rethrows errors, the delete methods only log them, and testMode forces the
 * delete methods' error path.
 */
package com.tortavik.lens.helpers

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object ZipFileHelper {

    private var testMode: Boolean = false

    /**
     * Zip files
     */
    fun zip(files: Array<String>, zipFileName: String, context: Context?) {
        if (context == null) return
        val fullZipFileName = FilesHelper.getFilesDir(context, null).toString() + "/" + zipFileName
        try {
            // One 80000-byte array serves as both the read buffer and the BufferedInputStream
            // size.
            val bufferSize = 80000
            // Any exception stops the remaining files and is logged and rethrown, which can leave a
            // partial archive on disk.
            FileOutputStream(fullZipFileName).use { fileOutputStream ->
                ZipOutputStream(BufferedOutputStream(fileOutputStream)).use { zipOutputStream ->
                    val data = ByteArray(bufferSize)
                    for (i in files.indices) {
                        val file = FilesHelper.getFileByName(context, files[i])
                        val fileInputStream = FileInputStream(file.absolutePath)
                        fileInputStream.use { inputStream ->
                            BufferedInputStream(inputStream, bufferSize).use { origin ->
                                val entryName = files[i].substringAfterLast("/")
                                val entry = ZipEntry(entryName)
                                zipOutputStream.putNextEntry(entry)
                                var count: Int
                                // Each read fills up to the buffer, and only the count actually
                                // read is written; -1 marks the end of the file.
                                while (origin.read(data).also { count = it } != -1) {
                                    zipOutputStream.write(data, 0, count)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.debug("zip", "Error zipping files", e)
            throw e
        }
    }

    /**
     * Delete zip file
     */
    fun deleteZipFile(zipFileName: String, context: Context?) {
        if (context == null) return
        try {
            if (testMode) throw Exception("test")
            // The path is built the same way as in zip. Because getFilesDir depends on the storage
            // permission, deletion finds the archive only if that permission is unchanged since it
            // was written.
            val fullZipFileName = FilesHelper.getFilesDir(context, null).toString() + "/" + zipFileName
            val zipFile = File(fullZipFileName)
            val isDeleted = zipFile.delete()
            // delete returns false rather than throwing when the file is missing, so that case is
            // only logged.
            if (!isDeleted) logUndeletedFile(zipFileName)
        } catch (e: Exception) {
            Logger.debug("deleteZipFile", "Error deleting zip file: $zipFileName", e)
        }
    }

    /**
     * Delete files
     */
    fun deleteFiles(files: Array<String>, context: Context?) {
        if (context == null) return
        try {
            if (testMode) throw Exception("test")
            // A false return is logged and the loop goes on, but a thrown exception skips the
            // remaining files.
            for (i in files.indices) {
                val file = FilesHelper.getFileByName(context, files[i])
                val isDeleted = file.delete()
                if (!isDeleted) logUndeletedFile(files[i])
            }
        } catch (e: Exception) {
            Logger.debug("deleteFiles", "Error deleting files", e)
        }
    }

    /**
     * Logs a file that could not be deleted
     */
    private fun logUndeletedFile(name: String) {
        Logger.debug("LogHelper", "File $name was not deleted")
    }

}
