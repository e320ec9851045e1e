/*
 * Manages a set of debug files kept under fixed names: a size-capped text log, a logcat dump,
 * images, a video and upload copies of the two logs. startNewLogSession clears logcat and deletes
 * every stored file, then writes device and configuration entries through appendLog, which writes
 * only while settings.saveLogsIsOn is true. The stored files can be shared with another app
 * through FileProvider URIs, or uploaded with AwsUploader. Each upload method checks its own flag
 * in the upload regions JSON from AppPreferences and reports a Boolean through its callback.
 * uploadLogs chains these uploads so that each one starts only after the previous one has called
 * back.
 */
package com.tortavik.lens.helpers

import android.app.Activity
import android.content.Context
import android.provider.Settings
import androidx.core.content.FileProvider
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object ExportLogsHelper {
    /**
     * Tag passed to Logger.debug for every message this object writes.
     */
    const val TAG = "LogHelper"

    /**
     * When true, appendLog, cleanLogCat and getLogCat throw an IOException after finishing their
     * work, so the catch branches run with the files already written. getStringLogs instead throws
     * before reading and so returns the empty string.
     */
    var testEnabled = false

    /**
     * Name of the running text log that appendLog writes to and deleteLogs removes.
     */
    private const val FILE_NAME = "logs.txt"

    /**
     * Media files resolved through FileHelper.getFileByName by the getters below.
     * shareDeveloperMultipleLogs attaches them only when they exist, and deleteLogs removes them.
     */
    const val IMAGE_ORIGINAL_NAME = "tortavik_logs_original.jpeg"
    const val IMAGE_CROPPED_NAME = "tortavik_logs_cropped.jpeg"
    const val IMAGE_STITCHED_NAME = "tortavik_logs_stitched.jpeg"
    const val VIDEO_NAME = "tortavik_logs_video.avi"

    /**
     * Name of the copy that getCopyFileLogs makes in the pictures directory for upload;
     * uploadLogDebug deletes it after the attempt.
     */
    private const val FILE_COPY_NAME = "tortavik_logs_debug.txt"
    /**
     * Size threshold in megabytes, compared against the log length in appendLog; 0.5 MB is 524,288
     * bytes.
     */
    private const val MAX_SIZE = 0.5 // MB
    /**
     * LOGCAT_NAME is the file that getLogCat dumps the logcat buffer into, and LOGCAT_COPY_NAME is
     * its upload copy made by getCopyFileLogcat.
     */
    private const val LOGCAT_NAME = "logcat.txt"
    private const val LOGCAT_COPY_NAME = "tortavik_logs_console.txt"
    /**
     * Keys looked up in the upload regions JSON, one per upload method; an absent key means that
     * upload is skipped and reported as false.
     */
    private const val IS_LOG_DEBUG_ON = "is_log_debug_on"
    private const val IS_LOG_VIDEO_ON = "is_log_video_on"
    private const val IS_LOG_CONSOLE_ON = "is_log_console_on"
    private const val IS_LOG_IMAGE_ORIGINAL_ON = "is_log_image_original_on"
    private const val IS_LOG_IMAGE_CROPPED_ON = "is_log_image_cropped_on"
    private const val IS_LOG_IMAGE_STITCHED_ON = "is_log_image_stitched_on"

    /**
     * Convenience overload that needs no caller context. It writes only when the application has
     * been initialized, using its application context; otherwise the entry is dropped without
     * notice.
     */
    fun appendLog(
        log: String
    ) {
        TortavikLensHelper.runIfApplicationIsInitialized { application ->
            if (application.applicationContext !== null) {
                appendLog(log, application.applicationContext)
            }
        }
    }

    /**
     * Appends one timestamped entry to the log file. It does nothing when saving logs is off or no
     * context is given, and it prints and swallows any IOException, so logging never throws to the
     * caller.
     */
    fun appendLog(
        log: String,
        context: Context?
    ) {
        if (!TortavikLensHelper.settings.saveLogsIsOn) { return }
        if (context == null) { return }

        try {
            val logFile = FileHelper.getFileByName(context, FILE_NAME)

            // The log is truncated, not rotated: once it passes MAX_SIZE, the whole history is
            // deleted and a fresh empty file is started before this entry is written.
            if (!logFile.exists()) {
                logFile.createNewFile()
            } else {
                // Example: a 600,000-byte file gives 600000 / 1048576 ≈ 0.572 MB, above 0.5, so it
                // is deleted; a 500,000-byte file gives ≈ 0.477 MB and is kept.
                val fileSizeInMB: Double = logFile.length().toDouble() / (
                    1024 * 1024
                ).toDouble()
                if (fileSizeInMB > MAX_SIZE) { // check file size
                    val deleted = logFile.delete()
                    // If the delete fails, the oversized file stays and this entry is still
                    // appended to it.
                    if (deleted) {
                        logFile.createNewFile()
                    }
                }
            }

            // BufferedWriter for performance, true to set append to file flag
            val buf = BufferedWriter(FileWriter(logFile, true))
            // Each entry begins with a newline and newLine adds another after it, so entries
            // appear as "<timestamp> <log>" separated by blank lines.
            buf.append("\n" + DateHelper.getTodayServerFormat() + " " + log)
            buf.newLine()
            buf.close()

            if (testEnabled) {
                throw IOException()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the device logcat buffer, so a later dump starts from this point. The process is
     * started but not waited for, and a failure to start it is printed and ignored.
     */
    private fun cleanLogCat() {
        try {
            // Clear log
            ProcessBuilder()
                .command("logcat", "-c")
                .redirectErrorStream(true)
                .start()

            if (testEnabled) {
                throw IOException()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Removes both upload copies; a failed delete is only logged and does not stop the second
     * deletion.
     */
    private fun deleteCopyFiles(context: Context) {
        // Delete copy logs
        val fileLogs = FileHelper.getFileByName(context, FILE_COPY_NAME)
        if (fileLogs.exists()) {
            if (!fileLogs.delete()) {
                logFileNoDeleted(FILE_COPY_NAME)
            }
        }

        // Delete copy logcat
        val fileLogcat = FileHelper.getFileByName(context, LOGCAT_COPY_NAME)
        if (fileLogcat.exists()) {
            if (!fileLogcat.delete()) {
                logFileNoDeleted(LOGCAT_COPY_NAME)
            }
        }
    }

    /**
     * Removes every file a session can produce, each independently of the others; missing files
     * are skipped and failed deletes are only logged.
     */
    private fun deleteLogs(context: Context) {
        // Delete logs
        val fileLogs = FileHelper.getFileByName(context, FILE_NAME)
        if (fileLogs.exists()) {
            if (!fileLogs.delete()) {
                logFileNoDeleted(FILE_NAME)
            }
        }

        // Delete logcat
        val fileLogcat = FileHelper.getFileByName(context, LOGCAT_NAME)
        if (fileLogcat.exists()) {
            if (!fileLogcat.delete()) {
                logFileNoDeleted(LOGCAT_NAME)
            }
        }

        // Also removes the two upload copies.
        deleteCopyFiles(context)

        // Delete image original
        val fileImageOriginal = FileHelper.getFileByName(context, IMAGE_ORIGINAL_NAME)
        if (fileImageOriginal.exists()) {
            if (!fileImageOriginal.delete()) {
                logFileNoDeleted(IMAGE_ORIGINAL_NAME)
            }
        }
        // Delete video
        val fileVideo = FileHelper.getFileByName(context, VIDEO_NAME)
        if (fileVideo.exists()) {
            if (!fileVideo.delete()) {
                logFileNoDeleted(VIDEO_NAME)
            }
        }

        val fileImageCropped = FileHelper.getFileByName(context, IMAGE_CROPPED_NAME)
        if (fileImageCropped.exists()) {
            if (!fileImageCropped.delete()) {
                logFileNoDeleted(IMAGE_CROPPED_NAME)
            }
        }

        val fileImageStitched = FileHelper.getFileByName(context, IMAGE_STITCHED_NAME)
        if (fileImageStitched.exists()) {
            if (!fileImageStitched.delete()) {
                logFileNoDeleted(IMAGE_STITCHED_NAME)
            }
        }
    }

    /**
     * Returns the Settings.Secure.ANDROID_ID value, which startNewLogSession writes into the
     * session header.
     */
    private fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Refreshes the logcat dump, then copies it into the pictures directory under
     * LOGCAT_COPY_NAME, overwriting any earlier copy. On any exception it returns a new empty
     * temporary file instead, so callers get a File unless creating that temp file also throws.
     */
    internal fun getCopyFileLogcat(context: Context): File {
        return try {
            val path = FileHelper.getDirectoryPictures(context)
            val input = getLogCat(context)

            // Create an empty file in the pictures directory
            val output = File(path, LOGCAT_COPY_NAME)
            // createNewFile leaves an existing file alone; copyTo with overwrite set to true
            // replaces its contents either way.
            output.createNewFile()

            // Copy all logcat content, overwriting the copy
            input.copyTo(output, true)

            output
        } catch (e: Exception) {
            // Fall back to a temporary file
            File.createTempFile(LOGCAT_COPY_NAME, "")
        }
    }

    /**
     * Get the logcat file if exists, if not create a new one
     */
    private fun getLogCat(context: Context): File {
        // The dump is written by a separate logcat process. exec returns once that process has
        // started, without waiting for it, so the returned file may still be filling when a caller
        // reads or copies it.
        val logCatFile = FileHelper.getFileByName(context, LOGCAT_NAME)
        if (!logCatFile.exists()) {
            logCatFile.createNewFile()
        }
        // The -d option dumps the current buffer and exits, and -f writes it to the given path; a
        // failure to start the process is printed and the existing file is still returned.
        try {
            // gather all the information
            Runtime.getRuntime().exec("logcat -d -f " + logCatFile.absolutePath)

            if (testEnabled) {
                throw IOException()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return logCatFile
    }

    /**
     * Records a failed delete through Logger.debug; every caller carries on after it.
     */
    internal fun logFileNoDeleted(fileName: String) {
        Logger.debug(TAG, "File $fileName was not deleted")
    }

    /**
     * Same copy scheme as getCopyFileLogcat, applied to the text log and FILE_COPY_NAME. If the
     * source log does not exist, copyTo throws and an empty temporary file is returned instead.
     */
    fun getCopyFileLogs(context: Context): File {
        return try {
            val path = FileHelper.getDirectoryPictures(context)
            val input = getFileLogs(context)

            // Create an empty file in the pictures directory
            val output = File(path, FILE_COPY_NAME)
            output.createNewFile()

            // Copy all log file content and overwrite the debug_logs
            input.copyTo(output, true)

            output
        } catch (e: Exception) {
            // Fall back to a temporary file
            File.createTempFile(FILE_COPY_NAME, "")
        }
    }

    /**
     * Path of the live log, which may not exist yet if nothing has been appended.
     */
    fun getFileLogs(context: Context): File {
        return FileHelper.getFileByName(context, FILE_NAME)
    }

    fun getImageCroppedFile(context: Context): File {
        return FileHelper.getFileByName(context, IMAGE_CROPPED_NAME)
    }

    fun getImageFile(context: Context): File {
        return FileHelper.getFileByName(context, IMAGE_ORIGINAL_NAME)
    }

    fun getImageStitchedFile(context: Context): File {
        return FileHelper.getFileByName(context, IMAGE_STITCHED_NAME)
    }

    /**
     * Reads the whole log into memory as one String. On any failure, including a missing file, it
     * logs the stack trace and returns the empty string.
     */
    fun getStringLogs(context: Context): String {
        return try {
            val logcat = FileHelper.getFileByName(context, FILE_NAME)

            if (testEnabled) {
                throw IOException()
            }

            // use closes the reader even if readText throws.
            FileInputStream(logcat).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Logger.debug(TAG, e.stackTraceToString())
            ""
        }
    }

    fun getVideoFile(context: Context): File {
        return FileHelper.getFileByName(context, VIDEO_NAME)
    }

    /**
     * Share all log files and the logcat.
     */
    fun shareDeveloperMultipleLogs(
        activity: Activity?,
        context: Context
    ) {
        // The log and logcat are always attached; calling getLogCat here also starts a fresh
        // logcat dump before the files are shared.
        val fileLogs = getFileLogs(context)
        val imageOriginal = getImageFile(context)
        val video = getVideoFile(context)
        val fileLogCat = getLogCat(context)
        val imageStitched = getImageStitchedFile(context)
        val imageCropped = getImageCroppedFile(context)

        // send logs as attachment
        val uriLogs =
            FileProvider.getUriForFile(context, context.packageName + ".provider", fileLogs)
        // Every URI uses the authority packageName + ".provider". getUriForFile throws
        // IllegalArgumentException for a file outside the paths configured for that provider, even
        // for files that are later left out.
        val uriImageOriginal =
            FileProvider.getUriForFile(context, context.packageName + ".provider", imageOriginal)
        val uriVideo =
            FileProvider.getUriForFile(context, context.packageName + ".provider", video)
        val uriLogCat =
            FileProvider.getUriForFile(context, context.packageName + ".provider", fileLogCat)
        val uriImageStitched =
            FileProvider.getUriForFile(context, context.packageName + ".provider", imageStitched)
        val uriImageCropped =
            FileProvider.getUriForFile(context, context.packageName + ".provider", imageCropped)

        // The text log and the logcat dump are always attached, even when missing or empty. Media
        // are appended only when they exist, in this order: original, video, stitched, cropped.
        val uris = arrayOf(uriLogs, uriLogCat)

        val arrayList = ArrayList(uris.toList())
        if (imageOriginal.exists()) {
            arrayList.add(uriImageOriginal)
        }
        if (video.exists()) {
            arrayList.add(uriVideo)
        }
        if (imageStitched.exists()) {
            arrayList.add(uriImageStitched)
        }
        if (imageCropped.exists()) {
            arrayList.add(uriImageCropped)
        }

        // The activity is passed through unchanged, including when it is null.
        LogShareLauncher.sendMultipleFile(activity, arrayList)
    }

    /**
     * Start a new debug session, creating the required files and adding some basic information
     * about the app and the device.
     */
    fun startNewLogSession(context: Context, tortavikLensSettings: TortavikLensSettings) {
        // Order matters: the logcat buffer and old files are cleared first, so the header entries
        // below start a new log file instead of being appended to an earlier session.
        cleanLogCat()
        deleteLogs(context)
        // Every header line goes through appendLog, so nothing is written while saveLogsIsOn is
        // false.
        appendLog("Lens version: ${TortavikLensHelper.getVersionName()} ${TortavikLensHelper.getVersionCode()}", context)
        appendLog("Android OS version: ${android.os.Build.VERSION.SDK_INT}", context)
        // Writes every public static field of Build as one entry, one field per line; for static
        // fields the argument passed to get is ignored.
        appendLog(android.os.Build::class.java.fields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }
            .joinToString("\n") { "Build.${it.name} = ${it.get(it.name)}" }, context)
        appendLog("Username: ${ApiUrls.username}", context)
        appendLog("Client id: ${ApiUrls.clientId}", context)
        appendLog("Android id: ${getAndroidId(context)}", context)
        // This call uses the overload without a context, so this entry depends on
        // TortavikLensHelper reporting the application as initialized.
        appendLog("Network: ${NetworkHelper.getNetwork(context)}")
        appendLog("Url: ${ApiUrls.getUrl(TortavikLensHelper.settings)}", context)
        // toString(2) pretty-prints the settings JSON with two-space indentation, so it spans
        // several lines of the entry.
        appendLog("TortavikLensSettings: \n${tortavikLensSettings.toJSONObject().toString(2)}", context)
    }

    /**
     * Upload the cropped image, if enabled in the upload regions settings
     */
    fun uploadImageCropped(
        context: Context,
        uploadId: String,
        callback: (Boolean) -> Unit
    ) {
        // Every upload method follows this scheme. It calls back false directly when the JSON is
        // null, the key is absent or the flag is off; otherwise the result comes from the
        // uploader's callback.
        val awsUploader = AwsUploader(context, null)
        val uploadRegionsJson: String? = AppPreferences(context).getUploadRegionsJson()
        uploadRegionsJson?.let {
            // Malformed JSON makes this constructor throw JSONException out of the method before
            // the callback is invoked.
            val jsonObject = JSONObject(it)
            if (jsonObject.has(IS_LOG_IMAGE_CROPPED_ON)) {
                // The flag is read as a boolean first, then as an integer where only 1 means on.
                // For example, true or 1 enables the upload, while false, 0 or 2 disable it; a
                // value that is neither makes getInt throw out of the method.
                val isImageCroppedOn = try {
                    jsonObject.getBoolean(IS_LOG_IMAGE_CROPPED_ON)
                } catch (ignored: Exception) {
                    // Older ones with '0 or 1' value
                    jsonObject.getInt(IS_LOG_IMAGE_CROPPED_ON) == 1
                }
                if (isImageCroppedOn) {
                    awsUploader.uploadLogFile(
                        getImageCroppedFile(context),
                        uploadId,
                        ApiUrls.clientId,
                        ApiUrls.username,
                        object : UploadCallback {
                            override fun onErrorUploading(error: String) {
                                Logger.debug(TAG, "uploadImageCropped onErrorUploading $error")
                                callback.invoke(false)
                            }

                            override fun onSuccessUploaded(file: File, pathPrefix: String) {
                                Logger.debug(TAG, "uploadImageCropped onSuccessUploaded")
                                callback.invoke(true)
                            }
                        })
                    // Returning here skips the fall-through false below, so when the flag is on
                    // the callback comes only from the upload result.
                    return
                }
            }
            // Reached when the key is absent or the flag is off.
            callback.invoke(false)
        } ?: callback.invoke(false)
    }

    /**
     * Upload the original image, if enabled in the upload regions settings
     */
    fun uploadImageOriginal(
        context: Context,
        uploadId: String,
        callback: (Boolean) -> Unit
    ) {
        // Same flag scheme as uploadImageCropped, keyed by IS_LOG_IMAGE_ORIGINAL_ON and uploading
        // the original image; the file is kept after the attempt.
        val awsUploader = AwsUploader(context, null)
        val uploadRegionsJson: String? = AppPreferences(context).getUploadRegionsJson()
        uploadRegionsJson?.let {
            val jsonObject = JSONObject(it)
            if (jsonObject.has(IS_LOG_IMAGE_ORIGINAL_ON)) {
                val isImageOriginalOn = try {
                    jsonObject.getBoolean(IS_LOG_IMAGE_ORIGINAL_ON)
                } catch (ignored: Exception) {
                    // Older ones with '0 or 1' value
                    jsonObject.getInt(IS_LOG_IMAGE_ORIGINAL_ON) == 1
                }
                if (isImageOriginalOn) {
                    awsUploader.uploadLogFile(
                        getImageFile(context),
                        uploadId,
                        ApiUrls.clientId,
                        ApiUrls.username,
                        object : UploadCallback {
                            override fun onErrorUploading(error: String) {
                                Logger.debug(TAG, "uploadImageOriginal onErrorUploading $error")
                                callback.invoke(false)
                            }

                            override fun onSuccessUploaded(file: File, pathPrefix: String) {
                                Logger.debug(TAG, "uploadImageOriginal onSuccessUploaded")
                                callback.invoke(true)
                            }
                        })
                    return
                }
            }
            callback.invoke(false)
        } ?: callback.invoke(false)
    }

    /**
     * Upload the stitched image, if enabled in the upload regions settings
     */
    fun uploadImageStitched(
        context: Context,
        uploadId: String,
        callback: (Boolean) -> Unit,
    ) {
        // Same flag scheme as uploadImageCropped, keyed by IS_LOG_IMAGE_STITCHED_ON and uploading
        // the stitched image; the file is kept after the attempt.
        val awsUploader = AwsUploader(context, null)
        val uploadRegionsJson: String? = AppPreferences(context).getUploadRegionsJson()
        uploadRegionsJson?.let {
            val jsonObject = JSONObject(it)
            if (jsonObject.has(IS_LOG_IMAGE_STITCHED_ON)) {
                val isImageStitchedOn = try {
                    jsonObject.getBoolean(IS_LOG_IMAGE_STITCHED_ON)
                } catch (ignored: Exception) {
                    // Older ones with '0 or 1' value
                    jsonObject.getInt(IS_LOG_IMAGE_STITCHED_ON) == 1
                }
                if (isImageStitchedOn) {
                    awsUploader.uploadLogFile(
                        getImageStitchedFile(context),
                        uploadId,
                        ApiUrls.clientId,
                        ApiUrls.username,
                        object : UploadCallback {
                            override fun onErrorUploading(error: String) {
                                Logger.debug(TAG, "uploadImageStitched onErrorUploading $error")
                                callback.invoke(false)
                            }

                            override fun onSuccessUploaded(file: File, pathPrefix: String) {
                                Logger.debug(TAG, "uploadImageStitched onSuccessUploaded")
                                callback.invoke(true)
                            }
                        })
                    return
                }
            }
            callback.invoke(false)
        } ?: callback.invoke(false)
    }

    /**
     * Upload a copy of the console logs, if enabled in the upload regions settings
     */
    fun uploadLogConsole(
        context: Context,
        uploadId: String,
        callback: (Boolean) -> Unit
    ) {
        // Same flag scheme, but it uploads a fresh copy of the logcat dump made by
        // getCopyFileLogcat and deletes that copy after the attempt.
        val awsUploader = AwsUploader(context, null)
        val uploadRegionsJson: String? = AppPreferences(context).getUploadRegionsJson()
        uploadRegionsJson?.let {
            val jsonObject = JSONObject(it)
            if (jsonObject.has(IS_LOG_CONSOLE_ON)) {
                val isLogConsoleOn = try {
                    jsonObject.getBoolean(IS_LOG_CONSOLE_ON)
                } catch (ignored: Exception) {
                    // Older ones with '0 or 1' value
                    jsonObject.getInt(IS_LOG_CONSOLE_ON) == 1
                }
                if (isLogConsoleOn) {
                    awsUploader.uploadLogFile(
                        getCopyFileLogcat(context),
                        uploadId,
                        ApiUrls.clientId,
                        ApiUrls.username,
                        object : UploadCallback {
                            override fun onErrorUploading(error: String) {
                                Logger.debug(TAG, "uploadLogConsole onErrorUploading $error")
                                // On error this calls getCopyFileLogcat again, which re-dumps
                                // logcat and copies it once more before the delete, instead of
                                // deleting the file object that was sent.
                                if (!getCopyFileLogcat(context).delete()) {
                                    logFileNoDeleted(LOGCAT_COPY_NAME)
                                }
                                callback.invoke(false)
                            }

                            override fun onSuccessUploaded(file: File, pathPrefix: String) {
                                Logger.debug(TAG, "uploadLogConsole onSuccessUploaded")
                                // On success the file handed back by the uploader is deleted; the
                                // logcat dump under LOGCAT_NAME stays in place.
                                if (!file.delete()) {
                                    logFileNoDeleted(file.name)
                                }
                                callback.invoke(true)
                            }
                        })
                    return
                }
            }
            callback.invoke(false)
        } ?: callback.invoke(false)
    }

    /**
     * Upload a copy of the debug logs, if enabled in the upload regions settings
     */
    fun uploadLogDebug(
        context: Context,
        uploadId: String,
        callback: (Boolean) -> Unit
    ) {
        // Same flag scheme, uploading a fresh copy of the text log made by getCopyFileLogs; the
        // copy is deleted after the attempt and the live log is kept.
        val awsUploader = AwsUploader(context, null)
        val uploadRegionsJson: String? = AppPreferences(context).getUploadRegionsJson()
        uploadRegionsJson?.let {
            val jsonObject = JSONObject(it)
            if (jsonObject.has(IS_LOG_DEBUG_ON)) {
                val isLogDebugOn = try {
                    jsonObject.getBoolean(IS_LOG_DEBUG_ON)
                } catch (ignored: Exception) {
                    // Older ones with '0 or 1' value
                    jsonObject.getInt(IS_LOG_DEBUG_ON) == 1
                }

                if (isLogDebugOn) {
                    awsUploader.uploadLogFile(
                        getCopyFileLogs(context),
                        uploadId,
                        ApiUrls.clientId,
                        ApiUrls.username,
                        object : UploadCallback {
                            override fun onErrorUploading(error: String) {
                                Logger.debug(TAG, "uploadLogDebug onErrorUploading $error")
                                // As in uploadLogConsole, the error path calls getCopyFileLogs
                                // again, which copies the log once more before deleting it.
                                if (!getCopyFileLogs(context).delete()) {
                                    logFileNoDeleted(FILE_COPY_NAME)
                                }
                                callback.invoke(false)
                            }

                            override fun onSuccessUploaded(file: File, pathPrefix: String) {
                                Logger.debug(TAG, "uploadLogDebug onSuccessUploaded")

                                if (!file.delete()) {
                                    logFileNoDeleted(file.name)
                                }
                                callback.invoke(true)
                            }
                        })
                    return
                }
            }
            callback.invoke(false)
        } ?: callback.invoke(false)
    }

    /**
     * Upload the video, if enabled in the upload regions settings
     */
    fun uploadLogVideo(
        context: Context,
        uploadId: String,
        callback: (Boolean) -> Unit
    ) {
        // Same flag scheme, keyed by IS_LOG_VIDEO_ON and uploading the video file; the video is
        // kept after the attempt.
        val awsUploader = AwsUploader(context, null)
        val uploadRegionsJson: String? = AppPreferences(context).getUploadRegionsJson()
        uploadRegionsJson?.let {
            val jsonObject = JSONObject(it)
            if (jsonObject.has(IS_LOG_VIDEO_ON)) {
                val isVideoOn = try {
                    jsonObject.getBoolean(IS_LOG_VIDEO_ON)
                } catch (ignored: Exception) {
                    // Older ones with '0 or 1' value
                    jsonObject.getInt(IS_LOG_VIDEO_ON) == 1
                }

                if (isVideoOn) {
                    awsUploader.uploadLogFile(
                        getVideoFile(context),
                        uploadId,
                        ApiUrls.clientId,
                        ApiUrls.username,
                        object : UploadCallback {
                            override fun onErrorUploading(error: String) {
                                Logger.debug(TAG, "uploadLogVideo onErrorUploading $error")
                                callback.invoke(false)
                            }

                            override fun onSuccessUploaded(file: File, pathPrefix: String) {
                                Logger.debug(TAG, "uploadLogVideo onSuccessUploaded")
                                callback.invoke(true)
                            }
                        })
                    return
                }
            }
            callback.invoke(false)
        } ?: callback.invoke(false)
    }

    /**
     * Upload the logs, then the media that fits the document type
     */
    fun uploadLogs(
        context: Context,
        uploadId: String,
        documentType: String,
        callback: (Boolean) -> Unit
    ) {
        // The uploads run strictly one after another, each starting inside the previous callback.
        // The Boolean each step reports is ignored, so the final callback always receives true
        // once the chain reaches its end.
        uploadLogDebug(context, uploadId) {
            uploadLogConsole(context, uploadId) {
                // Example: LONG_RECEIPT uploads debug, console, video and stitched; CREDIT_CARD
                // uploads only debug and console; any other value uploads debug, console, original
                // and cropped.
                if (documentType == DocumentType.LONG_RECEIPT.value) {
                    uploadLogVideo(context, uploadId) {
                        uploadImageStitched(context, uploadId) {
                            callback.invoke(true)
                        }
                    }
                } else if (documentType == DocumentType.CREDIT_CARD.value) {
                    callback.invoke(true)
                } else {
                    uploadImageOriginal(context, uploadId) {
                        uploadImageCropped(context, uploadId) {
                            callback.invoke(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Upload to OCR feedback
     */
    @Throws(JSONException::class)
    fun uploadOCRFeedback(
        context: Context
    ) {
        // Reads the last OCR record from AppPreferences; malformed JSON or a missing key throws
        // JSONException to the caller before anything is renamed or uploaded.
        val awsUploader = AwsUploader(context, null)

        val ocr = JSONObject(AppPreferences(context).getLastOCRJson())
        val file = File(ocr.getString("ocr_image"))
        val id = ocr.getString("ocr_uuid")
        val filename = ocr.getString("ocr_text")

        // The image is moved into the FileHelper location as failed_ocr_image_<ocr_text>.jpeg, and
        // the upload then uses that new path whether or not renameTo succeeded.
        val failedFileName = FileHelper.getFileByName(context, "failed_ocr_image_$filename.jpeg")
        file.renameTo(failedFileName)

        // ocr_uuid serves as the upload id, and the outcome is only logged, with no result
        // returned to the caller.
        awsUploader.uploadLogFile(
            failedFileName,
            id,
            ApiUrls.clientId,
            ApiUrls.username,
            object : UploadCallback {
                override fun onErrorUploading(error: String) {
                    Logger.debug(TAG, "OCR Feedback onErrorUploading $error")
                }

                override fun onSuccessUploaded(file: File, pathPrefix: String) {
                    Logger.debug(TAG, "OCR Feedback onSuccessUploaded")
                }
            })
    }
}
