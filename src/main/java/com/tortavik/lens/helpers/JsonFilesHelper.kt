/*
 * Prepares captured images for upload. For each image, a JSON blob is written into the image's
 * EXIF maker note and user comment. A per-frame JSON document is built from one shared
 * DocumentInformation and saved as server<i>.json in the pictures directory, and the image is
 * copied beside it as image<i>.jpg. That DocumentInformation is mutated on every iteration before
 * it is serialized, so each frame's JSON carries that frame's session, size, OCR and meta values.
 * Any failure throws away the whole result list.
 */
package com.tortavik.lens.helpers

import android.content.Context
import androidx.exifinterface.media.ExifInterface
import com.tortavik.lens.helpers.models.DocumentInformation
import org.json.JSONObject
import java.io.File
import java.io.FileWriter
import java.io.Writer

object JsonFilesHelper {

    /**
     * When true, createJsonFiles throws at once and takes its failure path, so it returns an empty
     * list.
     */
    private var isUnitTest = false

    /**
     * Builds one JSON string from DocumentInformation plus any existing maker note and user
     * comment, stores that same string in both EXIF tags, then rewrites the file in place. An
     * absent tag only omits its original_ key. Running this twice on one file nests the first
     * run's JSON under the original_ keys, because it is read back as the prior value.
     * ExifInterface errors propagate to the caller.
     */
    private fun writeExifMetadata(file: File, documentInformation: DocumentInformation) {
        val exif = ExifInterface(file.absolutePath)
        val originalMakerNote = exif.getAttribute(ExifInterface.TAG_MAKER_NOTE)
        val originalUserComment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT)
        val current = JSONObject()

        originalMakerNote?.let {
            current.put("original_maker_note", it)
        }
        originalUserComment?.let {
            current.put("original_user_comment", it)
        }

        current.put("package_id", documentInformation.packageId)
        current.put("uuid", documentInformation.uuid)
        current.put("device_oem_id", documentInformation.deviceId)
        current.put("device_host", documentInformation.deviceHost)
        current.put("device_platform", documentInformation.devicePlatform)
        current.put("device_information",documentInformation.deviceInformation)
        current.put("app_ver", documentInformation.appVer)
        current.put("system_ver", documentInformation.systemVersion)
        current.put("carrier_name", documentInformation.carrierName)
        current.put("country", documentInformation.country)
        current.put("created", documentInformation.created)
        current.put("document_type", documentInformation.documentType)
        current.put("gps_latitude", documentInformation.gpsLatitude)
        current.put("gps_longitude", documentInformation.gpsLongitude)
        current.put("gps_signal_quality", documentInformation.gpsSignalQuality)
        current.put("gps_accuracy", documentInformation.gpsAccuracy)
        current.put("image_bytes", documentInformation.imageBytes)
        current.put("image_compression", documentInformation.imageCompression)
        current.put("orientation_direction", documentInformation.orientationDirection)
        current.put("source", documentInformation.source)
        current.put("timezone", documentInformation.timezone)
        current.put("timezone_offset", documentInformation.timezoneOffset)
        current.put("torch_mode", documentInformation.torchMode)
        current.put("auto_cropped", documentInformation.autoCropped)
        current.put("blur_detected", documentInformation.blurDetected)
        current.put("document_detected", documentInformation.documentDetected)
        current.put("device_angle", documentInformation.deviceAngle)

        val metadata = current.toString()

        exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, metadata)
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, metadata)

        exif.saveAttributes()
    }

    fun createJsonFiles(
        context: Context,
        files: List<String>,
        uploadId: String,
        documentInformation: DocumentInformation,
        isOcrOk: List<Boolean>,
        metaData: List<JSONObject>?
    ): List<String> {
        val filesName = ArrayList<String>()
        try {

            if(isUnitTest) {
                throw Exception("Unit test")
            }

            // Each frame gets both files before the next frame starts, so the returned list
            // alternates: server0.json, image0.jpg, server1.json, image1.jpg.
            for (i in files.indices) {
                val fileOriginal = FilesHelper.getFileByName(context, files[i])

                // The EXIF blob is built from documentInformation as it stands before this frame's
                // session, size, count, OCR and meta fields are assigned below.
                writeExifMetadata(fileOriginal, documentInformation)
                // The middle number counts down. For uploadId u with three files, frames 0, 1 and
                // 2 get u-2-3, u-1-3 and u-0-3.
                val session = "${uploadId}-${(files.size - i - 1)}-${files.size}"
                Logger.debug("JsonFilesHelper", "UploadID: $uploadId Session: $session File: ${files[i]}")

                documentInformation.sessionId = session
                // The length is read after the EXIF rewrite, so it is the size of the file as
                // saved. Lengths above Int.MAX_VALUE wrap in toInt.
                documentInformation.imageBytes = fileOriginal.length().toInt()
                documentInformation.framesCount = files.size
                // isOcrOk needs an entry for every file. A shorter list throws here, and the whole
                // call fails.
                documentInformation.ocrOk = isOcrOk[i]

                // Falls back to empty meta when no entry exists for this frame
                documentInformation.meta = try{ metaData!![i] }catch (e: Exception){ DocumentInfoRepository.getEmptyMeta()  }

                // getJsonObject reads the mutated documentInformation, so the assignments above
                // must run first.
                val documentInformationJsonObject =
                    DocumentJsonBuilder.getJsonObject(documentInformation, i)

                // org.json escapes forward slashes as \/, and this restores plain slashes in the
                // saved text.
                val jsonFormat =
                    documentInformationJsonObject.toString().replace("\\/", "/")
                // Names depend only on the index, so a file from an earlier run with the same
                // index is overwritten by FileWriter.
                val jsonName = "server" + i + ".json"
                val jsonPath = "${FilesHelper.getDirectoryPictures(context)}/$jsonName"
                val jsonFile = File(jsonPath)
                jsonFile.createNewFile()
                val writer: Writer = FileWriter(jsonPath)
                writer.write(jsonFormat)
                writer.close()

                val imageDestiny = File(FilesHelper.getDirectoryPictures(context), "image$i.jpg")
                imageDestiny.createNewFile()
                // overwrite = true lets copyTo replace an existing image<i>.jpg instead of
                // throwing FileAlreadyExistsException.
                fileOriginal.copyTo(imageDestiny, true)

                filesName.add(jsonName)
                filesName.add("image$i.jpg")
            }
        } catch (e: Exception) {
            Logger.error("JsonFilesHelper", "JsonFilesHelper: $e")
            // The callback is an empty lambda, so the result of the analytics report is ignored.
            AnalyticsReporter.sendAnalytics(
                context,
                AnalyticsData(
                    "",
                    e.message ?: "",
                    AnalyticsReporter.getAndroidInfo(),
                    "JsonFilesHelper",
                    "0",
                    uploadId
                )
            ) {
            }

            // The result is all-or-nothing. Files already written for earlier frames stay on disk,
            // but the caller gets an empty list.
            filesName.clear()

        }
        return filesName

    }
}
