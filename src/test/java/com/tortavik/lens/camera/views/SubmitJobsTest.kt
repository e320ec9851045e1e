/*
 * Shared helpers for this package's screen tests, plus Robolectric tests of the confirm screen's
 * actions. The helpers cover a captured session of JPEG pages, the submit screen opened with the
 * capture's check extras, the upload service start it asked for, and taps on check sheets. The
 * tests cover rotate, add page against the package limit, sharing logs, splitting on "no", attach
 * mode, submitting without closing, cropping by finger, and upfront data from the pickers. Most
 * tests build the session, open the screen, act through its menu, buttons or pickers, and then
 * read the files on disk, the started service intent or the saved settings. The upfront-data test
 * also runs the upload service itself and reads the package it writes.
 */
package com.tortavik.lens.camera.views

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.await
import com.tortavik.lens.camera.dialogs.RetryDialogFragment
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.models.Category
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.helpers.models.Job
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.helpers.models.Tag
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.service.UploadDocumentsService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.LensApiServer
import java.io.File
import java.util.zip.ZipFile
import java.time.Duration

/**
 * Runs every task already due on the main looper; helpers call it after each click so the screen's
 * reaction has happened before the next check.
 */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** A session as the capture screen leaves it: one JPEG page per size (width x height), its index as meta. */
internal fun Application.captured(vararg sizes: Pair<Int, Int>) {
    SessionManager.startNewSession()
    // Pages are numbered from 0: captured(400 to 600, 400 to 600) writes page0.jpeg and page1.jpeg
    // with meta {"page":0} and {"page":1}, which the split tests use to tell pages apart.
    sizes.forEachIndexed { page, (width, height) ->
        FilesHelper.getFileByName(this, "page$page.jpeg").outputStream().use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        SessionManager.addToSession("page$page.jpeg", JSONObject().put("page", page))
    }
}

/** The submit screen as CaptureFragment.checkAutoSubmitDocumentOnCapture opens it, with the capture's checks. */
internal fun Application.submitScreen(blur: Boolean = false, glare: Boolean = false, document: Boolean = true): ConfirmFragment {
    val intent = Intent(this, SubmitActivity::class.java)
        .putExtra("blur_detected", blur).putExtra("blur_score", if (blur) 0.9f else 0f).putExtra("glare_detected", glare)
        .putExtra("is_cropped", true).putExtra("document_detected", document)
        .putExtra("start_overall_time", 0L).putExtra("start_process_time", 0L)
    val activity = Robolectric.buildActivity(SubmitActivity::class.java, intent).setup().get()
    idleMain()
    // The cast fails at once if the screen opened on something other than the confirm fragment.
    return activity.supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content) as ConfirmFragment
}

/** The upload service's start that the screen asked for last. */
internal fun Application.startedUpload(): Intent {
    // Reads and removes the next recorded service start, so each call returns a different start.
    val upload = shadowOf(this).nextStartedService
    assertEquals(UploadDocumentsService::class.java.name, upload.component!!.className)
    return upload
}

/** Taps a button of the check sheet shown under tag. */
internal fun ConfirmFragment.tapSheet(tag: String, button: Int) {
    (childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView().findViewById<View>(button).performClick()
    idleMain()
}

@RunWith(RobolectricTestRunner::class)
class SubmitJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so every use reads TortavikLensHelper.settings as it is
     * at that moment.
     */
    private val settings get() = TortavikLensHelper.settings

    @Before
    fun configure() {
        TortavikLens.configure(app, TortavikLensCredentials(), TortavikLensSettings())
        SessionManager.dropSession()
    }

    private fun ConfirmFragment.menu(item: Int) {
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        idleMain()
    }

    private fun ConfirmFragment.submit() {
        requireView().findViewById<View>(R.id.submit_button).performClick()
        idleMain()
    }

    /**
     * The list form carries several sessions for the split upload type, and session() below reads
     * the single-session form.
     */
    private fun Intent.sessions() =
        getParcelableArrayListExtra(UploadDocumentsService.UPLOAD_DOCUMENTS, ScanSession::class.java)!!

    private fun Intent.session() = getParcelableExtra(UploadDocumentsService.UPLOAD_DOCUMENTS, ScanSession::class.java)!!

    @Test
    fun rotateTurnsTheShownPageAQuarterTurn() {
        app.captured(400 to 600)
        val confirm = app.submitScreen()
        confirm.menu(R.id.menu_rotate)
        val page = FilesHelper.getFileByName(app, "page0.jpeg").path
        // The rotated file is awaited; decodeFile may give null before the file is complete, hence
        // the `?.`.
        await("the rotated page") { BitmapFactory.decodeFile(page)?.width == 600 }
        // A quarter turn swaps the sides: 400x600 becomes 600x400, and the page count stays 1.
        assertEquals(400, BitmapFactory.decodeFile(page).height)
        assertEquals(1, confirm.requireView().findViewById<RecyclerView>(R.id.pages_list).adapter!!.itemCount)
    }

    @Test
    fun addPageReturnsToTheSourceUntilThePackageIsFull() {
        settings.packageMaxScans = 2
        app.captured(400 to 600)
        val fromCamera = app.submitScreen()
        // With one page and a limit of 2, add page from the camera closes the screen so the camera
        // takes the next page.
        fromCamera.menu(R.id.menu_stitch)
        assertTrue(fromCamera.requireActivity().isFinishing)

        TortavikLensHelper.preferences.source = "gallery"
        // With the source set to "gallery", add page starts GalleryActivity and records
        // stitchGallery, so the picked photo is added to this package.
        app.submitScreen().menu(R.id.menu_stitch)
        assertEquals(GalleryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(TortavikLensHelper.preferences.stitchGallery)

        app.captured(400 to 600, 400 to 600)
        val full = app.submitScreen()
        full.menu(R.id.menu_stitch)
        // Two pages fill a package of 2, so add page keeps the screen and shows an alert whose
        // message is formatted with the limit, 2.
        assertFalse(full.requireActivity().isFinishing)
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals(app.getString(R.string.tortavik_lens_stitch_package_max_message, 2),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun shareLogsSendsTheSessionLogThroughTheFileProvider() {
        settings.shareLogsIsOn = true
        app.captured(400 to 600)
        LensHost.forgetFileProviderRoots()
        val confirm = app.submitScreen()
        // With shareLogsIsOn set, the toolbar's logs item is visible.
        assertTrue(confirm.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_logs).isVisible)
        confirm.menu(R.id.menu_logs)

        val chooser = shadowOf(confirm.requireActivity()).nextStartedActivity
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the log URIs are in that
        // intent's EXTRA_STREAM list.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val log = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.first()
        assertEquals("com.tortavik.lens.provider", log.authority)
        // The shared file is read back through the content resolver and holds the confirm screen's
        // log line for one document.
        assertTrue(app.contentResolver.openInputStream(log)!!.reader().readText().contains("ConfirmFragment - documents: 1"))
    }

    @Test
    fun answeringNoToOneDocumentUploadsEachPageWithItsMeta() {
        app.captured(400 to 600, 400 to 600)
        val confirm = app.submitScreen()
        confirm.submit()
        confirm.requireActivity().supportFragmentManager.findFragmentByTag("document_detected")!!.requireView()
            .findViewById<View>(R.id.no_button).performClick()
        idleMain()

        val sessions = app.startedUpload().sessions()
        assertEquals(listOf(listOf("page0.jpeg"), listOf("page1.jpeg")), sessions.map { it.files })
        // Each split session keeps its own page's meta in page order, 0 then 1.
        assertEquals(listOf(0, 1), sessions.map { it.meta.single().getInt("page") })
        assertTrue(confirm.requireActivity().isFinishing)
    }

    @Test
    fun singleScanPackagesSplitsWithoutAsking() {
        settings.singleScanPackages = true
        app.captured(400 to 600, 400 to 600)
        val confirm = app.submitScreen()
        confirm.submit()
        assertEquals(2, app.startedUpload().sessions().size)
        // With singleScanPackages the split happens without the one-document question being added.
        assertEquals(null, confirm.requireActivity().supportFragmentManager.findFragmentByTag("document_detected"))
    }

    @Test
    fun withoutStitchingOnlyTheFirstPageGoesWithItsMeta() {
        settings.stitchIsOn = false
        settings.multiplePagesCaptureIsOn = false
        app.captured(400 to 600, 400 to 600)
        app.submitScreen().submit()
        // With stitching and multi-page capture off, the single session keeps only page0 and its
        // meta.
        val session = app.startedUpload().session()
        assertEquals(listOf("page0.jpeg"), session.files)
        assertEquals(0, session.meta.single().getInt("page"))
    }

    @Test
    fun attachModeSendsThePagesToTheDocument() {
        // attachDocument is called before the session is built, and the receipt id "7" reaches the
        // attach upload.
        TortavikLens.attachDocument("7")
        app.captured(400 to 600)
        val confirm = app.submitScreen()
        confirm.submit()
        val attach = app.startedUpload()
        assertEquals(UploadDocumentsService.ATTACH_TYPE, attach.getIntExtra(UploadDocumentsService.START_TYPE_K, -1))
        assertEquals("7", attach.getStringExtra(UploadDocumentsService.AWS_KEY_RECEIPT_ID))
        // In attach mode the page files go as a plain list of names rather than a ScanSession.
        assertEquals(listOf("page0.jpeg"), attach.getStringArrayListExtra(UploadDocumentsService.UPLOAD_FILES_K))
        assertTrue(confirm.requireActivity().isFinishing)
    }

    @Test
    fun submitWithoutCloseKeepsTheScreenAndTheButtonReady() {
        settings.submitWithoutClose = true
        val updates = mutableListOf<String>()
        TortavikLens.setDelegate(object : TortavikLensDelegate {
            // Only update messages are collected; the screen reports a submit that stays open as
            // "submit_without_close".
            override fun tortavikLensUpdate(json: JSONObject) { updates.add(json.optString("msg")) }
            override fun tortavikLensSuccess(json: JSONObject) {}
            override fun tortavikLensError(json: JSONObject) {}
            override fun tortavikLensClose(json: JSONObject) {}
        })
        app.captured(400 to 600)
        val confirm = app.submitScreen()
        confirm.submit()
        app.startedUpload()
        assertTrue(updates.contains("submit_without_close"))
        assertFalse(confirm.requireActivity().isFinishing)
        // The upload still starts, but the screen stays open and the submit button stays enabled
        // for another submit.
        assertTrue(confirm.requireView().findViewById<View>(R.id.submit_button).isEnabled)
        // The delegate is removed at the end of the test.
        TortavikLens.removeDelegate()
    }

    @Test
    fun cropCircledWithTheFingerReplacesThePage() {
        app.captured(400 to 600)
        val confirm = app.submitScreen()
        val activity = confirm.requireActivity()
        confirm.edit()
        // Idling for a second of looper time lets the delayed work of opening the crop screen run
        // before the view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val crop = activity.supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content) as CropFingerImageFragment
        val paint = crop.requireView().findViewById<View>(R.id.paint_crop_view)
        // The finger goes round the upper left quarter of the page
        val (w, h) = paint.width / 2f to paint.height / 2f
        // Down at the origin, moves to (w,0), (w,h) and (0,h), then up back at the origin: a
        // closed square round that quarter.
        listOf(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_MOVE, w, 0f), Triple(MotionEvent.ACTION_MOVE, w, h),
            Triple(MotionEvent.ACTION_MOVE, 0f, h), Triple(MotionEvent.ACTION_UP, 0f, 0f)).forEach { (action, x, y) ->
            paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        crop.requireView().findViewById<View>(R.id.submit_button).performClick()
        idleMain()
        crop.childFragmentManager.fragments.filterIsInstance<RetryDialogFragment>().single().requireView()
            .findViewById<View>(R.id.ok_button).performClick()
        idleMain()

        val page = BitmapFactory.decodeFile(FilesHelper.getFileByName(app, "page0.jpeg").path)
        // The page file is replaced by the quarter: 400/2 = 200 wide, 600/2 = 300 high, and the
        // content returns to the confirm screen.
        assertEquals(200 to 300, page.width to page.height)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content) is ConfirmFragment)
    }

    /** Opens the picker behind the confirm screen's floating button. */
    private fun ConfirmFragment.picker(fab: Int): ContentFragment {
        requireView().findViewById<View>(fab).performClick()
        idleMain()
        // The picker replaces the confirm fragment in the content container, so the same lookup
        // now returns it.
        return requireActivity().supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content) as ContentFragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun ContentFragment.tapRow(position: Int) {
        val rows = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Built and bound by hand so a row exists and has its listener even without a layout pass.
        val holder = adapter.createViewHolder(rows, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        holder.itemView.performClick()
    }

    private fun ContentFragment.filter(text: String) {
        // Setting the filter text and idling lets the picker filter its rows before they are
        // counted.
        requireView().findViewById<TextView>(R.id.filter_input).text = text
        idleMain()
    }

    private fun ContentFragment.rowCount() = requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount

    private fun ContentFragment.save() {
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_save, 0)
        idleMain()
    }

    @Test
    fun upfrontDataPickedOnTheScreensGoesIntoThePackageJson() {
        val api = LensApiServer()
        LensHost.aws // the SDK's log uploads (after the licence refusal) go to the AWS stand-in
        LensHost.androidId(app)
        // This test configures the SDK a second time, with credentials for its own server.
        TortavikLens.configure(app, LensHost.credentials(api.url), TortavikLensSettings())
        LensHost.licensed(app)
        AppPreferences(app).apply {
            // Every collect flag is on, so all five floating buttons are offered.
            collectCategory = true; collectProjectCustomer = true; collectCostCodes = true; collectTag = true
            collectNotes = true; collectExternalId = true
        }
        settings.categoriesList = listOf(Category().apply { id = 1; name = "Travel"; type = "mo_expense" })
        // A project row carries both ids: its own id 12 and customerId 7, which reach the JSON as
        // project_id and contact_id.
        settings.customers = listOf(CustomerProject().apply { id = 12; customerId = 7; name = "Roof job"; isProject = true })
        settings.costCodes = listOf(Job().apply { id = 3; jobFormat = "300 Roofing" })
        settings.coreTags = listOf(Tag().apply { name = "work" })
        app.captured(400 to 600)
        val confirm = app.submitScreen()
        for (fab in listOf(R.id.category_fab, R.id.customer_fab, R.id.cost_code_fab, R.id.tag_fab)) {
            // Each of the four list pickers saves its first and only row.
            confirm.picker(fab).apply { tapRow(0); save() }
        }
        confirm.picker(R.id.notes_fab).requireView().apply {
            // A note with quotes checks that the text survives JSON encoding unchanged.
            findViewById<TextView>(R.id.notes_edit_text).text = "Lunch at \"Joe's\""
            findViewById<TextView>(R.id.external_id_edit_text).text = "INV-42"
            findViewById<View>(R.id.save_button).performClick()
        }
        idleMain()
        confirm.submit()

        // The upload service packs the page with its JSON before the (refused) licence check of the S3 upload
        val upload = app.startedUpload()
        // The service is built from the started intent and its command is run, so it writes the
        // package.
        val service = Robolectric.buildService(UploadDocumentsService::class.java, upload).create().startCommand(0, 1)
        val id = upload.session().sessionId
        // The package is named after the uploaded session's id, in the SDK's files directory.
        val zip = File(FilesHelper.getFilesDir(app, null), "tester_tortavik_pckupl_$id.zip")
        // Both a validate-client request on the server and the zip on disk are awaited, so the
        // package is complete when it is read.
        await("the package") { api.receivedAt("/validate-client/").isNotEmpty() && zip.exists() }
        // The package JSON is the zip entry "server0.json".
        val json = ZipFile(zip).use { JSONObject(it.getInputStream(it.getEntry("server0.json")).reader().readText()) }
        // Service, background work and server are closed before the assertions, so a failed
        // assertion leaves nothing running.
        service.destroy()
        LensHost.awaitBackgroundWork()
        api.close()
        assertEquals("Travel", json.getString("category"))
        assertEquals(7, json.getInt("contact_id"))
        assertEquals(12, json.getInt("project_id"))
        assertEquals(3, json.getInt("cost_code_id"))
        assertEquals("work", json.getJSONArray("tags").getString(0))
        assertEquals("Lunch at \"Joe's\"", json.getString("notes"))
        assertEquals("INV-42", json.getString("external_id"))
    }

    /** Each picker, filtered down to nothing and saved with nothing selected, keeps what was saved before. */
    @Test
    fun savingAPickerWithNothingSelectedKeepsTheSavedValue() {
        // External id and tags are not collected here, so only these four buttons are offered.
        AppPreferences(app).apply { collectCategory = true; collectProjectCustomer = true; collectCostCodes = true; collectNotes = true }
        val travel = Category().apply { id = 1; name = "Travel"; type = "mo_expense" }
        val acme = CustomerProject().apply { id = 7; customerId = 7; name = "Acme" }
        val roofing = Job().apply { id = 3; jobFormat = "300 Roofing" }
        settings.categoriesList = listOf(travel, Category().apply { id = 2; name = "Sales"; type = "mi_income" })
        settings.customers = listOf(acme, CustomerProject().apply { id = 8; customerId = 8; name = "Bolt" })
        settings.costCodes = listOf(Job().apply { id = 1; jobFormat = "100 Framing" })
        // Values saved before the screen opens; the cost code "300 Roofing" is not even among the
        // listed codes.
        settings.category = travel; settings.customer = acme; settings.costCode = roofing; settings.notes = "kept"
        app.captured(400 to 600)
        val confirm = app.submitScreen()

        for (fab in listOf(R.id.category_fab, R.id.customer_fab, R.id.cost_code_fab)) {
            confirm.picker(fab).apply {
                // "zzz" matches no row, so each list is empty and save runs with nothing selected.
                filter("zzz")
                assertEquals(0, rowCount())
                save()
            }
        }
        // The notes picker is saved without typing.
        confirm.picker(R.id.notes_fab).requireView().findViewById<View>(R.id.save_button).performClick()
        idleMain()

        assertEquals(1, settings.category!!.id)
        assertEquals(7, settings.customer!!.id)
        // Id 3 is kept although no listed cost code has it, so saving with nothing selected leaves
        // the earlier value in place.
        assertEquals(3, settings.costCode!!.id)
        assertEquals("kept", settings.notes)
    }
}
