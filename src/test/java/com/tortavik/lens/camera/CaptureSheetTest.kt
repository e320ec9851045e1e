/*
 * Robolectric tests for the capture screen's own buttons and its "more" sheet, plus
 * openCaptureScreen and captureFragment, which the other capture tests also use. openCaptureScreen
 * grants permissions, configures TortavikLens with the requested types and settings, marks the
 * client valid, calls showCamera, and builds CaptureActivity from the intent that call started.
 * Each test then taps views and checks preferences, settings, toasts, dialogs or started intents.
 * AppPreferences belongs to the application, so values written by one open, such as the hint count
 * or the last selected type, are still there for the next open in the same test.
 */
package com.tortavik.lens.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.await
import com.tortavik.lens.camera.capture.CaptureFragment
import com.tortavik.lens.camera.capture.CaptureFragment.CaptureDocumentType
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.camera.views.InfoActivity
import com.tortavik.lens.customviews.focusview.FocusView
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.settings.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The capture screen as showCamera opens it with [types] and the settings [setup] gives, the licence check passed */
internal fun openCaptureScreen(vararg types: DocumentType, setup: TortavikLensSettings.() -> Unit = {}): ActivityController<CaptureActivity> {
    // Uses the Robolectric application, so the preferences written here are the ones the screen
    // reads.
    val app = RuntimeEnvironment.getApplication()
    // Camera and internet permissions are granted up front, so no permission prompt comes up.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET)
    // Gives the device a fixed ANDROID_ID before configure runs.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    // setup() runs last inside apply, so a caller's lambda can override documentTypes or
    // showDocumentTypes as well.
    TortavikLens.configure(app, TortavikLensCredentials().apply { clientId = "client-1"; url = "http://127.0.0.1:9/" },
        TortavikLensSettings().apply { documentTypes = arrayListOf(*types); showDocumentTypes = true; setup() })
    AppPreferences(app).setValidClient(true)   // as the licence check's success leaves it
    // showCamera starts the activity on the application; the intent is picked up on the next line.
    TortavikLens.showCamera()
    // Building from the started intent gives the activity whatever extras showCamera put there;
    // setup() takes it through to resumed, and idle() then runs posted work such as fragment
    // transactions.
    return Robolectric.buildActivity(CaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}

/**
 * The cast throws if the content container does not hold a CaptureFragment.
 */
internal val ActivityController<CaptureActivity>.captureFragment
    get() = get().supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content) as CaptureFragment

/** The capture screen's own buttons and its "more" sheet, as a user taps them (no camera: the screen outlives its absence) */
@RunWith(RobolectricTestRunner::class)
class CaptureSheetTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Drains the main looper so posted UI work such as fragment commits and dialog clicks has run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(vararg types: DocumentType, setup: TortavikLensSettings.() -> Unit = {}) =
        openCaptureScreen(*types, setup = setup).captureFragment

    private fun openSheet(fragment: CaptureFragment): SettingsFragment {
        // The sheet is added by a fragment transaction, which only completes after the idle() call
        // below.
        fragment.binding.btnMore.performClick()
        idle()
        // The sheet is found by the tag "BottomSheetFragment"; the cast fails if another fragment
        // holds that tag.
        return fragment.requireActivity().supportFragmentManager.findFragmentByTag("BottomSheetFragment") as SettingsFragment
    }

    @Test
    fun eachSheetSwitchStoresItsPreferenceAndTheScreenFollows() {
        val fragment = open(DocumentType.RECEIPT)
        val prefs = fragment.preferences
        val sheet = openSheet(fragment).requireView()
        // Each switch id is paired with the getter of the preference it is expected to write.
        val stored = mapOf(
            R.id.k to prefs::getAfterCaptureCloseView, R.id.l to prefs::getBlurDetection, R.id.n to prefs::getGlareDetection,
            R.id.m to prefs::getAutoDocumentDetectCrop, R.id.o to prefs::getAutoLightDetection,
            R.id.p to prefs::getBackUpImageInGallery, R.id.w to prefs::getHandsFreeDocumentCapture,
            R.id.q to prefs::getCollectCategory, R.id.v to prefs::getCollectTag, R.id.u to prefs::getCollectProjectCustomer,
            R.id.r to prefs::getCollectCostCodes, R.id.t to prefs::getCollectNotes, R.id.s to prefs::getCollectExternalId)
        // For every switch, it must start matching its stored value, and one click must flip the
        // switch and the preference together; the message names the switch's resource entry.
        for ((id, preference) in stored) {
            val switch = sheet.findViewById<Switch>(id)
            assertEquals(preference(), switch.isChecked)
            switch.performClick()
            assertEquals("switch ${app.resources.getResourceEntryName(id)}", switch.isChecked, preference())
        }
        // The capture screen follows the auto-light and hands-free switches at once
        for (on in listOf(true, false)) {
            // isChecked is set directly rather than clicked; the screen must still react to the
            // change listener.
            sheet.findViewById<Switch>(R.id.o).isChecked = on
            // Auto-light on hides the torch button, and off brings it back.
            assertEquals(on, fragment.binding.torchButton.visibility == View.GONE)
            sheet.findViewById<Switch>(R.id.w).isChecked = on
            assertEquals(on, TortavikLensHelper.settings.autoCaptureIsOn)
            // Hands-free on turns auto-capture on and shows the auto-capture progress view.
            assertEquals(on, fragment.binding.progressAutoCapture.visibility == View.VISIBLE)
        }
    }

    @Test
    fun sheetShowsTheVersionAndHidesTheRowsTheSettingsTurnOff() {
        // Browse and closing the camera after a scan are both turned off for this screen.
        val fragment = open(DocumentType.LONG_RECEIPT, DocumentType.RECEIPT) { browseIsOn = false; afterScanCloseCameraIsOn = false }
        val sheet = openSheet(fragment).requireView()
        val version = sheet.findViewById<TextView>(R.id.x)
        assertEquals("Version 2.1.0.5 (100979)", version.text.toString())
        // Under these settings the rows with ids i, b and c must be GONE.
        listOf(R.id.i, R.id.b, R.id.c).forEach { assertEquals(View.GONE, sheet.findViewById<View>(it).visibility) }
        // Six taps on the version within five seconds turn the secret logs on
        repeat(6) { version.performClick() }
        // The six taps must store the secret-logs flag and report it in a toast.
        assertTrue(fragment.preferences.isSecretLogsOn())
        assertEquals("Secret Logs enabled: true", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun browseRowPicksAFileAndClosesTheSheet() {
        val fragment = open(DocumentType.RECEIPT)
        val sheet = openSheet(fragment)
        // The row with id e starts an ACTION_GET_CONTENT picker for result.
        sheet.requireView().findViewById<View>(R.id.e).performClick()
        val activity = shadowOf(fragment.requireActivity())
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A result without a file says so and closes the sheet
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent())
        idle()
        // An OK result with no data counts as an invalid file: a toast appears and the sheet is
        // removed.
        assertEquals("File not valid", ShadowToast.getTextOfLatestToast())
        assertFalse(sheet.isAdded)
    }

    @Test
    fun infoButtonOpensTheConfiguredInfoScreen() {
        // A plain Fragment is enough to check that InfoActivity hosts the configured fragment.
        val info = Fragment()
        // With the "more" menu off and an info fragment set, the info button is shown.
        val fragment = open(DocumentType.RECEIPT) { moreMenuIsOn = false; showInfoButton = info }
        assertTrue(fragment.binding.btnInfo.isShown)
        fragment.binding.btnInfo.performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, started.component!!.className)
        // Building InfoActivity from the started intent must add the configured fragment.
        Robolectric.buildActivity(InfoActivity::class.java, started).setup()
        assertTrue(info.isAdded)
    }

    @Test
    fun infoButtonTellsAReactNativeHostInstead() {
        // Same info button, but isReactNative makes the click report to the delegate instead of
        // opening a screen.
        val fragment = open(DocumentType.RECEIPT) { moreMenuIsOn = false; showInfoButton = Fragment(); isReactNative = true }
        val updates = mutableListOf<JSONObject>()
        // The delegate is set after the screen opens; only update calls are collected.
        TortavikLens.setDelegate(object : TortavikLensDelegate {
            override fun tortavikLensUpdate(json: JSONObject) { updates += json }
            override fun tortavikLensSuccess(json: JSONObject) {}
            override fun tortavikLensError(json: JSONObject) {}
            override fun tortavikLensClose(json: JSONObject) {}
        })
        fragment.binding.btnInfo.performClick()
        idle()
        // Exactly one update must arrive, with msg "info_button", and no activity is started.
        assertEquals("info_button", updates.single().getString("msg"))
        assertNull(shadowOf(fragment.requireActivity()).nextStartedActivity)
    }

    @Test
    fun poweredByBadgeOpensTheMakersPageWhenTheLicenceShowsIt() {
        // Set before the screen opens, because the badge's visibility is decided when the screen
        // is created.
        AppPreferences(app).setShowPoweredByTortavik(true)
        val fragment = open(DocumentType.RECEIPT)
        assertTrue(fragment.binding.poweredByBadge.isShown)
        fragment.binding.poweredByBadge.performClick()
        val view = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The badge opens an ACTION_VIEW intent whose URI carries ref=poweredby.
        assertEquals("poweredby", view.data!!.getQueryParameter("ref"))
    }

    @Test
    fun hintShowsThreeTimesUntilDismissedAndChecksGetTheirOwn() {
        // A CHECK screen shows the landscape hint text.
        val check = open(DocumentType.CHECK)
        assertTrue(check.binding.lytToast.isShown)
        assertEquals(app.getString(R.string.tortavik_lens_camera_snackbar_landscape), check.binding.txtToast.text.toString())
        check.binding.btnToastClose.performClick()
        assertFalse(check.binding.lytToast.isShown)

        // After the check's hint, three RECEIPT opens show the hint and the fourth does not,
        // because the count lives in shared preferences.
        repeat(3) { assertTrue(open(DocumentType.RECEIPT).binding.lytToast.isShown) }
        assertFalse(open(DocumentType.RECEIPT).binding.lytToast.isShown)
        // Never for codes
        AppPreferences(app).cameraToastCount = 0
        assertFalse(open(DocumentType.CODE).binding.lytToast.isShown)
    }

    @Test
    fun pickerStartsOnTheDefaultTypeOrTheFirstAndKeepsTheChoice() {
        // OTHER is the default and sits at index 1, so that index is what gets stored.
        val fragment = open(DocumentType.RECEIPT, DocumentType.OTHER, DocumentType.CREDIT_CARD) {
            defaultSelectedDocumentType = DocumentType.OTHER }
        // The selection is applied after setup, so this polls until it arrives.
        await("the default type") { fragment.documentTypeSelected == CaptureDocumentType.OTHER }
        assertEquals(1, fragment.preferences.lastSelectedDocumentType)

        // With no default, the first type (CREDIT_CARD, index 0) is chosen and overwrites the
        // earlier stored 1.
        val cards = open(DocumentType.CREDIT_CARD, DocumentType.RECEIPT)
        await("the first type") { cards.documentTypeSelected == CaptureDocumentType.CREDIT_CARD }
        assertEquals(0, cards.preferences.lastSelectedDocumentType)
    }

    @Test
    fun switchingTypeWithPagesPendingAsksToDropThem() {
        // Stitch settings for this open: stitchIsOn false, stitchOtherIsOn true.
        val fragment = open(DocumentType.RECEIPT, DocumentType.BILL) { stitchIsOn = false; stitchOtherIsOn = true }
        val picker = fragment.binding.documentTypesRecyclerView
        await("the picker's rows") { picker.findViewHolderForAdapterPosition(1) != null }
        // One pending page makes a change of type ask before dropping it.
        fragment.preferences.galleryCounter = 1
        // Taps row 1 (BILL), answers the dialog with the given button, and drains the looper.
        fun pickBillAndAnswer(button: Int) {
            picker.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // Declining keeps RECEIPT and leaves the pending page counted.
        pickBillAndAnswer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(CaptureDocumentType.RECEIPT, fragment.documentTypeSelected)
        assertEquals(1, fragment.preferences.galleryCounter)
        // Accepting switches to BILL, stores its index 1 and resets the page counter to 0.
        pickBillAndAnswer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(CaptureDocumentType.BILL, fragment.documentTypeSelected)
        assertEquals(1, fragment.preferences.lastSelectedDocumentType)
        assertEquals(0, fragment.preferences.galleryCounter)
    }

    @Test
    fun eachTypeBringsItsOwnControls() {
        // showGuideCounter = 1 lets the guide show; auto-capture, gallery for OTHER and the "more"
        // menu are off.
        val fragment = open(DocumentType.RECEIPT, DocumentType.LONG_RECEIPT, DocumentType.OTHER, DocumentType.CODE) {
            showGuideCounter = 1; autoCaptureIsOn = false; galleryOtherIsOn = false; moreMenuIsOn = false; showInfoButton = Fragment() }
        val picker = fragment.binding.documentTypesRecyclerView
        // Rows are laid out after the adapter is set, so each pick first waits for its row to
        // exist.
        fun pick(position: Int) {
            await("row $position") { picker.findViewHolderForAdapterPosition(position) != null }
            picker.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        pick(1)
        assertEquals(CaptureDocumentType.LONG_RECEIPT, fragment.documentTypeSelected)
        // LONG_RECEIPT shows the stitch preview and the guide, and the guide counter reads 0
        // afterwards.
        assertEquals(View.VISIBLE, fragment.lyStitchingBinding.stitchPreview.visibility)
        assertTrue(fragment.binding.lytGuide.isShown)
        assertEquals(0, fragment.preferences.guideCounter)
        fragment.binding.btnGuideDismiss.performClick()
        assertFalse(fragment.binding.lytGuide.isShown)

        pick(2)
        assertEquals(CaptureDocumentType.OTHER, fragment.documentTypeSelected)
        // OTHER hides the stitch preview and turns hands-free capture on even though
        // autoCaptureIsOn was false.
        assertEquals(View.GONE, fragment.lyStitchingBinding.stitchPreview.visibility)
        assertTrue(fragment.preferences.handsFreeDocumentCapture)
        // With galleryOtherIsOn false, the gallery layout is INVISIBLE and the browse button is
        // GONE.
        assertEquals(View.INVISIBLE, fragment.binding.lytGallery.visibility)
        assertEquals(View.GONE, fragment.binding.btnBrowse.visibility)

        pick(3)
        assertEquals(CaptureDocumentType.CODE, fragment.documentTypeSelected)
        // CODE puts a FocusView as the first child of lytLinearGreenBox.
        assertTrue(fragment.lytLinearGreenBox.getChildAt(0) is FocusView)
    }
}
