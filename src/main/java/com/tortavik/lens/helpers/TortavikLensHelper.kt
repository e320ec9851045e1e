/*
 * Keeps SDK-wide state in one singleton: the application, preferences, uploading helper, settings,
 * credentials and flags, with JVM annotations shaping how Java code reaches them. The lateinit
 * members must be assigned before they are read, and the runIf helpers check this and log an error
 * instead of running their block. The credit card, long receipt and OCR checks look only at the
 * first entry of settings.documentTypes. The crash logger starts when the object is first
 * initialized.
 */
package com.tortavik.lens.helpers

import android.app.Application
import android.content.Context
import com.tortavik.lens.helpers.preferences.AppPreferences

object TortavikLensHelper {
    @JvmStatic
    lateinit var application: Application
    /**
     * The renamed JVM accessors keep the generated getters and setters from clashing with the
     * explicit getX and setX functions declared below.
     */
    @JvmStatic
    @get:JvmName("preferencesValue")
    lateinit var preferences: AppPreferences
    @JvmStatic
    @get:JvmName("uploadingProcessHelperValue")
    lateinit var uploadingProcessHelper: UploadingProcessHelper
    @JvmStatic
    @set:JvmName("sessionScanCountValue")
    var sessionScanCount = 0
    @JvmStatic
    @get:JvmName("settingsValue")
    @set:JvmName("settingsValue")
    var settings = TortavikLensSettings()
    @JvmStatic
    var credentials = TortavikLensCredentials()
    @JvmStatic
    @set:JvmName("isGPUSupportedValue")
    var isGPUSupported: Boolean = true

    // The same values in the call forms the SDK's code also uses.
    @JvmStatic fun getPreferences() = preferences
    @JvmStatic fun getUploadingProcessHelper() = uploadingProcessHelper
    @JvmStatic fun setSessionScanCount(count: Int) { sessionScanCount = count }
    @JvmStatic fun getSettings() = settings
    @JvmStatic fun setSettings(value: TortavikLensSettings) { settings = value }
    @JvmStatic fun setGPUSupported(supported: Boolean) { isGPUSupported = supported }
    /**
     * Property forms of the mode checks, which Java sees as lensCreditCards(), lensLongReceipt()
     * and lensOCR().
     */
    @get:JvmName("lensCreditCards") val isLensCreditCards get() = isLensCreditCards()
    @get:JvmName("lensLongReceipt") val isLensLongReceipt get() = isLensLongReceipt()
    @get:JvmName("lensOCR") val isLensOCR get() = isLensOCR()
    /**
     * Must stay above the init block, because initializers run in the order they are written and
     * startCrashLogger reads this field.
     */
    private var crashLogger: CrashLogger = CrashLogger()

    @JvmStatic
    val isApplicationInitialized: Boolean get() = ::application.isInitialized
    @JvmStatic
    val isUploadingProcessHelperInitialized: Boolean get() = ::uploadingProcessHelper.isInitialized

    init {
        startCrashLogger()
    }

    /**
     * In credit card mode this overwrites the settings, forcing the in-app extraction engine and
     * turning auto light detection off.
     */
    @JvmStatic
    fun checkCreditCardSettings() {
        if (isLensCreditCards()) {
            settings.dataExtractionEngine = TortavikLensSettings.ExtractionEngine.TortavikInApp
            settings.autoLightDetectionIsOn = false
        }
    }

    @JvmStatic
    fun deviceSupportGPU(): Boolean {
        // True only off an emulator, with gpuIsOn set and isGPUSupported not cleared; the emulator
        // check runs first and short-circuits the rest.
        return !EmulatorDetector.isProbablyRunningOnEmulator() && settings.gpuIsOn && isGPUSupported
    }

    @JvmStatic
    fun getDataExtractionEngineName(): String {
        // Any engine other than the two listed, null included, maps to "none".
        return when (settings.dataExtractionEngine) {
            TortavikLensSettings.ExtractionEngine.TortavikCloudAPI -> "api"
            TortavikLensSettings.ExtractionEngine.TortavikInApp -> "mobile"
            else -> "none"
        }
    }

    /**
     * Fixed strings, not read from build data.
     */
    @JvmStatic
    fun getVersionCode(): String {
        return "100979"
    }

    @JvmStatic
    fun getVersionName(): String {
        return "2.1.0.5"
    }

    /**
     * Only the first document type decides the mode. A null or empty list gives false.
     */
    @JvmStatic
    fun isLensCreditCards(): Boolean {
        return settings.documentTypes?.firstOrNull() == DocumentType.CREDIT_CARD
    }

    @JvmStatic
    fun isLensLongReceipt(): Boolean {
        return settings.documentTypes?.firstOrNull() == DocumentType.LONG_RECEIPT
    }

    @JvmStatic
    fun isLensOCR(): Boolean {
        return settings.documentTypes?.firstOrNull() == DocumentType.CODE
    }

    @JvmStatic
    fun startCrashLogger() {
        crashLogger.start()
    }

    @JvmStatic
    fun stopCrashLogger() {
        crashLogger.stop()
    }

    /**
     * Reads the lateinit field directly, so it throws UninitializedPropertyAccessException before
     * application is assigned.
     */
    val context: Context get() = application.applicationContext

    /**
     * When application is unset the block is skipped and only an error is logged, so the caller
     * gets no signal.
     */
    fun runIfApplicationIsInitialized(block: (Application) -> Unit) {
        if (isApplicationInitialized) {
            block(application)
        } else {
            val logTag = "TortavikLensHelper"
            Logger.error(
                logTag, "application is not initialized yet, " +
                    "check if the TortavikLens.configure() was called first"
            )
        }
    }

    fun runIfPreferencesAreInitialized(block: (AppPreferences) -> Unit) {
        // Checks the backing field directly, since there is no isPreferencesInitialized property.
        if (this::preferences.isInitialized) {
            block(preferences)
        } else {
            val logTag = "TortavikLensHelper"
            Logger.error(
                logTag, "preferences are not initialized yet, " +
                    "check if the TortavikLens.configure() was called first"
            )
        }
    }

    fun runIfUploadingProcessHelperIsInitialized(block: (UploadingProcessHelper) -> Unit) {
        if (isUploadingProcessHelperInitialized) {
            block(uploadingProcessHelper)
        } else {
            val logTag = "TortavikLensHelper"
            Logger.error(
                logTag, "uploadingProcessHelper is not initialized yet, " +
                    "check if the TortavikLens.configure() was called first"
            )
        }
    }
}
