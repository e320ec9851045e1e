package com.tortavik.lens

import com.tortavik.lens.cpp.detectors.ImageHelper
import com.tortavik.lens.extrahelpers.DocumentJsonHelper
import com.tortavik.lens.extrahelpers.MatConverter
import com.tortavik.lens.helpers.FrameData
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImagingTest {
    /** A JPEG with some texture (stripes), w x h */
    private fun jpeg(w: Int, h: Int): ByteArray {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, if ((x / 8 + y / 8) % 2 == 0) 0xFFFFFF else 0x202020)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    @Test
    fun ocrEstimateAnswersForPortraitImage() {
        val file = File.createTempFile("portrait", ".jpg").apply { writeBytes(jpeg(60, 120)) }
        assertTrue(ImageHelper.estimateOcrOkFromFile(file))
    }

    @Test
    fun nv21FrameBecomesRgbaMatAndTurnedScaledBitmap() {
        OpenCVLoader.initDebug()
        val frame = FrameData(ByteArray(40 * 20 * 3 / 2) { 100 }, 40, 20, 60)
        val mat = MatConverter.getMatFromFrame(frame)
        assertEquals(listOf(20, 40, 4), listOf(mat.rows(), mat.cols(), mat.channels()))
        // Scaled by the width (80 / 40), then turned a quarter: 40 wide, 80 high
        val bitmap = MatConverter.geScaledBitmapFromMat(mat, 80)
        assertEquals(listOf(40, 80), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun cornersAreReadInFoursAndEmptyCornersGiveNone() {
        OpenCVLoader.initDebug()
        val corners = ArrayList<Point>()
        MatConverter.getCornersFromMat(Mat(), corners)
        assertTrue(corners.isEmpty())
        val mat = Mat(5, 1, CvType.CV_32FC2)
        mat.put(0, 0, floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f))
        MatConverter.getCornersFromMat(mat, corners)
        assertEquals(Point(9.0, 10.0), corners[4])
        // Only whole groups of four become documents
        val coords = DocumentJsonHelper.parseCoords(corners)
        assertEquals(1, coords.length())
        assertEquals(7, coords.getJSONArray(0).getJSONObject(3).getInt("x"))
    }
}
