/*
 * Carries the state of one package upload as a serializable event: its id, files, progress, result
 * and error, plus a type saying which of these apply. Each constructor fixes the event type for
 * its case and sets documentType to "receipt". The make methods and updateProgress change the type
 * of the same object and return it, so one instance can be chained and reused as an upload moves
 * on. The companion holds string keys and status values for this data.
 */
package com.tortavik.lens.helpers

import android.content.Context
import java.io.Serializable

class PackageUploadEvent : Serializable {

    enum class UploadEventType { NEW, UPDATE, REMOVED, FINISHED, UPDATE_ALL, PROGRESS, SUCCESS, ERROR, EXCEPTION }

    var uploadId: String? = null
    /**
     * These are stored file names, not paths; getFirstFilePath resolves them through FilesHelper.
     */
    var files: ArrayList<String>? = null

    // single file
    var filePath: String? = null
    private var isRemove = false

    var receiptId: Int = 0
    var progress: Float = 0.toFloat()
    var documentType: String? = null

    var response: String? = null
    var exception: Exception? = null
    var error: String? = null

    var eventType: UploadEventType? = null

    var isPDF: Boolean = false

    /**
     * Returns the absolute path of the last entry in files, not the first. Null files give an
     * empty string, while an empty list makes last() throw NoSuchElementException.
     */
    fun getFirstFilePath(context: Context): String =
        if (files == null) "" else FilesHelper.getFileByName(context, files!!.last()).absolutePath

    constructor() {
        this.documentType = "receipt"
    }

    constructor(packageId: String) {
        this.documentType = "receipt"
        eventType = UploadEventType.NEW
        this.uploadId = packageId
    }

    /**
     * This is the only constructor where the caller picks the event type, so it can build ERROR or
     * any other type together with a message.
     */
    constructor(packageId: String, type: UploadEventType, error: String) {
        this.documentType = "receipt"
        this.eventType = type
        this.uploadId = packageId
        this.error = error
    }

    constructor(exception: Exception, uploadId: String) {
        this.documentType = "receipt"
        this.uploadId = uploadId
        eventType = UploadEventType.EXCEPTION
        this.exception = exception
    }

    /**
     * This is told apart from the (String, Int) constructor only by the Boolean argument. It marks
     * the event REMOVED and keeps the flag in isRemove.
     */
    constructor(packageId: String, deletePackage: Boolean) {
        this.documentType = "receipt"
        eventType = UploadEventType.REMOVED
        this.uploadId = packageId
        this.isRemove = deletePackage
    }

    constructor(packageId: String, receiptId: Int) {
        this.documentType = "receipt"
        eventType = UploadEventType.FINISHED
        this.uploadId = packageId
        this.receiptId = receiptId
    }

    constructor(uploadId: String, receiptId: Int, response: String) {
        this.documentType = "receipt"
        eventType = UploadEventType.SUCCESS
        this.uploadId = uploadId
        this.receiptId = receiptId
        this.response = response
    }

    /**
     * Resets the type to NEW on this same object and leaves progress, error and ids untouched.
     */
    fun makeRetry(): PackageUploadEvent {
        eventType = UploadEventType.NEW
        return this
    }

    fun makeUpdate(): PackageUploadEvent {
        eventType = UploadEventType.UPDATE
        return this
    }

    fun makeUpdateAll(): PackageUploadEvent {
        eventType = UploadEventType.UPDATE_ALL
        return this
    }

    /**
     * Progress is stored exactly as given, with no range check.
     */
    fun updateProgress(progress: Float): PackageUploadEvent {
        this.progress = progress
        eventType = UploadEventType.PROGRESS
        return this
    }

    fun setArrayListFiles(files: ArrayList<String>) {
        this.files = files
    }

    /**
     * Only stores the given string in filePath; no Base64 encoding happens here.
     */
    fun setBase64Image(filePath: String) {
        this.filePath = filePath
    }

    companion object {
        const val MSG = "msg"

        const val IMAGE_STITCHED_PDF_PATH = "img_stitched_pdf_path" // NON-NLS
        const val IMAGE_ORIGINAL_PATH = "img_original_path" // NON-NLS
        const val IMAGE_ORIGINAL_PATHS = "img_original_paths" // NON-NLS
        const val IMAGE_THUMBNAIL_PATH = "img_thumbnail_path" // NON-NLS
        const val IMAGE_BASE_64 = "img_original_data" // NON-NLS
        const val IMAGE_THUMBNAIL_BASE_64 = "img_thumbnail_data" // NON-NLS

        const val DONE = "done"
        const val CLOSE = "close"
        const val IN_PROGRESS = "inprogress"
        const val START = "start"
        const val FAIL = "failed"

        const val DATA = "data"
        const val STATUS = "status"
        const val TYPE = "type"

        const val PROGRESS = "progress"
        const val UPLOAD_ID = "upload_id"
        const val RECEIPT_ID = "receipt_id"
        const val SESSION_SCAN_COUNT = "session_scan_count"

        const val QUEUE_COUNT = "queue_count"
        const val PACKAGE_ID = "package_id"
        const val ERROR = "error"
        const val EXCEPTION = "exception"
        const val CONNECTIVITY = "connectivity"
        const val CLEAR = "clear_package"

        const val SOURCE = "source"
        const val DICTATION = "dictation"
        const val FRAMEWORK_BUILD = "framework-build"
        const val FRAMEWORK_VERSION = "framework-version"
        const val DEVICE_ID = "device_id"
        const val DOCUMENT_TYPE = "document_type"
    }
}
