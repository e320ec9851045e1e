package com.tortavik.lens.helpers

import com.tortavik.lens.helpers.models.ScanSession
import org.json.JSONObject
import java.util.UUID

/**
 * The current capture session: the list of documents being captured, null when there is no
 * session. Pages go to the first document, each file with its meta at the same index.
 */
object SessionManager {
    @JvmStatic
    @get:JvmName("sessionDocumentsList")
    @set:JvmName("sessionDocumentsList")
    var sessionDocuments: ArrayList<ScanSession>? = null

    @JvmStatic
    fun getSessionDocuments(): ArrayList<ScanSession>? = sessionDocuments

    @JvmStatic
    fun setSessionDocuments(documents: ArrayList<ScanSession>?) {
        sessionDocuments = documents
    }

    fun hasSession(): Boolean = sessionDocuments != null

    /**
     * The session id is the first 16 hex characters of a random UUID with its dashes removed.
     */
    fun startNewSession() {
        sessionDocuments = arrayListOf(ScanSession(UUID.randomUUID().toString().replace("-", "").substring(0, 16)))
    }

    fun dropSession() {
        sessionDocuments = null
    }

    /**
     * Starts a session when there is none.
     */
    fun addToSession(filePath: String, meta: JSONObject) {
        if (sessionDocuments.isNullOrEmpty()) startNewSession()
        val session = sessionDocuments!!.first()
        session.files.add(filePath)
        session.meta.add(meta)
    }

    fun removeFromSession(index: Int) {
        sessionDocuments?.firstOrNull()?.apply {
            files.removeAt(index)
            meta.removeAt(index)
        }
    }

    /**
     * Redo: the page added last replaces the page at index. The title is not stored.
     */
    fun update(index: Int, title: String) {
        sessionDocuments?.firstOrNull()?.apply {
            if (index !in 0 until files.size - 1) return
            files[index] = files.removeAt(files.size - 1)
            meta[index] = meta.removeAt(meta.size - 1)
        }
    }
}
