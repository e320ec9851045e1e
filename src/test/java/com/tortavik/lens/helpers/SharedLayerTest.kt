/*
 * Checks four shared helpers under Robolectric against the application context: the analytics
 * broadcast, the preference accessors, the scan session and the upload queue. Most tests build a
 * second helper over the same application and read back through it, so a pass means the state
 * lives outside any single instance. SessionManager is reached statically, so its test drops the
 * session before and after.
 */
package com.tortavik.lens.helpers

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun analyticsLogIsBroadcastInsideTheApp() {
        // Filled on the main looper by the receiver below; the polling loop reads it from the test
        // thread only after idling that looper.
        val received = mutableListOf<Intent>()
        // RECEIVER_NOT_EXPORTED keeps the receiver from taking broadcasts sent by other apps, so
        // it only sees what the app itself sends.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter("com.tortavik.lens.TortavikLensAnalyticsEvent"), Context.RECEIVER_NOT_EXPORTED)

        AnalyticsHelper.log(LensEvent.TORTAVIK_LENS_ERROR, app, EventParameter.VALUE, "Boom")
        // log posts from its own executor thread; the broadcast is delivered on the main looper.
        repeat(200) {
            // At most 200 rounds of 10 ms, about two seconds of waiting; once an intent has
            // arrived the remaining rounds do nothing.
            if (received.isEmpty()) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        // Exactly one delivery: a second broadcast for the same log call would fail here.
        assertEquals(1, received.size)
        // The broadcast names the app's own package, which limits delivery to receivers inside the
        // app.
        assertEquals(app.packageName, received[0].`package`)
        assertEquals(LensEvent.TORTAVIK_LENS_ERROR.value, received[0].getStringExtra("event"))
        assertEquals(EventParameter.VALUE.value, received[0].getStringExtra("params"))
        // The value is lower-cased on the way out: "Boom" arrives as "boom".
        assertEquals("boom", received[0].getStringExtra("value"))
    }

    @Test
    fun preferencesWrittenInOneFormAreReadInTheOther() {
        val writer = AppPreferences(app)
        // Written through one spelling of each accessor (autoCropped, isStitchGallery) and read
        // below through the other (isAutoCropped, stitchGallery).
        writer.autoCropped = true
        writer.isStitchGallery = true
        writer.setScanInternalSource("gallery")
        writer.blurDialogCount = 2

        // A second instance over the same context sees the writes, so they are stored, not kept in
        // the writer's fields.
        val reader = AppPreferences(app)
        assertTrue(reader.isAutoCropped)
        assertTrue(reader.stitchGallery)
        assertEquals("gallery", reader.scanInternalSource)
        assertEquals(2, reader.getBlurDialogCount())

        // Writing through the reader and reading through the writer checks that the writer does
        // not return a cached value.
        reader.isAutoCropped = false
        assertFalse(writer.autoCropped)
    }

    @Test
    fun sessionKeepsEachPageWithItsMeta() {
        // Clears whatever an earlier test left in the global session so the three pages below are
        // the only ones.
        SessionManager.dropSession()
        listOf("a.jpeg", "b.jpeg", "c.jpeg").forEach {
            SessionManager.addToSession(it, JSONObject().put("page", it))
        }
        // Removes index 1, "b.jpeg", from files and meta together, leaving both at a.jpeg, c.jpeg.
        SessionManager.removeFromSession(1)
        // single() also checks that the three adds went into one session document, not three.
        val session = SessionManager.getSessionDocuments()!!.single()
        assertEquals(listOf("a.jpeg", "c.jpeg"), session.files)
        assertEquals(listOf("a.jpeg", "c.jpeg"), session.meta.map { it.getString("page") })

        // Redo: the page added last takes the place of the page at the index.
        SessionManager.addToSession("a2.jpeg", JSONObject().put("page", "a2.jpeg"))
        // Trace: after the add, files are a.jpeg, c.jpeg, a2.jpeg; update(0, "") moves a2.jpeg
        // into index 0 and drops the tail, giving a2.jpeg, c.jpeg.
        SessionManager.update(0, "")
        // The same session object read before the update shows the change, so update edits the
        // live lists in place.
        assertEquals(listOf("a2.jpeg", "c.jpeg"), session.files)
        assertEquals(listOf("a2.jpeg", "c.jpeg"), session.meta.map { it.getString("page") })

        SessionManager.dropSession()
        assertFalse(SessionManager.hasSession())
    }

    @Test
    fun uploadQueueKeepsAPackageAcrossARestartAndDropsItOnDiscard() {
        val information = DocumentInformation().apply {
            documentType = "invoice"
            categories = JSONArray(listOf("Meals"))
        }
        // notifyStartUpload comes first so that assignRequestData has a queue entry for pkg-1 to
        // attach the document information and file names to.
        UploadingProcessHelper(app).apply {
            notifyStartUpload("pkg-1")
            assignRequestData("pkg-1", information, listOf("image0.jpg", "image1.jpg"))
        }

        // A new helper stands for the app starting again; it only knows pkg-1 through what the
        // first helper stored.
        val restarted = UploadingProcessHelper(app)
        val reloaded = restarted.getProcessData("pkg-1")
        assertNotNull(reloaded)
        assertEquals(listOf("image0.jpg", "image1.jpg"), reloaded!!.files)
        assertEquals("invoice", reloaded.data.documentType)
        assertEquals("Meals", reloaded.data.categories.getString(0))
        // A package read back after the restart counts as failed, so it can be retried.
        assertTrue(reloaded.isFailed)
        // retry hands back the package's file names in their stored order.
        assertEquals(listOf("image0.jpg", "image1.jpg"), restarted.retry("pkg-1"))

        // discard must clear both the loaded queue and the stored copy, as the next two checks
        // show.
        restarted.discard("pkg-1")
        assertNull(restarted.getProcessData("pkg-1"))
        // A further fresh helper proves the stored row is gone, not just this instance's entry.
        assertNull(UploadingProcessHelper(app).getProcessData("pkg-1"))
    }
}
