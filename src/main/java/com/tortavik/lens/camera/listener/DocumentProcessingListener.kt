package com.tortavik.lens.camera.listener

/**
 * Implemented by the activities that host the capture and confirm screens: they save the current
 * session (upload it as images, as a PDF, or as a dictated document) when the user submits.
 */
interface DocumentProcessingListener {
    fun onSaveDocument() {}

    fun onSavePDFDocument() {}

    fun onSaveDictateDocument() {}
}
