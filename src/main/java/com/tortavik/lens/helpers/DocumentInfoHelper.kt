/*
 * Reads the category list and the document type stored in an upload's process data, looked up by
 * upload id. Each method falls back when any link in the chain is missing: null for categories,
 * "receipt" for the type.
 */
package com.tortavik.lens.helpers

import com.tortavik.lens.helpers.database.ProcessData

object DocumentInfoHelper {
    private const val DEFAULT_DOCUMENT_TYPE = "receipt"
    private var testMode = false

    /**
     * Returns null when the process data, its data or its categories are missing, or when reading
     * any entry throws. An empty JSON array gives an empty list. The process-data lookup sits
     * outside the try, so exceptions from it propagate.
     */
    fun getCategories(uploadId: String): ArrayList<String>? {
        val processData: ProcessData? = TortavikLensHelper.getUploadingProcessHelper().getProcessData(uploadId)
        try {
            if (testMode) {
                throw Exception("unit test")
            }
            if (processData != null) {
                val data = processData.data
                if (data != null) {
                    val categories = data.categories
                    if (categories != null) {
                        val list: ArrayList<String> = ArrayList<String>()
                        for (i in 0 until categories.length()) {
                            list.add(categories.getString(i))
                        }
                        return list
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Never returns null; any missing step gives DEFAULT_DOCUMENT_TYPE.
     */
    fun getDocumentType(uploadId: String): String {
        val processData: ProcessData? = TortavikLensHelper.getUploadingProcessHelper().getProcessData(uploadId)
        if (processData != null) {
            val data = processData.data
            if (data != null) {
                val documentType = data.documentType
                if (documentType != null) {
                    return documentType
                }
            }
        }
        return DEFAULT_DOCUMENT_TYPE
    }
}
