/*
 * Builds the JSON body of a document-processing request from app settings, stored preferences and
 * per-call values. getParams chooses the request shape by matching the raw document type string:
 * the listed template-style types become Other, which carries only a template name, external id,
 * package path, bucket and auto-delete flag. Receipt types and any unmatched string become
 * Receipt, which also carries processing flags, categories, tags and an optional upload time. Each
 * toJson call creates a new JSONObject, so the request objects hold no serialized state between
 * calls.
 */
package com.tortavik.lens.helpers.models

import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

internal interface DocumentRequest {

    companion object {
        fun getParams(
            categories: ArrayList<String>?,
            packagePath: String,
            documentType: String,
            bucket: String?,
            settings: TortavikLensSettings,
            preferences: AppPreferences,
            templateName: String?,
            uploadingTimeMillis: Long?,
        ): JSONObject {
            // Each automatic tag is a "key:value" string, or null when its setting is off;
            // Receipt.toJson skips null tags, so a disabled setting adds nothing to the tag list.
            val tagDeviceId = if (settings.autoTagDeviceId) "device_id:${preferences.uuid}" else null
            // The lens version tag is a fixed string written here, not read from settings.
            val tagDeviceLensVersion =
                if (settings.autoTagLensVersion) "lens_version:2.1.0.5" else null
            val tagPlatform = if (settings.autoTagPlatform) "platform:android" else null

            // Matching compares against each DocumentType's value string, so documentType must
            // equal that string exactly; a value that matches no listed type takes the else branch
            // and is still sent as a receipt-style request.
            return when (documentType) {
                // These types go out as Other, so processing flags, categories, tags and upload
                // time are not sent for them even when set.
                DocumentType.BUSINESS_CARD.value, DocumentType.CHECK.value, DocumentType.W2.value, DocumentType.W9.value, DocumentType.BANK_STATEMENTS.value,
                DocumentType.INSURANCE_CARD.value, DocumentType.PASSPORT.value, DocumentType.DRIVER_LICENSE.value,
                DocumentType.NUTRITION_FACTS.value, DocumentType.SHIPPING_LABEL.value, DocumentType.ANY_DOCUMENT.value ->
                    Other(
                        packagePath = packagePath,
                        bucket = bucket,
                        autoDelete = settings.autoDeleteAfterProcessing,
                        templateName = templateName,
                        externalId = settings.externalId
                    ).toJson()
                // Only this branch passes the user's tags and maps the webhook setting to async;
                // the else branch below leaves tags null and async at its default of false.
                DocumentType.RECEIPT.value, DocumentType.LONG_RECEIPT.value ->
                    Receipt(
                        packagePath = packagePath,
                        bucket = bucket,
                        autoDelete = settings.autoDeleteAfterProcessing,
                        tags = settings.tags,
                        documentType = documentType,
                        categories = categories,
                        boundingBoxesIsOn = settings.boundingBoxesIsOn,
                        boostModeIsOn = settings.boostModeIsOn,
                        computeIsOn = settings.computeIsOn,
                        parseAddressIsOn = settings.parseAddressIsOn,
                        detectBlurResponseIsOn = settings.detectBlurResponseIsOn,
                        confidenceDetailsIsOn = settings.confidenceDetailsIsOn,
                        async = settings.webhookIsOn,
                        tagDeviceId = tagDeviceId,
                        tagDeviceLensVersion = tagDeviceLensVersion,
                        tagPlatform = tagPlatform,
                        uploadingTimeMillis = uploadingTimeMillis,
                        externalId = settings.externalId
                    ).toJson()
                else -> Receipt(
                    packagePath = packagePath,
                    bucket = bucket,
                    autoDelete = settings.autoDeleteAfterProcessing,
                    documentType = documentType,
                    categories = categories,
                    boundingBoxesIsOn = settings.boundingBoxesIsOn,
                    boostModeIsOn = settings.boostModeIsOn,
                    computeIsOn = settings.computeIsOn,
                    parseAddressIsOn = settings.parseAddressIsOn,
                    detectBlurResponseIsOn = settings.detectBlurResponseIsOn,
                    confidenceDetailsIsOn = settings.confidenceDetailsIsOn,
                    tagDeviceId = tagDeviceId,
                    tagDeviceLensVersion = tagDeviceLensVersion,
                    tagPlatform = tagPlatform,
                    uploadingTimeMillis = uploadingTimeMillis,
                    externalId = settings.externalId
                ).toJson()
            }
        }
    }

    /**
     * Regular Receipt processing request
     */
    data class Receipt(
        val packagePath: String? = null,
        val bucket: String? = null,
        val autoDelete: Boolean = false,
        private val tags: ArrayList<String>? = null,
        private val documentType: String = "receipt",
        private val categories: ArrayList<String>? = null,
        private val boundingBoxesIsOn: Boolean? = false,
        private val boostModeIsOn: Boolean? = false,
        private val computeIsOn: Boolean? = true,
        private val parseAddressIsOn: Boolean? = false,
        private val detectBlurResponseIsOn: Boolean? = false,
        private val confidenceDetailsIsOn: Boolean? = false,
        private var async: Boolean? = false,
        private var tagDeviceId: String? = null,
        private var tagDeviceLensVersion: String? = null,
        private var tagPlatform: String? = null,
        private val uploadingTimeMillis: Long? = null,
        private val externalId: String? = null
    ) : DocumentRequest {
        /**
         * With org.json, putting a null value removes the key, so a null package path, bucket or
         * nullable flag leaves that key out of the body instead of sending null.
         */
        fun toJson(): JSONObject {
            val rootJson = JSONObject()
            rootJson.put("package_path", packagePath)
            rootJson.put("bucket", bucket)
            rootJson.put("auto_delete", autoDelete)
            rootJson.put("document_type", documentType)
            // These flags are nullable Booleans: false is sent as false, and only null drops the
            // key.
            rootJson.put("bounding_boxes", boundingBoxesIsOn)
            rootJson.put("boost_mode", boostModeIsOn)
            rootJson.put("compute", computeIsOn)
            rootJson.put("parse_address", parseAddressIsOn)
            rootJson.put("detect_blur", detectBlurResponseIsOn)
            rootJson.put("confidence_details", confidenceDetailsIsOn)

            // The categories array is always sent, empty when categories is null; it is added at
            // the end of this method.
            val categoriesArray = JSONArray()
            categories?.forEach {
                categoriesArray.put(it)
            }

            // The "tags" key appears only when at least one tag source is non-null; a non-null but
            // empty user list still yields an empty array.
            if (tags != null
                || tagDeviceId != null
                || tagDeviceLensVersion != null
                || tagPlatform != null
            ) {
                val tagsArray = JSONArray()
                tags?.forEach {
                    tagsArray.put(it)
                }
                // Automatic tags follow the user tags in a fixed order, for example ["a",
                // "device_id:<uuid>", "platform:android"] when the user tags are ["a"] and the
                // lens version tag is off.
                tagDeviceId?.let { tagsArray.put(it) }
                tagDeviceLensVersion?.let { tagsArray.put(it) }
                tagPlatform?.let { tagsArray.put(it) }
                rootJson.put("tags", tagsArray)
            }

            uploadingTimeMillis?.let {
                // Converts milliseconds to seconds clamped to the range 0.001 to 300: 2500 gives
                // 2.5, 0 or a negative value gives 0.001, and 400000 gives 300.
                val uploadingTimeS = min(
                    max(it / 1000f, 0.001f),
                    300f
                )
                // The upload time is nested as device_data.meta.upload_time_s.
                val metaObject = JSONObject()
                    .put("upload_time_s", uploadingTimeS)
                val deviceDataObject = JSONObject()
                    .put("meta", metaObject)
                rootJson.put("device_data", deviceDataObject)
            }

            // The external id is sent only when it is non-null and non-empty.
            if (!externalId.isNullOrEmpty()) {
                rootJson.put("external_id", externalId)
            }

            // A null async leaves the key out, while false is sent explicitly.
            async?.let {
                rootJson.put("async", it)
            }
            rootJson.put("categories", categoriesArray)

            return rootJson
        }
    }

    /**
     * Builds the minimal template-based request; toJson adds template_name only when it is
     * non-null, applies the same non-empty rule to external_id as Receipt, and with org.json omits
     * package_path and bucket when they are null.
     */
    data class Other(
        val packagePath: String?,
        val bucket: String?,
        val autoDelete: Boolean,
        private val templateName: String?,
        private val externalId: String?
    ) : DocumentRequest {
        fun toJson(): JSONObject {
            val rootJson = JSONObject()
            templateName?.let { rootJson.put("template_name", it) }
            if (!externalId.isNullOrEmpty()) {
                rootJson.put("external_id", externalId)
            }
            rootJson.put("package_path", packagePath)
            rootJson.put("bucket", bucket)
            rootJson.put("auto_delete", autoDelete)

            return rootJson
        }
    }
}
