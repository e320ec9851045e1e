/*
 * Builds one DocumentInformation record per capture from several sources: per-capture flags and
 * JSON strings kept in AppPreferences, global options in TortavikLensHelper.settings, Build and
 * system services, DurationTracker timings and AnalyticsHelper events. createDocument is the entry
 * point, and each private helper turns one source into a JSON value or a flag. Once everything has
 * been read, createDocument calls clearState so the next capture starts from defaults, then hands
 * the record to the callback on the calling thread. getDocumentInformation reads back a record
 * held by the uploading process helper.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.location.Location
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.models.DurationTracker
import com.tortavik.lens.helpers.models.ImageSource
import com.tortavik.lens.helpers.models.TimingMetric
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Repository for creating and managing document information.
 */
object DocumentInfoRepository {

    /**
     * Resets every per-capture value that createDocument reads, including the -1 blur score
     * sentinel that getBlurInfo checks, and empties the analytics events and the timing tracker.
     * It must run only after createDocument has read these values, or the record would carry the
     * defaults.
     */
    private fun clearState(preferences: AppPreferences) {
        preferences.blurDetected = false
        preferences.blurScore = -1f
        preferences.documentDetected = true
        preferences.stitchedFramesCount = 0
        preferences.rotationDetected = 0
        preferences.torchModeEnabled = false
        preferences.isAutoCropped = false
        preferences.deviceAngle = 0
        preferences.detectedObjects = null
        preferences.lcdScores = null
        preferences.lcdResults = null
        preferences.detectedObjects = null
        preferences.barcodes = null
        preferences.corners = null
        preferences.imageSize = null
        preferences.source = null
        AnalyticsHelper.clearEvents()
        DurationTracker.clear()
    }

    private fun getPlatformName(): String {
        return "Android"
    }

    /**
     * Takes the digits after "ldv" in the model name from BuildConfig, so a name containing
     * ldv12.tortavik gives "12", and a name with no match gives "1".
     */
    private fun getLdvVersion(): String {
        val pattern = Regex("ldv(\\d+).tortavik")
        val input = BuildConfig.LD_MODEL
        val matchResult = pattern.find(input)
        return matchResult?.groups?.get(1)?.value ?: "1"
    }

    /**
     * Yields 0 only when multi-page capture is on and the image was not auto-cropped, and 1 in
     * every other case; createDocument stores it in autoCropped.
     */
    private fun getMultiplePagesValue(preferences: AppPreferences) =
        if (TortavikLensHelper.settings.multiplePagesCaptureIsOn && !preferences.isAutoCropped) 0 else 1

    /**
     * Reflects over the public fields of Build and keeps the static ones, each becoming a
     * lower-case key, e.g. MODEL becomes "model". Reflection ignores the object argument of get
     * for static fields. Array values are wrapped in a JSONArray and null values become "none".
     */
    private fun getDeviceInformation(): JSONObject {
        val json = JSONObject()
        // Build's static fields only.
        Build::class.java.fields.filter { Modifier.isStatic(it.modifiers) }.forEach { field ->
            val value = field.get(field.name)
            val name = field.name.lowercase()
            if (value is Array<*>) {
                json.put(name, JSONArray(field.get(field.name)))
            } else {
                json.put(name, field.get(field.name) ?: "none")
            }
        }
        return json
    }

    /**
     * Returns a blur object only when blur detection is enabled for the current capture mode: the
     * plain flag without auto-capture, or the auto-capture flag with it. The score is added only
     * when it differs from the -1 that clearState sets, so a capture that was never scored reports
     * just the boolean.
     */
    private fun getBlurInfo(preferences: AppPreferences): JSONObject? {
        val settings = TortavikLensHelper.settings
        val isBlurDetectionIsOnAndNoAutocapture =
            !settings.autoCaptureIsOn && settings.blurDetectionIsOn
        val isBlurDetectionIsOnAndAutocapture =
            settings.autoCaptureIsOn && settings.blurDetectionInAutocaptureIsOn

        return if (isBlurDetectionIsOnAndNoAutocapture || isBlurDetectionIsOnAndAutocapture) {
            JSONObject().apply {
                put("value", preferences.blurDetected)
                if (preferences.blurScore != -1f) {
                    put("score", preferences.blurScore)
                }
            }
        } else {
            null
        }
    }

    /**
     * Wraps the stored LCD result array with a model tag, so for version 3 the output is
     * {"models": {"model": "v3"}, "result": [...]}. A null or empty string yields null rather than
     * an empty object.
     */
    private fun getLcdResultsJson(lcdResultsString: String?): JSONObject? {
        return if (!lcdResultsString.isNullOrEmpty()) {
            val obj = JSONObject()
            val modelsObj = JSONObject().put(getModelKey(), "v${getLdvVersion()}")
            obj.put(getModelsKey(), modelsObj)
            obj.put(getResultKey(), JSONArray(lcdResultsString))
        } else {
            null
        }
    }

    /**
     * Derives the device UUID from the Android ID.
     */
    private fun getDeviceUuid(context: Context): UUID {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // nameUUIDFromBytes builds a name-based (version 3) UUID, so the same Android ID always
        // maps to the same UUID.
        return UUID.nameUUIDFromBytes(androidId.toByteArray())
    }

    /**
     * Maps the fix accuracy onto labels: 200 gives "poor", 100 gives "average" and 20 gives
     * "full". A null location, or one without accuracy, gives "na".
     */
    private fun getGpsQuality(location: Location?): String {
        return if (location != null && location.hasAccuracy()) {
            when {
                location.accuracy > 163 -> "poor"
                location.accuracy > 48 -> "average"
                else -> "full"
            }
        } else {
            "na"
        }
    }

    /**
     * Keeps a string that already matches the version 4 UUID layout and hashes anything else into
     * a name-based UUID, so a plain name becomes a stable UUID string. An empty string, which
     * createDocument passes when no user UUID is set, gives null.
     */
    private fun normalizeUuid(uuid: String): String? {
        if (uuid.isEmpty()) return null
        val uuidRegex = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
        return if (uuidRegex.matches(uuid)) uuid
        else UUID.nameUUIDFromBytes(uuid.toByteArray()).toString()
    }

    private fun getModelKey() = "model"
    private fun getModelsKey() = "models"
    private fun getResultKey() = "result"
    private fun getApiVersion() = "2"

    /**
     * Create document information from captured data.
     * Gathers all metadata, analytics events, and timing data, then resets the captured state.
     */
    fun createDocument(
        context: Context,
        uploadId: String,
        location: Location?,
        documentType: String,
        callback: (DocumentInformation) -> Unit
    ) {
        val preferences = AppPreferences(context)
        val cal = Calendar.getInstance()
        val created = "${DateHelper.getDateString(cal)} ${DateHelper.getTimeString(cal)}"

        val deviceUuid = getDeviceUuid(context)
        // The first device UUID is persisted and reused on later calls, so a stored value wins
        // over a freshly derived one.
        if (preferences.uuid == null) {
            preferences.uuid = deviceUuid.toString()
        }

        val documentInfo = DocumentInformation()
        documentInfo.sessionId = uploadId
        documentInfo.uuid = preferences.uuid ?: getDeviceUuid(context).toString()
        documentInfo.deviceId = Build.ID
        documentInfo.deviceHost = Build.HOST

        documentInfo.deviceInformation = getDeviceInformation()
        documentInfo.emulator = EmulatorDetector.isProbablyRunningOnEmulator()

        documentInfo.created = created
        documentInfo.timezoneOffset = DateHelper.getTimeZoneOffset()

        documentInfo.location = location
        documentInfo.gpsSignalQuality = getGpsQuality(location)
        documentInfo.orientationDirection = preferences.orientation
        documentInfo.source = preferences.source ?: ImageSource.SCAN.toString()
        documentInfo.devicePlatform = getPlatformName()
        documentInfo.deviceModel = Build.MODEL

        documentInfo.appVer = TortavikLensHelper.settings.appVersion ?: "none"
        documentInfo.sdkVersion = "2.1.0.5 100979"
        documentInfo.systemVersion = Build.VERSION.SDK_INT.toString()

        val tz = cal.timeZone
        documentInfo.timezone = tz.id
        documentInfo.imageCompression = TortavikLensHelper.settings.originalImageMaxSizeInMB

        documentInfo.documentType = documentType
        documentInfo.blurDetected = if (preferences.blurDetected) 1 else 0
        documentInfo.blurry = getBlurInfo(preferences)
        documentInfo.documentDetected = if (preferences.documentDetected) 1 else 0
        documentInfo.framesCount = preferences.stitchedFramesCount
        documentInfo.torchMode = if (preferences.torchModeEnabled) 1 else 0
        documentInfo.autoCropped = getMultiplePagesValue(preferences)
        documentInfo.reimbursable = if (TortavikLensHelper.settings.isReimbursableDefault) 1 else 0

        documentInfo.categories = if (!TortavikLensHelper.settings.categories.isNullOrEmpty()) {
            JSONArray(TortavikLensHelper.settings.categories)
        } else {
            JSONArray()
        }

        documentInfo.externalId = TortavikLensHelper.settings.externalId ?: "none"
        documentInfo.deviceUserUuid = normalizeUuid(TortavikLensHelper.settings.deviceUserUuid ?: "")
        documentInfo.packageId = uploadId
        // The country is set only when the helper finds one, and it is stored upper-cased using
        // the default locale.
        CountryHelper.getUserCountry(context)?.let {
            documentInfo.country = it.uppercase(Locale.getDefault())
        }

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        documentInfo.carrierName = manager.networkOperatorName

        documentInfo.deviceAngle = preferences.deviceAngle
        documentInfo.stitches = preferences.stitchedFramesCount

        // Each per-capture JSON string is parsed from preferences, and an absent value becomes an
        // empty array or object, so these fields are never null in the record.
        documentInfo.lcdScores =
            if (preferences.lcdScores != null) JSONArray(preferences.lcdScores) else JSONArray()
        documentInfo.lcdResults = getLcdResultsJson(preferences.lcdResults)
        documentInfo.detectedObjects =
            if (preferences.detectedObjects != null) JSONArray(preferences.detectedObjects) else JSONArray()
        documentInfo.imageSize =
            if (preferences.imageSize != null) JSONObject(preferences.imageSize!!)
            else JSONObject()
        documentInfo.corners =
            if (preferences.corners != null) JSONArray(preferences.corners) else JSONArray()

        documentInfo.uploadingSpeed = preferences.uploadingSpeed
        documentInfo.uploadingConnection = NetworkHelper.getNetwork(context)
        documentInfo.meta = getEmptyMeta()

        documentInfo.version = getApiVersion()
        documentInfo.settings = TortavikLensHelper.settings.toJSONObject()
        documentInfo.ocrOk = true

        documentInfo.pdf = if (preferences.isPDFBrowse) 1 else 0

        // Timings that were never recorded default to 0.0 seconds.
        documentInfo.deviceProcessingTime =
            DurationTracker.durationInSecondsFor(TimingMetric.deviceProcessingTime) ?: 0.0
        documentInfo.inferenceCropTime =
            DurationTracker.durationInSecondsFor(TimingMetric.inferenceCropTime) ?: 0.0
        documentInfo.inferenceBlurTime =
            DurationTracker.durationInSecondsFor(TimingMetric.inferenceBlurTime) ?: 0.0
        documentInfo.inferenceLCDTime =
            DurationTracker.durationInSecondsFor(TimingMetric.inferenceLCDTime) ?: 0.0

        documentInfo.events = AnalyticsHelper.jsonEvents

        // Clearing comes after every read above and before the callback, so the callback gets the
        // full record while preferences already hold defaults.
        clearState(preferences)

        callback.invoke(documentInfo)
    }

    /**
     * Returns null when the uploading process helper has no data for this upload id.
     */
    fun getDocumentInformation(uploadId: String): DocumentInformation? {
        return TortavikLensHelper.uploadingProcessHelper.getProcessData(uploadId)?.data
    }

    /**
     * Placeholder meta with zero sizes, no crop and no corners, which createDocument attaches to
     * every new record.
     */
    fun getEmptyMeta(): JSONObject {
        return JSONObject().apply {
            put("source_height", 0)
            put("source_width", 0)
            put("height", 0)
            put("width", 0)
            put("is_cropped", false)
            put("document_corners", JSONArray())
        }
    }
}
