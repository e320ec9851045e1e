/*
 * Robolectric tests that drive the gallery and document-browser screens from the SDK's start call
 * to the upload service's start intent. Each test configures the SDK against a local API server
 * and starts a screen through TortavikLens. It builds the activity from the recorded start intent
 * and feeds it a picker result. For images it waits for the confirm fragment and submits, then
 * reads the ScanSession out of the started service intent. The SDK configuration, SessionManager's
 * session and Robolectric's queues of started activities and services are shared state. Each
 * `next...` read consumes one entry, so a helper that takes an intent must not be followed by a
 * second read of the same start.
 */
package com.tortavik.lens.camera.views

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.await
import com.tortavik.lens.customviews.contentFragment.BaseContentActivity
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.service.UploadDocumentsService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import standin.LensApiServer
import standin.PdfRendererStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryBrowserTest {
    /**
     * Application context behind every helper; photos go to its cache dir, PDFs to its files dir,
     * and shadows of it record started activities and services.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, closed in
     * close().
     */
    private val api = LensApiServer()

    @Before
    fun setUp() {
        // Default settings; a test that needs other flags calls configure again, which configures
        // the SDK anew with those flags applied.
        configure {}
    }

    @After
    fun close() {
        // Background work is awaited before the server is closed, so work the test left running
        // finishes while the server it may call still answers.
        LensHost.awaitBackgroundWork()
        api.close()
    }

    private fun configure(settings: TortavikLensSettings.() -> Unit) {
        LensHost.androidId(app)
        LensHost.aws // the SDK's log uploads (after an error) go to the AWS stand-in
        // The lambda is applied on top of LensHost.receiptSettings(), so a test names only the
        // flags it changes, for example `configure { packageMaxScans = 2 }`.
        TortavikLens.configure(app, LensHost.credentials(api.url), LensHost.receiptSettings().apply(settings))
        LensHost.licensed(app)
    }

    /**
     * A photo on the phone as the photo picker hands it over, a content URI read as a stream (Robolectric's
     * ImageDecoder decodes streams, not file descriptors).
     */
    private fun photo(name: String, color: Int, width: Int = 300, height: Int = 450): Uri {
        val file = File(app.cacheDir, name)
        file.outputStream().use {
            // A solid one-colour bitmap of the given size, 300x450 unless overridden, written as
            // JPEG at quality 90.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The supplier is called on each open, so every read of the URI gets a fresh stream from
        // the start of the file.
        return Uri.parse("content://photo.picker/$name").also { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
    }

    /** A one-page PDF on the phone, with a password when given */
    private fun pdf(name: String, password: String? = null) = File(app.filesDir, name).also { file ->
        PDDocument().use { document ->
            document.addPage(PDPage(PDRectangle.A6))
            // The given string becomes the user password, and protect() runs before save(), so the
            // file on disk is encrypted; with no password the PDF is saved open.
            password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            document.save(file)
        }
    }

    /** The screen the SDK started (showGallery, showDocumentBrowser), opened as Android does. */
    private fun <T : Activity> opened(type: Class<T>): T {
        // nextStartedActivity removes the oldest recorded start, and checking its class name first
        // makes a wrong screen fail here with a clear message instead of at the cast.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // setup() runs create, start, resume and makes the activity visible; idleMain then runs
        // work it posted, such as launching the picker.
        return Robolectric.buildActivity(type, intent).setup().get().also { idleMain() }
    }

    /** The user's choice in the picker the screen opened: the picked items, or a cancel. */
    private fun Activity.pick(vararg uris: Uri) {
        val screen = shadowOf(this)
        val data = Intent().apply {
            // The first URI seeds the clip and the rest are appended, so three URIs give a clip of
            // three items in pick order.
            if (uris.isNotEmpty()) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            // `data` is set only for exactly one URI (singleOrNull), the way a single-selection
            // picker answers; for two or more it stays null and only the clip carries them.
            data = uris.singleOrNull()
        }
        // No URIs means RESULT_CANCELED with an empty intent; the result goes to the picker
        // request the screen made, which is also consumed here.
        screen.receiveResult(screen.nextStartedActivityForResult.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        idleMain()
    }

    private fun BaseContentActivity.content() = supportFragmentManager.findFragmentById(R.id.tortavik_lens_lyt_content)

    /** The confirm screen once the processor has made pages of the picked images; [pages] listed. */
    private fun BaseContentActivity.confirm(pages: Int): ConfirmFragment {
        // await retries until the fragment is shown and has a view, since the confirm screen
        // appears only after the picked images have been turned into pages.
        await("the confirm screen") { content() is ConfirmFragment && (content() as ConfirmFragment).view != null }
        val confirm = content() as ConfirmFragment
        // The page list's adapter count is the number of pages the processor produced, one per
        // picked image in these tests.
        assertEquals(pages, confirm.requireView().findViewById<RecyclerView>(R.id.pages_list).adapter!!.itemCount)
        return confirm
    }

    private fun ConfirmFragment.submit() {
        requireView().findViewById<View>(R.id.submit_button).performClick()
        idleMain()
    }

    private fun BaseContentActivity.answerMultipleDocuments(button: Int) {
        // "document_detected" is the question shown after submitting more than one page, asking
        // whether the pages make one document.
        supportFragmentManager.findFragmentByTag("document_detected")!!.requireView().findViewById<View>(button).performClick()
        idleMain()
    }

    /**
     * The default reads the next started service; tests that already took the intent pass it in,
     * because a second startedUpload() would look for another start.
     */
    private fun uploadedSession(intent: Intent = app.startedUpload()) =
        intent.getParcelableExtra(UploadDocumentsService.UPLOAD_DOCUMENTS, ScanSession::class.java)!!

    /**
     * True only if every file name in the session resolves to a file that exists in the SDK's
     * storage.
     */
    private fun pagesExist(session: ScanSession) = session.files.all { FilesHelper.getFileByName(app, it).exists() }

    /** The user picks one photo, confirms its page and submits: the screen closes, the upload service is started. */
    private fun BaseContentActivity.submitPickedPhoto(): Intent {
        pick(photo("receipt.jpg", Color.WHITE))
        confirm(pages = 1).submit()
        // Submitting a single page closes the gallery screen at once, with no one-document
        // question.
        assertTrue(isFinishing)
        return app.startedUpload()
    }

    private fun openGallery(): GalleryActivity {
        TortavikLens.showGallery()
        return opened(GalleryActivity::class.java)
    }

    @Test
    fun pickedPhotoBecomesAPageThatIsConfirmedAndUploaded() {
        val upload = openGallery().submitPickedPhoto()
        // -1 as the default proves the extra was set; a single photo starts the single-package
        // upload type.
        assertEquals(UploadDocumentsService.UPLOAD_TYPE, upload.getIntExtra(UploadDocumentsService.START_TYPE_K, -1))
        val session = uploadedSession(upload)
        assertEquals(1, session.files.size)
        assertTrue(pagesExist(session))
    }

    @Test
    fun tooSmallAPhotoIsQuestionedOnTheConfirmScreen() {
        val gallery = openGallery()
        // 120x160 is smaller than the helper's 300x450 default, and that size difference is what
        // brings up the "image_size" sheet.
        gallery.pick(photo("thumbnail.jpg", Color.WHITE, width = 120, height = 160))
        val confirm = gallery.confirm(pages = 1)
        assertTrue(confirm.childFragmentManager.findFragmentByTag("image_size")!!.isAdded)
    }

    /**
     * The confirm screen's rules for gallery imports hold for the gallery screen's photos too: with the document
     * detector off for gallery imports, a picked photo found blurred is not questioned.
     */
    @Test
    fun galleryRulesApplyToThePhotosOfTheGalleryScreen() {
        // Calling configure again replaces the setup from setUp with auto-crop on and the document
        // detector off for gallery imports.
        configure { autoCropGalleryIsOn = true; galleryDocumentDetectorIsOn = false }
        val gallery = openGallery()
        gallery.pick(photo("blank.jpg", Color.WHITE))
        val confirm = gallery.confirm(pages = 1)
        idleMain()
        // The blank white photo is flagged as blurred in the fragment's arguments, yet no
        // "blur_detected" sheet is added.
        assertTrue(confirm.requireArguments().getBoolean("blur_detected"))
        assertNull(confirm.childFragmentManager.findFragmentByTag("blur_detected"))
    }

    @Test
    fun twoPickedPhotosAreAskedAboutAndUploadedAsOneDocument() {
        configure { galleryMultipleSelectionIsOn = true }
        val gallery = openGallery()
        gallery.pick(photo("page1.jpg", Color.WHITE), photo("page2.jpg", Color.LTGRAY))
        gallery.confirm(pages = 2).submit()
        // Answering yes keeps both pages in one session, so one upload carries 2 files.
        gallery.answerMultipleDocuments(R.id.yes_button)

        val session = uploadedSession()
        assertEquals(2, session.files.size)
        assertTrue(pagesExist(session))
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun withoutStitchingOnlyTheFirstPickedPhotoGoesWithItsMeta() {
        // With stitching, stitching of other sources and multi-page capture all off, two pages are
        // listed but submitting keeps only the first.
        configure { galleryMultipleSelectionIsOn = true; stitchIsOn = false; stitchOtherIsOn = false; multiplePagesCaptureIsOn = false }
        val gallery = openGallery()
        gallery.pick(photo("page1.jpg", Color.WHITE), photo("page2.jpg", Color.LTGRAY))
        gallery.confirm(pages = 2).submit()
        val session = uploadedSession()
        assertEquals(1, session.files.size)
        // One file and one meta entry: the second page's meta is dropped together with its file.
        assertEquals(1, session.meta.size)
    }

    @Test
    fun singleScanPackagesSplitsThePickedPhotosWithoutAsking() {
        // singleScanPackages splits without the question: two pages become two sessions of one
        // file each, sent as UPLOAD_MULTIPLE_TYPE.
        configure { galleryMultipleSelectionIsOn = true; singleScanPackages = true }
        val gallery = openGallery()
        gallery.pick(photo("page1.jpg", Color.WHITE), photo("page2.jpg", Color.LTGRAY))
        gallery.confirm(pages = 2).submit()

        assertNull(gallery.supportFragmentManager.findFragmentByTag("document_detected"))
        val upload = app.startedUpload()
        assertEquals(UploadDocumentsService.UPLOAD_MULTIPLE_TYPE, upload.getIntExtra(UploadDocumentsService.START_TYPE_K, -1))
        val sessions = upload.getParcelableArrayListExtra(UploadDocumentsService.UPLOAD_DOCUMENTS, ScanSession::class.java)!!
        assertEquals(listOf(1, 1), sessions.map { it.files.size })
        // Two distinct session ids show the split made new sessions rather than two copies of one.
        assertEquals(2, sessions.map { it.sessionId }.toSet().size)
    }

    @Test
    fun inAttachModeThePickedPhotoIsAttachedToTheDocument() {
        // attachDocument opens the camera; its "add page" re-opens the gallery when the last source was the gallery
        TortavikLens.attachDocument("7")
        // The camera start that attachDocument recorded is consumed here; the gallery is then
        // built from a hand-made intent instead of through opened().
        shadowOf(app).nextStartedActivity
        val intent = Intent(app, GalleryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val upload = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get().also { idleMain() }.submitPickedPhoto()
        assertEquals(UploadDocumentsService.ATTACH_TYPE, upload.getIntExtra(UploadDocumentsService.START_TYPE_K, -1))
        // The document id given to attachDocument reaches the service unchanged as the receipt id
        // extra.
        assertEquals("7", upload.getStringExtra(UploadDocumentsService.AWS_KEY_RECEIPT_ID))
        assertEquals(1, upload.getStringArrayListExtra(UploadDocumentsService.UPLOAD_FILES_K)!!.size)
    }

    @Test
    fun cancellingThePickerLeavesWithoutUploading() {
        val gallery = openGallery()
        // A cancelled picker closes the screen, starts no service and leaves the session in place
        // with no files.
        gallery.pick()
        assertTrue(gallery.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(SessionManager.getSessionDocuments()!!.first().files.isEmpty())
    }

    @Test
    fun morePhotosThanAPackageHoldsAreRefused() {
        // Three picked photos against a package limit of 2 bring up an alert instead of the
        // confirm screen; its positive button closes the screen.
        configure { galleryMultipleSelectionIsOn = true; packageMaxScans = 2 }
        val gallery = openGallery()
        gallery.pick(photo("page1.jpg", Color.WHITE), photo("page2.jpg", Color.LTGRAY), photo("page3.jpg", Color.GRAY))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertTrue(gallery.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun savingWithAnEmptySessionListUploadsNothing() {
        val gallery = openGallery()
        // The session list is emptied after the screen has opened, and onSaveDocument is called
        // directly, so saving finds no session to upload.
        SessionManager.setSessionDocuments(arrayListOf())
        gallery.onSaveDocument()
        assertNull(shadowOf(app).nextStartedService)

        // The document browser gets the same check; here the screen is also expected to finish.
        val browser = Robolectric.buildActivity(DocumentBrowserActivity::class.java, Intent(app, DocumentBrowserActivity::class.java)).setup().get()
        SessionManager.setSessionDocuments(arrayListOf())
        browser.onSaveDocument()
        assertTrue(browser.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun openBrowser(): DocumentBrowserActivity {
        TortavikLens.showDocumentBrowser()
        return opened(DocumentBrowserActivity::class.java)
    }

    @Test
    @Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class])
    fun browsedPdfIsUploadedAsAPdfPackage() {
        val pdf = pdf("statement.pdf")
        val browser = openBrowser()
        browser.pick(LensHost.provided(app, pdf))

        val upload = app.startedUpload()
        assertTrue(upload.getBooleanExtra(UploadDocumentsService.IS_PDF_K, false))
        // The uploaded session has a single file whose bytes equal the picked PDF, so the PDF is
        // uploaded unchanged rather than as rendered pages.
        assertArrayEquals(pdf.readBytes(), File(uploadedSession(upload).files.single()).readBytes())
        assertTrue(browser.isFinishing)
    }

    @Test
    fun browsedImageIsConfirmedAndUploadedAsImages() {
        val upload = openBrowser().submitPickedPhoto()
        // The default of true means false can come only from an extra that was set to false, so
        // images from the browser are marked as not a PDF.
        assertEquals(false, upload.getBooleanExtra(UploadDocumentsService.IS_PDF_K, true))
        assertTrue(pagesExist(uploadedSession(upload)))
    }

    @Test
    @Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class])
    fun browsedPdfWithAPasswordIsLeftWithoutUploading() {
        val pdf = pdf("locked.pdf", password = "secret")
        val browser = openBrowser()
        // A password-protected PDF closes the browser and starts no upload.
        browser.pick(LensHost.provided(app, pdf))
        assertTrue(browser.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }
}
