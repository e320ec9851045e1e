/*
 * Drives CaptureActivity's capture fragment through its import paths and camera features: gallery
 * picks, the browse button and bottom sheet, PDFs, auto submit, the session preview, long-receipt
 * stitching and the torch. open builds the screen with the given document types and settings, and
 * keeps its controller in screen for pause and resume. pickFromGallery and browse click a button,
 * answer the activity it started for result, then idle the main looper. Outcomes are read from the
 * next started activity or service, SessionManager's session documents, dialogs, toasts and the
 * fragment's views. Tests that need frames wrap their body in withCamera, which configures CameraX
 * with StandInCamera and shuts it down afterwards.
 */
package com.tortavik.lens.camera

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.tortavik.lens.LensHost
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.await
import com.tortavik.lens.camera.capture.CaptureFragment
import com.tortavik.lens.camera.capture.CaptureFragment.CaptureDocumentType
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.camera.views.SubmitActivity
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.models.ScanSession
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.PdfRendererStandIn
import standin.camera.StandInCamera

/** What leaves the capture screen: imports, browsed files, the session, long receipts, and the stand-in camera's torch */
@RunWith(RobolectricTestRunner::class)
class CaptureFlowsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set by open; it is lateinit, so using it before open throws.
     */
    private lateinit var screen: ActivityController<CaptureActivity>

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Keeps the controller for later pause and resume, and returns the capture fragment.
     */
    private fun open(vararg types: DocumentType, setup: TortavikLensSettings.() -> Unit = {}) =
        openCaptureScreen(*types, setup = setup).also { screen = it }.captureFragment

    /** The stand-in camera filming [image] until [test] ends */
    private fun withCamera(image: BufferedImage, front: Boolean = false, test: () -> Unit) {
        val photo = File(app.cacheDir, "scene.png").also { ImageIO.write(image, "png", it) }
        // configureInstance must come before the screen asks for the camera provider, so
        // withCamera wraps the open call.
        ProcessCameraProvider.configureInstance(StandInCamera.config(photo, front))
        try {
            test()
        } finally {
            // Shutting the provider down and waiting until it is done lets the next test configure
            // CameraX again.
            val shutdown = ProcessCameraProvider.getInstance(app).get().shutdownAsync()
            await("CameraX to shut down") { shutdown.isDone }
        }
    }

    /**
     * True once the viewfinder's preview stream state is STREAMING.
     */
    private fun streaming(fragment: CaptureFragment) =
        fragment.binding.viewFinder.previewStreamState.value == PreviewView.StreamState.STREAMING

    /**
     * Writes a 64 by 96 white JPEG at quality 90 and returns a file URI; the cache folder is the
     * default.
     */
    private fun photo(name: String, folder: File = app.cacheDir): Uri = Uri.fromFile(File(folder, name).apply {
        outputStream().use {
            Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    })

    /** Taps the gallery button and answers the photo picker with [picked] (none: the user backed out) */
    private fun pickFromGallery(fragment: CaptureFragment, vararg picked: Uri) {
        fragment.binding.btnGallery.performClick()
        val activity = shadowOf(fragment.requireActivity())
        // The first URI seeds the ClipData and the rest are added as items. With no URIs, the
        // result is null with RESULT_CANCELED.
        val result = if (picked.isEmpty()) null else Intent().apply {
            clipData = ClipData.newRawUri("", picked.first()).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // Answers the intent the click started for result, so the click has to come first.
        activity.receiveResult(activity.nextStartedActivityForResult.intent,
            if (picked.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        // Idling runs the work the result handling posted before anything is asserted.
        idle()
    }

    /** A PDF of [pages] A6 pages in the app's files, as a document provider hands it */
    private fun pdf(name: String, pages: Int, password: String? = null): Uri {
        ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a phone, a PDF decodes to no image
        val file = File(app.filesDir, name)
        PDDocument().use { document ->
            repeat(pages) { document.addPage(PDPage(PDRectangle.A6)) }
            // The given password becomes the user password, with a 128-bit key, so opening the
            // file requires it.
            password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
            document.save(file)
        }
        // The URI comes from FileProvider, which is why the file is written to filesDir.
        return LensHost.provided(app, file)
    }

    /** Taps the browse button and picks [file] */
    private fun browse(fragment: CaptureFragment, file: Uri) {
        // The button must be shown; tests that browse set showBrowserButton.
        assertTrue(fragment.binding.btnBrowse.isShown)
        fragment.binding.btnBrowse.performClick()
        val activity = shadowOf(fragment.requireActivity())
        val chooser = activity.nextStartedActivityForResult.intent
        // The click starts a chooser whose wrapped intent must ask for PDFs.
        assertEquals("application/pdf", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        activity.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        idle()
    }

    /**
     * Reads the message text of the latest dialog, which must be an AlertDialog.
     */
    private fun alertMessage() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    /**
     * Takes the next started activity off the list, so each call consumes one. Inside await it
     * polls until a SubmitActivity start turns up.
     */
    private fun submitScreenOpened(fragment: CaptureFragment) =
        shadowOf(fragment.requireActivity()).nextStartedActivity?.component?.className == SubmitActivity::class.java.name

    @Test
    fun withAutoSubmitTheImportIsSavedWithoutTheSubmitScreen() {
        val fragment = open(DocumentType.RECEIPT) { autoSubmitDocumentOnCapture = true }
        pickFromGallery(fragment, photo("receipt.jpg"))
        // Waits for the activity to finish, then expects no submit screen and an upload service
        // start instead.
        await("the upload") { fragment.requireActivity().isFinishing }
        assertFalse(submitScreenOpened(fragment))
        val upload = shadowOf(app).nextStartedService
        // The ScanSession in the service intent holds one file for the one picked photo.
        assertEquals(1, upload.getParcelableExtra("upload_documents_key", ScanSession::class.java)!!.files.size)
    }

    @Test
    fun sheetBrowseRowImportsThePickedImage() {
        val fragment = open(DocumentType.RECEIPT)
        fragment.binding.btnMore.performClick()
        idle()
        val sheet = fragment.requireActivity().supportFragmentManager.findFragmentByTag("BottomSheetFragment")!!
        // Clicks the sheet's row by its view id; the started picker is then answered with a
        // content URI.
        sheet.requireView().findViewById<View>(R.id.e).performClick()
        val activity = shadowOf(fragment.requireActivity())
        // The photo is written to filesDir so that FileProvider can serve it as a content URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(LensHost.provided(app, File(photo("photo.jpg", app.filesDir).path!!))))
        await("the submit screen") { submitScreenOpened(fragment) }
        assertEquals(1, SessionManager.getSessionDocuments()!!.first().files.size)
        // An import through the sheet records "browser" as its source.
        assertEquals("browser", fragment.preferences.scanInternalSource)
    }

    @Test
    fun morePhotosThanAPackageHoldsGetTheAlertAndNothingIsImported() {
        // Three photos are picked against a packageMaxScans of 2.
        val fragment = open(DocumentType.RECEIPT) { galleryMultipleSelectionIsOn = true; packageMaxScans = 2 }
        pickFromGallery(fragment, photo("a.jpg"), photo("b.jpg"), photo("c.jpg"))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        // The alert's message names the limit, 2.
        assertEquals(app.getString(R.string.tortavik_lens_package_max_message, "2"),
            alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // The session exists but holds no files, so none of the three photos was imported.
        assertEquals(0, SessionManager.getSessionDocuments()!!.first().files.size)
        assertFalse(submitScreenOpened(fragment))
    }

    @Test
    fun aCancelledPickerLeavesTheScreenAsItWas() {
        val fragment = open(DocumentType.RECEIPT)
        pickFromGallery(fragment)
        // Backing out leaves no toast and an enabled gallery button.
        assertNull(ShadowToast.getLatestToast())
        assertTrue(fragment.binding.btnGallery.isEnabled)
        assertFalse(submitScreenOpened(fragment))
    }

    @Test
    fun sessionThumbnailAndCounterShowThePagesAndReopenTheSubmitScreen() {
        val fragment = open(DocumentType.RECEIPT) { showStitchCounterNumber = true }
        // The preview stays hidden while the session is empty.
        assertFalse(fragment.binding.lytSessionPreview.isShown)
        pickFromGallery(fragment, photo("receipt.jpg"))
        // This consumes the first submit-screen start, so the check after the preview click needs
        // a new one.
        await("the submit screen") { submitScreenOpened(fragment) }
        screen.pause().resume()   // back from the submit screen without submitting
        // One imported page, so the counter reads "1".
        assertEquals("1", fragment.binding.txtCounter.text.toString())
        assertTrue(fragment.binding.lytSessionPreview.isShown)
        // The thumbnail appears some time after resume, hence the wait rather than a direct check.
        await("the first page's thumbnail") { fragment.binding.imgSessionPreview.drawable != null }
        fragment.binding.lytSessionPreview.performClick()
        assertTrue(submitScreenOpened(fragment))
    }

    @Test
    fun withoutDocumentTypesTheScreenImportsReceipts() {
        val fragment = open { documentTypes = null }
        // documentTypes null leaves the type list with no items.
        assertEquals(0, fragment.binding.documentTypesRecyclerView.adapter!!.itemCount)
        pickFromGallery(fragment, photo("receipt.jpg"))
        await("the submit screen") { submitScreenOpened(fragment) }
        // The import still gets the "receipt" type.
        assertEquals("receipt", SessionManager.getSessionDocuments()!!.first().documentType)
    }

    @Test
    @Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class])
    fun browsedPdfIsUploadedAsAPdfPackage() {
        // pdfPreviewIsOn is not set, and the PDF is expected to go to upload as a whole file.
        val fragment = open(DocumentType.RECEIPT) { showBrowserButton = true }
        val pdf = pdf("statement.pdf", 2)
        browse(fragment, pdf)
        assertTrue(fragment.requireActivity().isFinishing)
        val upload = shadowOf(app).nextStartedService
        assertTrue(upload.getBooleanExtra("is_pdf_key", false))
        // The session holds exactly one file. It is a copy whose name starts with the picked
        // file's name and whose bytes match what the provider serves.
        val copy = File(SessionManager.getSessionDocuments()!!.first().files.single())
        assertTrue(copy.name.startsWith("statement"))
        assertTrue(copy.readBytes().contentEquals(app.contentResolver.openInputStream(pdf)!!.readBytes()))
    }

    @Test
    @Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class])
    fun browsedPdfPagesGoThroughTheProcessorToTheSubmitScreen() {
        // With pdfPreviewIsOn, the two pages are expected to become two session files.
        val fragment = open(DocumentType.RECEIPT) { showBrowserButton = true; pdfPreviewIsOn = true }
        browse(fragment, pdf("two-pages.pdf", 2))
        await("the submit screen") { submitScreenOpened(fragment) }
        assertEquals(2, SessionManager.getSessionDocuments()!!.first().files.size)
        assertEquals("browser", fragment.preferences.scanInternalSource)
    }

    @Test
    @Config(shadows = [PdfRendererStandIn::class, PdfRendererStandIn.PageStandIn::class])
    fun browsedFilesTheCodeRefusesGetTheirAlerts() {
        val fragment = open(DocumentType.RECEIPT) { showBrowserButton = true; pdfPreviewIsOn = true }
        val errors = mutableListOf<JSONObject>()
        // Records the delegate's error callbacks, so the one the encrypted PDF sends can be
        // checked.
        TortavikLens.setDelegate(object : TortavikLensDelegate {
            override fun tortavikLensUpdate(json: JSONObject) {}
            override fun tortavikLensSuccess(json: JSONObject) {}
            override fun tortavikLensError(json: JSONObject) { errors += json }
            override fun tortavikLensClose(json: JSONObject) {}
        })
        browse(fragment, pdf("locked.pdf", 1, password = "secret"))
        assertEquals(app.getString(R.string.tortavik_lens_pdf_encrypted_message), alertMessage())
        // single requires exactly one error, carrying "invalid_pdf_file".
        assertEquals("invalid_pdf_file", errors.single().getString("error"))

        // A limit of 0 MB makes even a one-page file too large, and the message shows the name and
        // the 0.
        TortavikLensHelper.settings.pdfMaxSizeInMB = 0
        browse(fragment, pdf("big.pdf", 1))
        assertEquals(app.getString(R.string.tortavik_lens_file_max_size_message, "big.pdf", "0"), alertMessage())

        // More pages than a package holds: the renderer's refusal shows as a load error
        TortavikLensHelper.settings.pdfMaxSizeInMB = 10
        TortavikLensHelper.settings.packageMaxScans = 1
        browse(fragment, pdf("long.pdf", 2))
        assertEquals("No valid image or PDF data found", ShadowToast.getTextOfLatestToast())
        // After the toast, neither the submit screen nor the upload path started.
        assertFalse(submitScreenOpened(fragment))
        assertFalse(fragment.requireActivity().isFinishing)
    }

    @Test
    fun longReceiptIsStitchedBetweenTwoTapsAndGoesToTheSubmitScreen() {
        val receipt = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        // Rows 60 to 239 are light grey, 180 of the 300 rows, between dark bands at the top and
        // bottom.
        for (y in 0 until 300) for (x in 0 until 400) receipt.setRGB(x, y, if (y in 60..239) 0xF0F0F0 else 0x303030)
        withCamera(receipt) {
            val fragment = open(DocumentType.LONG_RECEIPT)
            // Waits for streaming and for the fragment to select LONG_RECEIPT before the first
            // tap.
            await("the preview to stream") { streaming(fragment) && fragment.documentTypeSelected == CaptureDocumentType.LONG_RECEIPT }
            fragment.binding.btnCapture.performClick()
            // The first tap starts stitching and hides the type list.
            assertEquals(true, fragment.isStitching)
            assertEquals(View.INVISIBLE, fragment.binding.documentTypesRecyclerView.visibility)
            // Stitching runs for about 1.5 seconds of wall time while await keeps the main looper
            // running.
            val end = System.currentTimeMillis() + 1500
            await("frames to be stitched") { System.currentTimeMillis() > end }
            fragment.binding.btnCapture.performClick()
            // The second tap ends stitching and shows the type list again.
            assertEquals(false, fragment.isStitching)
            assertTrue(fragment.binding.documentTypesRecyclerView.isShown)
            await("the submit screen") { submitScreenOpened(fragment) }
            assertEquals("long_receipt", SessionManager.getSessionDocuments()!!.first().documentType)
            // At least one frame was stitched between the taps.
            assertTrue(fragment.preferences.stitchedFramesCount >= 1)
        }
    }

    @Test
    fun autoLightTurnsTheTorchOnInTheDark() {
        // A new TYPE_INT_RGB image is black in every pixel, so the camera films a dark scene.
        withCamera(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)) {
            open(DocumentType.RECEIPT) { autoLightDetectionIsOn = true }
            // With front left false, single expects exactly one available camera.
            val back = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single()
            await("the torch") { back.torchState.value == TorchState.ON }
        }
    }

    @Test
    fun torchButtonStaysHiddenOnACameraWithoutFlash() {
        withCamera(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), front = true) {
            val fragment = open(DocumentType.RECEIPT) { switchCameraIsOn = true; autoLightDetectionIsOn = false }
            await("the back camera to stream") { streaming(fragment) }
            // The back camera's torch button shows.
            assertTrue(fragment.binding.torchButton.isShown)
            fragment.binding.btnSwitchCamera.performClick()
            // Waits until the switched camera reports no flash unit and streams again.
            await("the front camera to stream") { !fragment.cameraManager.hasFlashUnit && streaming(fragment) }
            await("the button to go") { fragment.binding.torchButton.visibility == View.GONE }
            // A pause and resume must not bring the button back.
            screen.pause().resume()
            assertEquals(View.GONE, fragment.binding.torchButton.visibility)
        }
    }
}
