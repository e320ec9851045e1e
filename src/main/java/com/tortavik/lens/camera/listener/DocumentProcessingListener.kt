package com.tortavik.lens.camera.listener

/**
 * Implemented by the activities that host the capture, gallery, browse and submit screens: their
 * fragments hand the finished session to the activity, which saves and uploads it.
 */
interface DocumentProcessingListener {
    /** The session's images are ready to be saved and uploaded. */
    fun onSaveDocument() {}

    /** The session holds a browsed PDF, to be uploaded as it is. */
    fun onSavePDFDocument() {}

    fun onSaveDictateDocument() {}
}
