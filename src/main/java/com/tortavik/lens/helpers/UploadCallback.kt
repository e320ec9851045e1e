/*
 * Receives the results of an upload and of notifying the server. Every method has an empty
 * default, so an implementer overrides only the events it needs.
 */
package com.tortavik.lens.helpers

import java.io.File
import org.json.JSONObject

interface UploadCallback {
    fun onSuccessUploaded(file: File, pathPrefix: String) {}
    fun onErrorUploading(error: String) {}
    fun onSuccessNotifyServer(response: JSONObject) {}
    fun onErrorNotifyServer(error: String) {}
    fun closeService() {}
}
