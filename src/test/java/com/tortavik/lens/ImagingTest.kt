/*
 * Drives the image pipeline from two sides. A ProcessingHandler on its own HandlerThread gets
 * messages through send, and the Screen callback records what comes back: saved page names,
 * metadata, the busy flag and box refreshes. The other tests call MatConverter,
 * DocumentJsonHelper, ImageHelper and ThemeColorHelper directly on small frames and JPEGs built
 * here. OpenCV is loaded with initDebug wherever native code runs. tearDown stops the worker and
 * replaces TortavikLensHelper.settings, so colours one test writes don't carry into the next.
 */
package com.tortavik.lens

import android.content.Context
import android.graphics.Color
import android.os.HandlerThread
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.cpp.detectors.ImageHelper
import com.tortavik.lens.extrahelpers.DocumentJsonHelper
import com.tortavik.lens.extrahelpers.MatConverter
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.FrameData
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.opencv.ImageProcessorParams
import com.tortavik.lens.opencv.ProcessingHandler
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.videoio.VideoCapture
import org.opencv.videoio.Videoio
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImagingTest {
    /**
     * The Robolectric application serves as the Screen's context and also for the FilesHelper and
     * AppPreferences lookups.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /** What the capture screen hears from the processor */
    private class Screen(override val context: Context) : CaptureCallback {
        // No activity is given, so the processor works through the callback alone.
        override val activity: FragmentActivity? = null
        override val box = BoxCanvasView(context)
        val pages = ArrayList<String>()
        var meta: JSONObject? = null
        // Starts true, so a false after send shows that the processor reset it.
        var busy = true
        // Counts onRefreshBoxView calls; two live frames are expected to give 2.
        var refreshes = 0

        // Appends each saved page's file name and keeps only the latest metadata object.
        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Number>, hasDocument: Boolean,
                                             hasReceipt: Boolean, flashUsed: Boolean, jsonObject: JSONObject) {
            pages += filePath
            meta = jsonObject
        }

        override fun onImageProcessingError() {}

        override fun onRefreshBoxView() {
            refreshes++
        }

        override fun setImageProcessorBusy(busy: Boolean) {
            this.busy = busy
        }
    }

    /**
     * Started at construction so its looper exists when the processor is made. JUnit builds a new
     * instance, and so a new thread, for each test.
     */
    private val worker = HandlerThread("Worker Thread").apply { start() }
    private val screen = Screen(context)
    private val processor = ProcessingHandler(worker.looper, screen)

    /**
     * Makes the message finish before send returns. Idling the worker looper runs the processing,
     * then idling the main looper delivers anything it posted there, so the assertions after send
     * see the callbacks.
     */
    private fun send(what: Int, params: ImageProcessorParams) {
        processor.sendMessage(processor.obtainMessage(what, params))
        shadowOf(worker.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        // quitSafely lets messages already due run before the thread stops.
        worker.quitSafely()
        // Fresh settings undo the colour values written into the shared settings object.
        TortavikLensHelper.settings = TortavikLensSettings()
    }

    @Test
    fun capturedReceiptComesBackAsSavedPage() {
        // Message code 2 with a 64 by 96 JPEG. The test expects one non-empty saved file, metadata
        // reporting height 96, and busy cleared.
        send(2, ImageProcessorParams(FrameData(jpeg(64, 96), 64, 96, 60), documentType = DocumentType.RECEIPT, isAutoCropped = true))
        assertEquals(1, screen.pages.size)
        assertTrue(FilesHelper.getFileByName(context, screen.pages[0]).length() > 0)
        assertEquals(96, screen.meta!!.getInt("height"))
        assertFalse(screen.busy)
    }

    @Test
    fun liveFrameComesBackAndTheNextIsAccepted() {
        // An NV21 buffer is width*height*3/2 bytes: 32*24 = 768 luma bytes plus 384 chroma bytes,
        // 1152 in all, every byte 80.
        val frame = FrameData(ByteArray(32 * 24 * 3 / 2) { 80 }, 32, 24, 60)
        send(1, ImageProcessorParams(frame, documentType = DocumentType.RECEIPT))
        assertFalse(screen.busy)
        // Setting busy again before the second frame shows that the flag is cleared on each frame,
        // not just the first.
        screen.busy = true
        send(1, ImageProcessorParams(frame, documentType = DocumentType.RECEIPT))
        assertFalse(screen.busy)
        assertEquals(2, screen.refreshes)
    }

    @Test
    fun logVideoOfANewCaptureIsWrittenAfterTheLastWasClosed() {
        // Loads the native OpenCV library, which the video file and VideoCapture depend on.
        OpenCVLoader.initDebug()
        // With the log-video preference on, the test then reads tortavik_logs_video.avi back.
        AppPreferences(context).setLogVideoOn(true)
        // Two captures of widths 32 and 48, each closed with closeAll. A reported width of 48
        // shows the file holds the capture written after the first was closed.
        for (width in listOf(32, 48)) {
            send(1, ImageProcessorParams(FrameData(ByteArray(width * 24 * 3 / 2) { 80 }, width, 24, 60), documentType = DocumentType.RECEIPT))
            processor.closeAll()
        }
        val video = VideoCapture(FilesHelper.getFileByName(context, "tortavik_logs_video.avi").path)
        assertEquals(48.0, video.get(Videoio.CAP_PROP_FRAME_WIDTH), 0.0)
        video.release()
    }

    @Test
    fun themeColoursFollowNightModeWithoutFallback() {
        TortavikLensHelper.settings.secondaryColor = "#FF0000"
        TortavikLensHelper.settings.secondaryDarkColor = "not a colour"
        assertEquals(Color.RED, ThemeColorHelper.getSecondaryColorFromTortavikSettings(context))
        RuntimeEnvironment.setQualifiers("+night")
        // Under night qualifiers, an unparseable dark colour gives 0; the valid day colour is not
        // used instead.
        assertEquals(0, ThemeColorHelper.getSecondaryColorFromTortavikSettings(context))
        TortavikLensHelper.settings.secondaryDarkColor = "#0000FF"
        assertEquals(Color.BLUE, ThemeColorHelper.getSecondaryColorFromTortavikSettings(context))
        // An unset colour gives the default
        assertEquals(Color.parseColor("#005AC1"), ThemeColorHelper.getSubmitButtonBackgroundColor(context))
    }
    /** A JPEG with some texture (stripes), w x h */
    private fun jpeg(w: Int, h: Int): ByteArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // 8 by 8 pixel cells alternate: an even (x/8 + y/8) gives white and an odd one dark grey,
        // so pixel (8, 0) is dark and (8, 8) is white.
        for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) 0xFFFFFF else 0x202020)
        // ImageIO encodes the image to JPEG in memory; the bytes feed FrameData and temp files.
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    @Test
    fun ocrEstimateAnswersForPortraitImage() {
        // 60 wide by 120 high, so taller than wide, written to the JVM's temp folder.
        val file = File.createTempFile("portrait", ".jpg").apply { writeBytes(jpeg(60, 120)) }
        assertTrue(ImageHelper.estimateOcrOkFromFile(file))
    }

    @Test
    fun nv21FrameBecomesRgbaMatAndTurnedScaledBitmap() {
        OpenCVLoader.initDebug()
        val frame = FrameData(ByteArray(40 * 20 * 3 / 2) { 100 }, 40, 20, 60)
        // 40 by 20 NV21 bytes (1200) come out as a Mat of 20 rows, 40 columns and 4 channels.
        val mat = MatConverter.getMatFromFrame(frame)
        assertEquals(listOf(20, 40, 4), listOf(mat.rows(), mat.cols(), mat.channels()))
        // Scaled by the width (80 / 40), then turned a quarter: 40 wide, 80 high
        val bitmap = MatConverter.getScaledBitmapFromMat(mat, 80)
        assertEquals(listOf(40, 80), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun cornersAreReadInFoursAndEmptyCornersGiveNone() {
        OpenCVLoader.initDebug()
        val corners = ArrayList<Point>()
        // An empty Mat adds no points to the list.
        MatConverter.getCornersFromMat(Mat(), corners)
        assertTrue(corners.isEmpty())
        // Five rows of two floats hold the points (1,2), (3,4), (5,6), (7,8) and (9,10).
        val mat = Mat(5, 1, CvType.CV_32FC2)
        mat.put(0, 0, floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f))
        MatConverter.getCornersFromMat(mat, corners)
        // Points are appended in row order, so the fifth is (9,10).
        assertEquals(Point(9.0, 10.0), corners[4])
        // Only whole groups of four become documents
        val coords = DocumentJsonHelper.parseCoords(corners)
        assertEquals(1, coords.length())
        // The fifth point falls outside the group; the group's last corner is (7,8), hence x 7.
        assertEquals(7, coords.getJSONArray(0).getJSONObject(3).getInt("x"))
    }
}
