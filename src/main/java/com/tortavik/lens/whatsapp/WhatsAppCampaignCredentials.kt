/*
 * Builds campaign credentials from the query of a launch URI. It reads the ids, username and
 * document type as plain values and decrypts the client id and API key. The base URL comes from a
 * shared companion value that setBaseUrl can change, so only instances built after the change see
 * the new one. isValid then checks that every required field was filled.
 */
package com.tortavik.lens.whatsapp

import android.net.Uri
import com.tortavik.lens.cpp.interfaces.LogListener
import com.tortavik.lens.cpp.tensorflow.ModelDecryptor
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensCredentials

class WhatsAppCampaignCredentials(
    var documentType: DocumentType = DocumentType.RECEIPT,
    var campaignId: Int = 0,
    var userId: Int = 0
): TortavikLensCredentials() {
    /**
     * A null URI keeps the defaults and leaves url as the parent class sets it.
     */
    constructor(uri: Uri?) : this() {
        uri?.apply {
            documentType = getDocumentType(getQueryParameter("documentType"))
            // A missing or non-numeric id becomes 0, which isValid rejects; "12a", for example,
            // gives 0.
            campaignId = getQueryParameter("campaignId")?.toIntOrNull()?: 0
            userId = getQueryParameter("userId")?.toIntOrNull()?: 0
            username = getQueryParameter("username") ?: ""
            clientId = decrypt(getQueryParameter("clientId"))
            apiKey = decrypt(getQueryParameter("key"))
            url = BASE_URL
        }
    }

    /**
     * Decrypts the encrypted values passed in the URI
     */
    companion object {
        /**
         * Null or empty input gives an empty string, as does a null result from decryption, so
         * callers never receive null.
         */
        fun decrypt(encrypted: String?): String {
            return if (encrypted.isNullOrEmpty()) ""
            else {
                val modelDecryptor = ModelDecryptor(DecryptLogger())
                modelDecryptor
                    .cipherDecryptString(encrypted, modelDecryptor.sha256("Something went wrong. Please try again later."))
                    ?: ""
            }
        }

        /**
         * It is shared by all instances and read only when an instance is built from a URI.
         */
        private var BASE_URL = "https://api.lens-service.example/"

        /**
         * Points the campaign's API at another server, a base ending in "/".
         */
        @JvmStatic
        fun setBaseUrl(url: String) {
            BASE_URL = url
        }

        private class DecryptLogger: LogListener {
            override fun d(tag: String, log: String) {
                Logger.d(tag, log)
            }
        }
    }

    /**
     * Fails if either id is 0 or if any text field is empty, as happens when decryption returned
     * nothing.
     */
    fun isValid(): Boolean {
        return campaignId != 0 && userId != 0
                && username.isNotEmpty() && clientId.isNotEmpty() && apiKey.isNotEmpty()
    }

    override fun toString(): String {
        return "InstantAppCredentials(campaignId=$campaignId, userId=$userId, clientId=$clientId, " +
                "username=$username, apiKey=$apiKey, documentType=$documentType)"
    }

    /**
     * Unknown or missing values fall back to RECEIPT, the same as the constructor default.
     */
    private fun getDocumentType(command: String?) = when (command) {
        "any_document" -> DocumentType.ANY_DOCUMENT
        "barcodes" -> DocumentType.BARCODES
        "bank_statements" -> DocumentType.BANK_STATEMENTS
        "shipping_label" -> DocumentType.SHIPPING_LABEL
        "credit_card" -> DocumentType.CREDIT_CARD
        "w2" -> DocumentType.W2
        "w9" -> DocumentType.W9
        "bill" -> DocumentType.BILL
        "code" -> DocumentType.CODE
        "check" -> DocumentType.CHECK
        "other" -> DocumentType.OTHER
        "business_card" -> DocumentType.BUSINESS_CARD
        "driver_license" -> DocumentType.DRIVER_LICENSE
        "long_receipt" -> DocumentType.LONG_RECEIPT
        "receipt" -> DocumentType.RECEIPT
        "passport" -> DocumentType.PASSPORT
        "nutrition_facts" -> DocumentType.NUTRITION_FACTS
        "insurance_card" -> DocumentType.INSURANCE_CARD
        else -> DocumentType.RECEIPT
    }
}
