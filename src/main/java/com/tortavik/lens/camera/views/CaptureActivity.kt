/*
 * Hosts the capture flow. onCreate sets up a transparent, edge-to-edge window that blocks
 * screenshots unless settings allow them. Each onStart checks the required runtime permissions
 * from the companion maps, then either starts a capture session or requests them. A request result
 * either starts the session or shows a dialog that lists the denied permissions and offers a link
 * to settings. Starting a session resets the gallery counter and back-side state and installs a
 * new CaptureFragment. When a save callback arrives, the activity sets RESULT_OK, finishes and
 * starts UploadDocumentsService for the first session document.
 */
package com.tortavik.lens.camera.views

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tortavik.lens.R
import com.tortavik.lens.camera.capture.CaptureFragment
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.cpp.detectors.checks.BackSideDetector
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.ActivityCaptureBinding
import com.tortavik.lens.extrahelpers.FlavorChecker
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.BroadcastSender
import com.tortavik.lens.helpers.CloseActivityEvent
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.PackageUploadEvent
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.events.StatusReport
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.service.UploadDocumentsService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class CaptureActivity : AppCompatActivity(), DocumentProcessingListener {
    private lateinit var binding: ActivityCaptureBinding
    /**
     * Set by onPermissionsGranted and never reset. Repeated onStart calls or a late permission
     * result therefore cannot start a second session in the same activity instance.
     */
    private var sessionStarted = false
    /**
     * Kept so that a later grant can dismiss the denied dialog before the session starts.
     */
    private var permissionDialog: AlertDialog? = null
    /**
     * The fragment installed in tortavik_lens_lyt_content by the most recent session start.
     */
    private var captureFragment: CaptureFragment? = null

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d("TRACK_CAMERA", "CaptureActivity->onCreate()")
        ExportLogsHelper.appendLog("CaptureActivity->onCreate()")
        // Window setup runs before super.onCreate and setContentView, because
        // supportRequestWindowFeature must be called before any content is set.
        enableEdgeToEdge()
        // Make status bar and navigation bar transparent
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system decor. The inset listener
        // below pads the root view back inside the bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // Unless screenshots are enabled in settings, FLAG_SECURE blocks screenshots and screen
        // capture of this window.
        if (!TortavikLensHelper.settings.enableScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        super.onCreate(savedInstanceState)
        binding = ActivityCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root view by the system bar insets so content stays clear of the transparent
        // bars. Returning the insets passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Set status bar icon color to white
        window.insetsController?.setSystemBarsAppearance(
            0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
        binding.indicator.setIndicatorColor(ThemeColorHelper.getPrimaryColorFromTortavikSettings(this))
        // Registers for @Subscribe handlers such as onCloseCaptureActivityEvent. The matching
        // unregister happens in onDestroy.
        EventBus.getDefault().register(this)
    }

    /**
     * Does nothing when the session list is null. Otherwise it finishes with RESULT_OK and then
     * starts the upload. finish() only schedules the close, so the upload call in this method
     * still runs.
     */
    override fun onSaveDocument() {
        val scanSessions = SessionManager.getSessionDocuments()
        scanSessions?.first() ?: return
        checkCloseCameraOnSubmit()
        startUploadService(false)
    }

    /**
     * Same as onSaveDocument, except it passes true so the service uploads the session as a
     * package.
     */
    override fun onSavePDFDocument() {
        val scanSessions = SessionManager.getSessionDocuments()
        scanSessions?.first() ?: return
        checkCloseCameraOnSubmit()
        startUploadService(true)
    }

    /**
     * Only defers to the listener's default implementation; the activity adds no behavior.
     */
    override fun onSaveDictateDocument() {
        super.onSaveDictateDocument()
    }

    /**
     * Always sets RESULT_OK for the caller and finishes; there is no condition despite the check
     * in the name.
     */
    private fun checkCloseCameraOnSubmit() {
        setResult(RESULT_OK)
        ExportLogsHelper.appendLog("checkCloseCameraOnSubmit() -> finish()")
        Logger.d("TRACK_CAMERA", "CaptureActivity->checkCloseCameraOnSubmit() -> finish()")
        finish()
    }

    /**
     * Registered as a property initializer so it exists before the activity reaches STARTED, which
     * the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        this::checkPermissionsResult
    )

    /**
     * Only the required keys in permissionDescriptions are checked. The first one that is not
     * granted sends a single error broadcast, shows the denied dialog and stops. Notification
     * permission is requested but not checked here, so denying it still starts the session.
     */
    private fun checkPermissionsResult(result: Map<String, Boolean>) {
        if (permissionDescriptions.isNotEmpty()) {
            for ((first, second) in permissionDescriptions.entries) {
                // A key missing from the result counts as denied, since null is not true.
                if (result[first] != true) {
                    BroadcastSender.sendBroadcastGeneric(
                        PackageUploadEvent(
                            "",
                            PackageUploadEvent.UploadEventType.ERROR,
                            "Camera permissions have not been granted"
                        ),
                        this
                    )
                    showPermissionsDeniedDialog(result)
                    return
                }
            }
        }
        onPermissionsGranted()
    }

    /**
     * Re-reads the sessions and returns silently when the list is null, the first session has no
     * id, or it has no files. uploadAsPackage is passed straight into the service intent.
     */
    private fun startUploadService(uploadAsPackage: Boolean) {
        val scanSessions = SessionManager.getSessionDocuments()
        val firstSession = scanSessions?.first() ?: return
        if (firstSession.sessionId == null) return

        if (firstSession.files.isEmpty()) return

        val intent = UploadDocumentsService.createUploadIntent(
            this,
            firstSession,
            uploadAsPackage
        )
        startForegroundService(intent)
    }

    /**
     * Opens this app's system details screen, where permissions can be granted by hand.
     * FLAG_ACTIVITY_NEW_TASK launches it in its own task.
     */
    private fun openAppSettings() {
        val intent = Intent()
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.setData(uri)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    }

    /**
     * Lists only permissions that are both required and explicitly false in the result, one line
     * each, using the text after the last dot. For example, android.permission.CAMERA becomes "-
     * CAMERA: <camera description>".
     */
    private fun showPermissionsDeniedDialog(result: Map<String, Boolean>) {
        val stringBuilder = StringBuilder()
        for ((first, second) in result.entries) {
            if (second == false && permissionDescriptions.containsKey(first)) { // Only add permissions that are explicitly denied in result
                val permissionName = first.substring(first.lastIndexOf(".") + 1)
                // The !! holds because containsKey was checked in the condition above.
                val resId = permissionDescriptions[first]!!
                val permissionDescription = getString(resId)
                stringBuilder.append("- " + permissionName + ": " + permissionDescription + "\n")
            }
        }

        // The assembled lines fill the placeholder in the body string; formatting the builder uses
        // its toString.
        val body = String.format(
            getString(R.string.tortavik_lens_permissions_body),
            stringBuilder
        )

        // The settings button finishes and then opens app settings, while Close and cancel both
        // just finish. The dialog is stored so onPermissionsGranted can dismiss it.
        permissionDialog = DialogHelper.showInfo(
            this,
            getString(R.string.tortavik_lens_permissions_title),
            body,
            getString(R.string.tortavik_go_to_settings_button),
            Runnable { this.finishAndOpenAppSettings() },
            getString(R.string.tortavik_lens_close),
            Runnable { this.finishActivity() },
            Runnable { this.finishOnCancel() }
        )
    }

    /**
     * True only when every required permission is currently granted; an empty map counts as
     * granted. Notification permission is not part of this check.
     */
    private fun hasAllPermissions(): Boolean {
        if (permissionDescriptions.isEmpty()) {
            return true
        }
        for ((first) in permissionDescriptions.entries) {
            val result = ContextCompat.checkSelfPermission(this, first)
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Runs on every start. When any required permission is missing, the request also includes
     * notification permission wherever that map has entries.
     */
    override fun onStart() {
        super.onStart()
        Logger.d("TRACK_CAMERA", "CaptureActivity->onStart()")
        ExportLogsHelper.appendLog("CaptureActivity->onStart()")
        if (hasAllPermissions()) {
            onPermissionsGranted()
        } else {
            // plus merges the two maps; notification keys exist only on API 33 and above.
            val permissions = permissionDescriptions.plus(notificationPermissionDescriptions)
            permissionLauncher.launch(permissions.keys.toTypedArray())
        }
    }

    private fun finishAndOpenAppSettings() {
        this.finish()
        openAppSettings()
    }

    private fun finishActivity() {
        this.finish()
    }

    /**
     * Used for the dialog's cancel action and behaves the same as Close.
     */
    private fun finishOnCancel() {
        this.finish()
    }

    /**
     * The first call dismisses any denied dialog, marks the session started and builds it. Later
     * calls from onStart or a permission result do nothing.
     */
    private fun onPermissionsGranted() {
        if (!sessionStarted) {
            if (permissionDialog != null) {
                permissionDialog!!.dismiss()
            }
            sessionStarted = true
            startNewCaptureSession()
        }
    }

    /**
     * Posts a StatusReport to EventBus only when the uploading helper is initialized; onDestroy
     * calls it.
     */
    private fun postUploadProcessEventIfInitialized() {
        if (TortavikLensHelper.isUploadingProcessHelperInitialized) {
            val statusReport = StatusReport()
            EventBus.getDefault().post(statusReport)
        }
    }

    private fun startNewCaptureSession() {
        val preferences = AppPreferences(this)
        // Each new session starts with the gallery counter at zero.
        preferences.galleryCounter = 0
        // A new session starts at a check's front, even when the last camera closed before its back.
        BackSideDetector.state.isBackSide = false
        val manager = supportFragmentManager
        // Pops every back stack entry synchronously so the replace below starts from an empty
        // stack. The count is read once, matching the number of pops needed.
        for (i in 0..<manager.backStackEntryCount) {
            manager.popBackStackImmediate()
        }
        captureFragment = CaptureFragment.startNewSession()
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost of losing it if state is restored.
        manager.beginTransaction()
            .replace(R.id.tortavik_lens_lyt_content, captureFragment!!)
            .commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ExportLogsHelper.appendLog("CaptureActivity->onActivityResult()")
        Logger.d("TRACK_CAMERA", "CaptureActivity->onActivityResult()")
        // Finishes only when the activity launched with request code 321456 returns RESULT_OK;
        // other results are ignored.
        if (requestCode == 321456 && resultCode == RESULT_OK) {
            finish()
        }
    }

    /**
     * EventBus delivers this on the main thread, so finish runs on the UI thread whichever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseCaptureActivityEvent(event: CloseActivityEvent) {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ExportLogsHelper.appendLog("CaptureActivity-> onConfigurationChanged")
        // Only logs the new configuration; nothing else reacts to the change.
        Logger.d("TRACK_CAMERA", "CaptureActivity-> onConfigurationChanged: $newConfig")
    }

    /**
     * Runs on every destroy, including recreation. It posts the status report and logs the session
     * end, then unregisters from EventBus last.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.d("TRACK_CAMERA", "CaptureActivity->onDestroy()")
        ExportLogsHelper.appendLog("CaptureActivity->onDestroy()")
        postUploadProcessEventIfInitialized()
        AnalyticsHelper.log(LensEvent.SESSION_END, this)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows the progress view at once, whereas hideProgress fades it out.
     */
    fun showProgress() {
        binding.progress.visibility = View.VISIBLE
    }

    fun hideProgress() {
        // Fades out over 150 ms only if the view is visible, so calling it while hidden does
        // nothing.
        if (binding.progress.visibility == View.VISIBLE) {
            AnimationsHelper.startFadeOutAnimation(
                binding.progress,
                150L,
                true
            )
        }
    }

    companion object {
        /**
         * Required permissions mapped to their description strings. The map is built once when the
         * companion is initialized, so later settings changes in the same process are not
         * reflected.
         */
        private val permissionDescriptions: Map<String, Int> = run {
            val map: MutableMap<String, Int>
            // Camera and internet are always required, and location is added when location
            // services are on. Storage permissions are added only below API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                map = mutableMapOf(
                    Pair(
                        Manifest.permission.CAMERA,
                        R.string.tortavik_lens_permission_description_camera
                    ),
                    Pair(
                        Manifest.permission.INTERNET,
                        R.string.tortavik_lens_permission_description_internet
                    )
                )
                if (TortavikLensHelper.settings.locationServicesIsOn) {
                    map.put(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        R.string.tortavik_lens_permission_description_coarse_location
                    )
                    map.put(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.tortavik_lens_permission_description_fine_location
                    )
                }
            } else {
                map = mutableMapOf(
                    Pair(
                        Manifest.permission.CAMERA,
                        R.string.tortavik_lens_permission_description_camera
                    ),
                    Pair(
                        Manifest.permission.INTERNET,
                        R.string.tortavik_lens_permission_description_internet
                    )
                )

                if (TortavikLensHelper.settings.locationServicesIsOn) {
                    map.put(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        R.string.tortavik_lens_permission_description_coarse_location
                    )
                    map.put(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.tortavik_lens_permission_description_fine_location
                    )
                }

                // For example, on API 30 in a non-Lite flavor with the gallery on, both
                // READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE join the required set.
                if (!FlavorChecker.isTortavikLensLite()
                    && (TortavikLensHelper.settings.galleryIsOn || TortavikLensHelper.settings
                        .browseIsOn || TortavikLensHelper.settings
                        .backupDocsToGallery)
                ) {
                    map.put(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        R.string.tortavik_lens_permission_description_read_external_storage
                    )
                    map.put(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.tortavik_lens_permission_description_write_external_storage
                    )
                }
            }

            map
        }

        /**
         * POST_NOTIFICATIONS is included only on API 33 and above. onStart requests it, but
         * hasAllPermissions and checkPermissionsResult never require it.
         */
        private val notificationPermissionDescriptions: Map<String, Int> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mapOf(
                    Pair(
                        Manifest.permission.POST_NOTIFICATIONS,
                        R.string.tortavik_lens_permission_description_notifications
                    )
                )
            } else {
                emptyMap()
            }
    }
}
