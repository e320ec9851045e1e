/*
 * Builds JSON status messages about document capture and package uploads and posts them on the
 * default EventBus. Each message goes out as one of three wrappers: JsonEvent for start and
 * in-progress updates, ResultsEvent for finished results, and CancelEvent for failures.
 * sendBroadcastGeneric picks the message shape from the upload event's type. For NEW it hands off
 * to sendStartBroadcasts, which posts a start message, then thumbnail and original paths, then an
 * optional stitched PDF, in that order. The device id in messages comes from
 * TortavikLensHelper.preferences.uuid, and every method builds a fresh JSONObject, so no state is
 * kept between calls.
 */
package com.tortavik.lens.helpers

import android.content.Context
import com.tortavik.lens.helpers.events.CancelEvent
import com.tortavik.lens.helpers.events.JsonEvent
import com.tortavik.lens.helpers.events.ResultsEvent
import com.tortavik.lens.helpers.models.DocumentInformation
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object BroadcastSender {
  /**
   * Posts a single JsonEvent with status "inprogress" and msg "document_information", copying the
   * detection results for the upload id given.
   */
  fun sendBroadcastDocumentInformation(uploadId: String, documentInformation: DocumentInformation, applicationContext: Context) {
    val jsonObj = JSONObject()

    jsonObj.put("status", "inprogress")
    jsonObj.put("msg", "document_information")
    jsonObj.put("package_id", uploadId)
    jsonObj.put("document_type", documentInformation.documentType)
    jsonObj.put("source", documentInformation.source)
    jsonObj.put("device_id", TortavikLensHelper.preferences.uuid)
    jsonObj.put("device_user_uuid", documentInformation.deviceUserUuid)
    jsonObj.put("document_detected", documentInformation.documentDetected)
    jsonObj.put("blur_detected", documentInformation.blurDetected)
    jsonObj.put("is_emulator", documentInformation.isEmulator)
    jsonObj.put("device_angle", documentInformation.deviceAngle)

    // These values are stored as their toString() text, so receivers get plain strings under these
    // keys rather than nested JSON values.
    jsonObj.put("detected_objects", documentInformation.detectedObjects.toString())
    jsonObj.put("lcd_scores", documentInformation.lcdScores.toString())
    jsonObj.put("lcd_result", documentInformation.lcdResults.toString())
    jsonObj.put("image_size", documentInformation.imageSize.toString())
    jsonObj.put("corners", documentInformation.corners.toString())

    EventBus.getDefault().post(JsonEvent(jsonObj))
  }

  /**
   * Marks the package done with an empty "data" string and posts it as a ResultsEvent rather than
   * a JsonEvent.
   */
  fun sendBroadcastDocumentReady(uploadId: String, applicationContext: Context) {
    val jsonObj = JSONObject()

    jsonObj.put("package_id", uploadId)
    jsonObj.put("status", "done")
    jsonObj.put("device_id", TortavikLensHelper.preferences.uuid)
    jsonObj.put("data", "")
    jsonObj.put("msg", "results")

    EventBus.getDefault().post(ResultsEvent(jsonObj))
  }

  /**
   * Same keys as sendBroadcastDocumentReady, but "data" holds the caller's string as-is. It stays
   * a JSON string value, not a parsed object.
   */
  fun sendBroadcastDocumentReadyJsonString(uploadId: String, jsonString: String, applicationContext: Context) {
    val jsonObj = JSONObject()

    jsonObj.put("package_id", uploadId)
    jsonObj.put("status", "done")
    jsonObj.put("device_id", TortavikLensHelper.preferences.uuid)
    jsonObj.put("data", jsonString)
    jsonObj.put("msg", "results")

    EventBus.getDefault().post(ResultsEvent(jsonObj))
  }

  /*
   * Broadcasts thumbnail / original paths and progress values for the upload event
   */
  fun sendBroadcastGeneric(event: PackageUploadEvent, applicationContext: Context) {
    // Each listed event type posts exactly one message, except NEW, which can post up to four. Any
    // type not listed falls to the empty else branch and posts nothing.
    when (event.eventType) {
      PackageUploadEvent.UploadEventType.NEW -> BroadcastSender.sendStartBroadcasts(event, applicationContext)
      PackageUploadEvent.UploadEventType.PROGRESS -> {
        val jsonObj = JSONObject()
        // A null uploadId becomes "", so "package_id" is present in every message built here.
        jsonObj.put("package_id", event.uploadId ?: "")
        jsonObj.put("status", "inprogress")
        jsonObj.put("msg", "progress")
        jsonObj.put("data", event.progress)
        EventBus.getDefault().post(JsonEvent(jsonObj))
        Logger.debug("BroadcastHelper", "TORTAVIK_WOMBAT_UPDATE: ${event.progress}")
      }
      // Unlike the document-ready methods, this success message has no "msg" key. "data" is the
      // response, or "" when the response is null.
      PackageUploadEvent.UploadEventType.SUCCESS -> {
        val jsonObj = JSONObject()
        jsonObj.put("package_id", event.uploadId ?: "")
        jsonObj.put("status", "done")
        jsonObj.put("device_id", TortavikLensHelper.preferences.uuid)
        jsonObj.put("data", event.response ?: "")
        EventBus.getDefault().post(ResultsEvent(jsonObj))
        Logger.debug("BroadcastHelper", "TORTAVIK_WOMBAT_END: ${event.response}")
      }
      PackageUploadEvent.UploadEventType.REMOVED -> {
        val jsonObj = JSONObject()
        jsonObj.put("package_id", event.uploadId ?: "")
        jsonObj.put("status", "removed")
        jsonObj.put("msg", "clear_package")
        EventBus.getDefault().post(JsonEvent(jsonObj))
        Logger.debug("BroadcastHelper", "TORTAVIK_WOMBAT_UPDATE: REMOVED")
      }
      // An UPDATE event is reported to listeners as a "failed" CancelEvent.
      PackageUploadEvent.UploadEventType.UPDATE -> {
        val jsonObj = JSONObject()
        jsonObj.put("package_id", event.uploadId ?: "")
        jsonObj.put("status", "failed")
        EventBus.getDefault().post(CancelEvent(jsonObj))
        Logger.debug("BroadcastHelper", "TORTAVIK_WOMBAT_ERROR: UPDATE")
      }
      PackageUploadEvent.UploadEventType.EXCEPTION -> {
        val jsonObj = JSONObject()
        jsonObj.put("package_id", event.uploadId ?: "")
        jsonObj.put("status", "exception")
        // Connectivity is sampled when the message is built, not when the failure happened.
        jsonObj.put("connectivity", if (ConnectivityChecker.isConnected(applicationContext)) "online" else "offline")
        // A null exception puts null, which removes the key from the JSONObject. The message then
        // simply lacks "exception".
        jsonObj.put("exception", if (event.exception !== null) event.exception!!.stackTraceToString() else null)
        EventBus.getDefault().post(CancelEvent(jsonObj))
      }
      PackageUploadEvent.UploadEventType.ERROR -> {
        val jsonObj = JSONObject()
        jsonObj.put("package_id", event.uploadId ?: "")
        jsonObj.put("status", "error")
        jsonObj.put("connectivity", if (ConnectivityChecker.isConnected(applicationContext)) "online" else "offline")
        jsonObj.put("error", event.error ?: "")
        EventBus.getDefault().post(CancelEvent(jsonObj))
        Logger.debug("BroadcastHelper", "TORTAVIK_WOMBAT_ERROR: ${event.error}")
      }
      else -> {}
    }
  }

  /**
   * The order of posts is fixed: start, thumbnail path, original path, then stitched PDF.
   * Listeners see them in that sequence.
   */
  private fun sendStartBroadcasts(event: PackageUploadEvent, context: Context) {
    val jsonObj = JSONObject()
    jsonObj.put("package_id", event.uploadId ?: "")
    jsonObj.put("status", "start")
    EventBus.getDefault().post(JsonEvent(jsonObj))

    // Send Thumbnail
    val thumbnailJson = JSONObject()
    thumbnailJson.put("status", "inprogress")
    thumbnailJson.put("package_id", event.uploadId ?: "")
    thumbnailJson.put("msg", "img_thumbnail_path")

    // PDFs send their own file path as the thumbnail. Images get a thumbnail generated from the
    // first file before anything is posted.
    if (event.isPDF) {
      thumbnailJson.put("data", event.filePath)
    } else {
      val firstFilePath = event.getFirstFilePath(context)
      val thumbnailPath = ThumbnailHelper.createThumbnail(firstFilePath, context)
      thumbnailJson.put("data", thumbnailPath)
    }

    EventBus.getDefault().post(JsonEvent(thumbnailJson))

    // Send Original
    val originalJson = JSONObject()
    originalJson.put("status", "inprogress")
    originalJson.put("package_id", event.uploadId ?: "")
    // When the event has no document type, "receipt" is used.
    originalJson.put("document_type", event.documentType ?: "receipt")
    originalJson.put("msg", "img_original_path")

    if (event.isPDF) {
      originalJson.put("data", event.filePath)
    } else {
      // The first file path is resolved again here, and a separate image is created from it,
      // distinct from the thumbnail.
      val imagePath = BitmapHelper.createImage(event.getFirstFilePath(context), context)
      originalJson.put("data", imagePath)
    }

    EventBus.getDefault().post(JsonEvent(originalJson))
    Logger.debug("BroadcastHelper", "TORTAVIK_WOMBAT_UPDATE: " + " image path " + event.filePath)

    // Send Stitched
    if (TortavikLensHelper.settings.returnStitchedPDF) {
      if (event.files !== null && event.files!!.size > 1) {
        val stitchedJson = JSONObject()
        stitchedJson.put("status", "inprogress")
        stitchedJson.put("package_id", event.uploadId)
        stitchedJson.put("msg", "img_stitched_pdf_path")
        stitchedJson.put("data", PdfHelper.stitchFiles(event.files, context))
        // Alongside the stitched PDF, the individual image paths for all files are attached under
        // "img_original_paths".
        stitchedJson.put("img_original_paths", PdfHelper.getJsonImagePaths(event.files!!, context))
        EventBus.getDefault().post(JsonEvent(stitchedJson))
      }
    }
  }
}
