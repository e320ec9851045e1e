/*
 * Builds the JSON body for one captured document from two sources: the per-capture values carried
 * in a DocumentInformation, and the user's current choices read from the shared TortavikLensHelper
 * state. getJsonObject writes the capture fields first and then calls addSettingsFields to append
 * the user-chosen fields. The two groups use different keys, so neither overwrites the other. The
 * result reflects the helper state at the moment of the call, not at the moment of capture.
 */
package com.tortavik.lens.helpers

import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.models.Job
import org.json.JSONArray
import org.json.JSONObject

object DocumentJsonBuilder {

    /**
     * Appends the user-chosen fields. Barcodes come from getPreferences, while everything else
     * comes from getSettings. Any setting that is null is left out entirely, except barcodes,
     * whose key is always written.
     */
    private fun addSettingsFields(json: JSONObject, quality: Int) {
        val barcodes: JSONArray = JSONArray()
        val settings = TortavikLensHelper.getPreferences()
        if (settings.barcodes != null) {
            // Both a missing list and an empty one end up as an explicit JSON null. A non-empty
            // list is sent as an array. For example, no barcodes scanned gives "barcodes": null.
            val jsonBarcodes: JSONArray = JSONArray(settings.barcodes)
            if (jsonBarcodes.length() > 0) {
                json.put("barcodes", jsonBarcodes)
            } else {
                json.put("barcodes", JSONObject.NULL)
            }
        } else {
            json.put("barcodes", JSONObject.NULL)
        }

        val category = TortavikLensHelper.getSettings().category
        if (category != null) {
            json.put("category", category.name)
        }
        val allTagsSelected = TortavikLensHelper.getSettings().tagsSelected
        if (allTagsSelected != null) {
            val allTags = JSONArray()
            // Tags are copied one by one into a new array, so the JSON does not share the
            // settings' collection.
            for (tag in allTagsSelected) {
                allTags.put(tag)
            }
            json.put("tags", allTags)
        }
        val customerProject = TortavikLensHelper.getSettings().customer
        if (customerProject != null) {
            // The contact id is written whenever a customer is set. The project id is added only
            // when isProject is exactly true; a value of false or null skips it.
            json.put("contact_id", customerProject.customerId)
            if (customerProject.isProject == true) {
                json.put("project_id", customerProject.id)
            }

        }
        val costCode: Job? = TortavikLensHelper.getSettings().costCode
        if (costCode != null) {
            json.put("cost_code_id", costCode.id)
        }
        val notes = TortavikLensHelper.getSettings().notes
        if (notes != null) {
            json.put("notes", notes)
        }
    }

    /**
     * Maps each capture field to its key. Fields written with a plain put disappear from the
     * output when their value is null, because org.json removes a key when it is put with null.
     * The ones given a fallback keep their key.
     */
    fun getJsonObject(documentParams: DocumentInformation, quality: Int): JSONObject {
        val json = JSONObject()
        json.put("package_id", documentParams.packageId)
        json.put("session_id", documentParams.sessionId)
        json.put("uuid", documentParams.uuid)
        json.put("device_oem_id", documentParams.deviceId)
        json.put("device_user_uuid", documentParams.deviceUserUuid)
        json.put("device_host", documentParams.deviceHost)
        json.put("device_model", documentParams.deviceModel)
        // A missing device-information object is sent as an empty object instead of dropping the
        // key.
        json.put("device_information", documentParams.deviceInformation ?: JSONObject())
        json.put("device_platform", documentParams.devicePlatform)
        json.put("app_ver", documentParams.appVer)
        json.put("system_ver", documentParams.systemVersion)
        json.put("sdk_version", documentParams.sdkVersion)
        json.put("carrier_name", documentParams.carrierName)
        json.put("country", documentParams.country)
        json.put("created", documentParams.created)
        json.put("corners", documentParams.corners)
        json.put("document_type", documentParams.documentType)
        json.put("gps_latitude", documentParams.gpsLatitude)
        json.put("gps_longitude", documentParams.gpsLongitude)
        json.put("gps_signal_quality", documentParams.gpsSignalQuality)
        json.put("gps_accuracy", documentParams.gpsAccuracy)
        // The non-null assertion throws if no image bytes were set, so no body can be built
        // without an image.
        json.put("image_bytes", documentParams.imageBytes!!)
        json.put("image_compression", documentParams.imageCompression)
        json.put("image_size", documentParams.imageSize)
        json.put("orientation_direction", documentParams.orientationDirection)
        json.put("source", documentParams.source)
        json.put("timezone", documentParams.timezone)
        json.put("timezone_offset", documentParams.timezoneOffset)
        json.put("torch_mode", documentParams.torchMode)
        // The boolean default is encoded as the integer 1 or 0, not as a JSON boolean.
        json.put("is_reimbursable", if (TortavikLensHelper.getSettings().isReimbursableDefault) 1 else 0)
        json.put("auto_cropped", documentParams.autoCropped)
        json.put("blur_detected", documentParams.blurDetected)
        // Using JSONObject.NULL keeps the key present with an explicit null when blur was not
        // evaluated.
        json.put("is_blurry", documentParams.isBlurry ?: JSONObject.NULL)
        json.put("document_detected", documentParams.documentDetected)
        json.put("frames_count", documentParams.framesCount)
        json.put("external_id", documentParams.externalId)
        json.put("device_user_uuid", documentParams.deviceUserUuid)
        // Missing lists become empty arrays, so consumers always find an array under these keys.
        json.put("categories", documentParams.categories ?: JSONArray())
        json.put("device_angle", documentParams.deviceAngle)
        json.put("detected_objects", documentParams.detectedObjects ?: JSONArray())
        json.put("lcd_scores", documentParams.lcdScores ?: JSONArray())
        json.put("stitches", documentParams.stitches)
        json.put("lcd_result", documentParams.lcdResults ?: JSONObject.NULL)
        json.put("uploading_connection", documentParams.uploadingConnection)
        json.put("uploading_speed", documentParams.uploadingSpeed)
        json.put("version", documentParams.version)
        json.put("is_ocr_ok", documentParams.isOcrOk)
        json.put("is_pdf", documentParams.isPdf)
        json.put("device_processing_time", documentParams.deviceProcessingTime)
        json.put("inference_time_crop", documentParams.inferenceCropTime)
        json.put("inference_time_blur", documentParams.inferenceBlurTime)
        json.put("inference_time_lcd", documentParams.inferenceLCDTime)
        json.put("events", documentParams.events)
        json.put("lens_settings", documentParams.settings)
        json.put("meta", documentParams.meta)
        // settings
        addSettingsFields(json, quality)

        return json
    }
}
