/*
 * Robolectric tests that open the capture screen through openCaptureScreen and check it with no
 * camera present: the screen keeps running, shows its controls and type picker, records a
 * credit-card choice, asks before closing when a page is pending, and sends a gallery image on to
 * SubmitActivity. Each test opens a fresh screen and reads the results back through the fragment's
 * preferences, TortavikLensHelper.settings and SessionManager.
 */
package com.tortavik.lens.camera

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tortavik.lens.await
import com.tortavik.lens.camera.capture.CaptureFragment.CaptureDocumentType
import com.tortavik.lens.camera.views.SubmitActivity
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CaptureScreenJobsTest {
    /**
     * Only used to get a cache directory for the gallery image.
     */
    private val app: Application = RuntimeEnvironment.getApplication()


    @Test
    fun showCameraOpensTheCaptureScreenWhichOutlivesTheMissingCamera() {
        // Three types are passed, so the picker must hold exactly three rows, in this order.
        val fragment = openCaptureScreen(DocumentType.RECEIPT, DocumentType.CREDIT_CARD, DocumentType.CHECK).captureFragment
        // No camera here: the back camera fails, the front one is tried and fails, the screen stays
        await("both cameras to fail") { ShadowLog.getLogsForTag("CameraManager").size >= 2 }
        assertFalse(fragment.requireActivity().isFinishing)
        with(fragment.binding) {
            listOf(btnCapture, btnClose, btnMore, documentTypesRecyclerView, btnGallery).forEach { assertTrue(it.isShown) }
            // The row count follows the number of types handed to openCaptureScreen.
            assertEquals(3, documentTypesRecyclerView.adapter!!.itemCount)
            (0 until 3).forEach { assertEquals("a label light over the black preview", Color.WHITE,
                (documentTypesRecyclerView.findViewHolderForAdapterPosition(it)!!.itemView as TextView).currentTextColor) }
        }
        // The labels keep the order in which the types were configured.
        assertEquals(listOf("Receipt", "Credit card", "Check"), fragment.documentTypesList)
        // No default type is set, so the selection starts on the first type given.
        assertEquals(CaptureDocumentType.RECEIPT, fragment.documentTypeSelected)
    }

    @Test
    fun pickingCreditCardForcesAutoCaptureAndIsRemembered() {
        val fragment = openCaptureScreen(DocumentType.RECEIPT, DocumentType.CREDIT_CARD).captureFragment
        val picker = fragment.binding.documentTypesRecyclerView
        await("the picker's rows") { picker.findViewHolderForAdapterPosition(1) != null }
        // Row 1 is CREDIT_CARD because the types were passed as RECEIPT, CREDIT_CARD.
        picker.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(CaptureDocumentType.CREDIT_CARD, fragment.documentTypeSelected)
        // The stored value is the picker index (1), not the type itself.
        assertEquals(1, fragment.preferences.lastSelectedDocumentType)
        // The choice changes both the stored preference and the shared settings, so both are
        // checked.
        assertTrue(fragment.preferences.handsFreeDocumentCapture)
        assertTrue(TortavikLensHelper.settings.autoCaptureIsOn)
    }

    @Test
    fun closeAsksFirstOnlyOncePagesAreCaptured() {
        val fragment = openCaptureScreen(DocumentType.RECEIPT).captureFragment
        // One counted page stands in for a capture already taken; with zero, close would not ask
        // first.
        fragment.preferences.galleryCounter = 1
        fragment.binding.btnClose.performClick()
        // The confirm dialog is showing, so the activity must not be finishing yet.
        assertFalse(fragment.requireActivity().isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posts to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.requireActivity().isFinishing)
        // Confirming the close also resets the page counter to 0.
        assertEquals(0, fragment.preferences.galleryCounter)
    }

    @Test
    fun galleryImageGoesThroughTheProcessorToTheSubmitScreen() {
        val fragment = openCaptureScreen(DocumentType.RECEIPT).captureFragment
        // A real 64x96 white JPEG gives the image processor a file it can decode.
        val image = File(app.cacheDir, "receipt.jpg")
        image.outputStream().use {
            Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The gallery button starts an activity for result; the next line answers it with
        // RESULT_OK and the file's URI.
        fragment.binding.btnGallery.performClick()
        val screen = shadowOf(fragment.requireActivity())
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Processing runs in the background, so this polls until SubmitActivity is the next
        // started activity.
        await("the submit screen") { screen.nextStartedActivity?.component?.className == SubmitActivity::class.java.name }
        // The session must hold one document with one file, typed "receipt" after the selected
        // type.
        assertEquals(1, SessionManager.getSessionDocuments()!!.first().files.size)
        assertEquals("receipt", SessionManager.getSessionDocuments()!!.first().documentType)
    }
}
