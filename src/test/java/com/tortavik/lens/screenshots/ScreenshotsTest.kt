/*
 * Drives the screenshot flow on Robolectric: SelectedScreenShotsActivity opens a picker when it
 * starts, the test answers with picked image URIs, then taps, crops and stitches through the
 * toolbar menu. The stitch starts UploadDocumentsService with a ScanSession whose single page is
 * measured, and the service is then run to pack it into a zip. Each UI step is followed by settle,
 * since layout and drawing wait on the paused main looper.
 */
package com.tortavik.lens.screenshots

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.canhub.cropper.CropImageView
import com.tortavik.lens.LensHost
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.await
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.service.UploadDocumentsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LensApiServer
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ScreenshotsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api = LensApiServer()

    @Before
    fun setUp() {
        // The SDK is configured and licensed here, before any activity is built, so each screen
        // starts against the API server made for this test.
        LensHost.androidId(app)
        LensHost.aws // the SDK's log uploads (after an error) go to the AWS stand-in
        TortavikLens.configure(app, LensHost.credentials(api.url), LensHost.receiptSettings())
        LensHost.licensed(app)
    }

    @After
    fun close() {
        // Background work is awaited first because it may still send requests to the API server
        // that the next line closes.
        LensHost.awaitBackgroundWork()
        api.close()
    }

    /** Lets the screen lay out and draw what it was given. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** A screenshot in the phone's pictures, [height] px tall. */
    private fun screenshot(name: String, height: Int): Uri {
        // Written to the cache directory and handed over as a file URI, the way a picker result
        // points at an image.
        val file = File(app.cacheDir, name)
        file.outputStream().use {
            // A 1080 px wide all-white PNG; only its size matters to the checks.
            Bitmap.createBitmap(1080, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.fromFile(file)
    }

    private fun Activity.menu(item: Int) {
        // Triggers the menu action directly, as a tap on the toolbar item would, then lets the
        // result draw.
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        settle()
    }

    @Test
    fun pickedScreenshotsAreCroppedStitchedAndUploadedAsOnePackage() {
        // The host app starts the screen; it opens the picker
        val intent = Intent(app, SelectedScreenShotsActivity::class.java)
        // setup runs the activity through create, start and resume, which is when it starts the
        // picker for a result.
        val activity = Robolectric.buildActivity(SelectedScreenShotsActivity::class.java, intent).setup().get()
        settle()
        val screen = shadowOf(activity)
        // Two URIs in one ClipData, the form a multiple-choice picker returns.
        val picked = ClipData.newRawUri(null, screenshot("chat1.png", 2400)).apply { addItem(ClipData.Item(screenshot("chat2.png", 2400))) }
        // Answers the exact request the activity started, so the activity's result handler
        // receives the clip data.
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        settle()

        // Stacked, each the container's width
        val container = activity.findViewById<LinearLayout>(R.id.crop_container)
        // One CropImageView per picked image, stacked in picking order.
        assertEquals(2, container.childCount)
        val first = container.getChildAt(0) as CropImageView
        // Taken before cropping so the later checks can compare against the uncropped height.
        val fullHeight = first.layoutParams.height
        // Each image is laid out at the container's width, whatever the image's own 1080 px width.
        assertEquals(container.width, first.layoutParams.width)

        // The user taps the first, drags its bottom edge up to the middle and confirms
        first.performClick()
        settle()
        assertTrue(first.isShowCropOverlay)
        // wholeImageRect is the image's rectangle at its displayed scale, so halving its height
        // crops to the top half.
        val scaled = first.wholeImageRect!!
        first.cropRect = Rect(0, 0, scaled.width(), scaled.height() / 2)
        activity.menu(R.id.menu_confirm_crop)
        // Confirming sets the view's height to the cropped image; the custom assertEquals below
        // allows 1 px of rounding.
        assertEquals(fullHeight / 2, first.layoutParams.height, 1)
        activity.menu(R.id.menu_stitch_screenshots)

        // Stitching starts the service off the main thread, hence the wait before reading the
        // started service.
        await("the upload") { shadowOf(app).peekNextStartedService() != null }
        val upload = shadowOf(app).nextStartedService
        assertEquals(UploadDocumentsService::class.java.name, upload.component!!.className)
        // The session travels to the service as a parcelable extra; it must hold exactly one
        // stitched page.
        val session = upload.getParcelableExtra(UploadDocumentsService.UPLOAD_DOCUMENTS, ScanSession::class.java)!!
        val page = session.files.single()
        // inJustDecodeBounds reads only the size, without decoding pixels.
        val stitched = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(FilesHelper.getFileByName(app, page).path, stitched)
        assertEquals(container.width, stitched.outWidth)
        // The stitched height is the displayed heights added: if fullHeight were 2000, the cropped
        // 1000 plus 2000 gives 3000.
        assertEquals(first.layoutParams.height + fullHeight, stitched.outHeight)
        // The screen closes itself with RESULT_OK once the upload is handed off.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, screen.resultCode)

        // The upload service packs it as one package (the licence check that follows refuses here)
        val service = Robolectric.buildService(UploadDocumentsService::class.java, upload).create().startCommand(0, 1)
        // The zip's name carries the session id of the stitched page.
        val zip = File(FilesHelper.getFilesDir(app, null), "tester_tortavik_pckupl_${session.sessionId}.zip")
        await("the package") { zip.exists() && api.receivedAt("/validate-client/").isNotEmpty() }
        // One page gives one pair of entries: the page's server JSON followed by its image.
        assertEquals(listOf("server0.json", "image0.jpg"), ZipFile(zip).use { file -> file.entries().toList().map { it.name } })
        // Destroyed here so the service does not keep working into the next test.
        service.destroy()
    }

    @Test
    fun aPickedImageThatCannotBeReadLeavesTheScreenshotAfterItCroppable() {
        // Same start as above: building the activity opens the picker, and the test answers it
        // below.
        val activity = Robolectric.buildActivity(SelectedScreenShotsActivity::class.java, Intent(app, SelectedScreenShotsActivity::class.java)).setup().get()
        settle()
        val screen = shadowOf(activity)
        // This file is never written, so the first picked URI cannot be read.
        val gone = Uri.fromFile(File(app.cacheDir, "deleted.png"))
        val picked = ClipData.newRawUri(null, gone).apply { addItem(ClipData.Item(screenshot("chat.png", 2400))) }
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        settle()

        val container = activity.findViewById<LinearLayout>(R.id.crop_container)
        val shot = container.getChildAt(0) as CropImageView
        // The unreadable image adds no view; the readable one is the only child, at index 0.
        assertEquals(1, container.childCount)
        shot.performClick()
        settle()
        // Tapping still opens crop mode, so the skipped image did not shift the screenshots' click
        // handling.
        assertTrue(shot.isShowCropOverlay)
    }

    /**
     * Shadows JUnit's assertEquals for Int triples: passes when the two values differ by at most
     * delta, e.g. 1200 and 1201 with delta 1.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) =
        assertTrue("expected $expected, was $actual", kotlin.math.abs(expected - actual) <= delta)
}
