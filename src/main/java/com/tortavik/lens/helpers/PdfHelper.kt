/*
 * Combines stored image files into one PDF, lists stored files' absolute paths as JSON, and checks
 * whether a PDF can be opened. stitchFiles first derives the page scaling from the stitched-PDF
 * density multiplier in settings, storing it in the object's size and scale fields. It then draws
 * each image onto either a fixed-size centered page or a page matching the image's pixel size, and
 * writes the result to images.pdf in the pictures directory.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray

object PdfHelper {
    /**
     * These are the longest-side pixel limits used in fixed-size page mode. They start at twice
     * the base size and are overwritten by each stitchFiles call.
     */
    private var maxLandscapeSize = 512f * 2
    private var maxPortraitSize = 692f * 2
    private var densityScale = 2f

    /**
     * Keeps the order of fileNames.
     */
    fun getJsonImagePaths(fileNames: ArrayList<String>, context: Context): JSONArray {
        val images = JSONArray()
        for (name in fileNames) {
            images.put(FilesHelper.getFileByName(context, name).absolutePath)
        }
        return images
    }

    /**
     * Any failure to open or render, including an unreadable URI, returns true, so "encrypted"
     * here means the renderer could not open it. The descriptor is closed in finally.
     */
    fun isPdfEncrypted(uri: Uri, context: Context): Boolean {
        var fileDescriptor: ParcelFileDescriptor? = null
        try {
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r")!!
            val pdfRenderer = PdfRenderer(fileDescriptor)
            pdfRenderer.close()
            return false
        } catch (ex: Exception) {
            Log.e("PDFHelper", "PDF is encrypted: ${ex.message}")
            return true
        } finally {
            fileDescriptor?.close()
        }
    }

    @Throws(IOException::class)
    fun stitchFiles(stitchFiles: ArrayList<String>?, context: Context): String {
        if (!stitchFiles.isNullOrEmpty()) {
            // The multiplier is clamped to 1..5. For example, 3 gives landscape 1536, portrait
            // 2076 and densityScale 3, while 7 is clamped to 5 and then scaled by the branch
            // below.
            var pixelDensityMultiplier = TortavikLensHelper.getSettings().stitchedPDFPixelDensityMultiplier!!
            if (pixelDensityMultiplier > 5) {
                pixelDensityMultiplier = 5f
                densityScale = 5f
            }
            if (pixelDensityMultiplier < 1) {
                pixelDensityMultiplier = 1f
                densityScale = 1f
                maxLandscapeSize = 512f
                maxPortraitSize = 692f
            }
            if (pixelDensityMultiplier > 1f && pixelDensityMultiplier <= 5f) {
                maxLandscapeSize = 512f * pixelDensityMultiplier
                maxPortraitSize = 692f * pixelDensityMultiplier
                densityScale = pixelDensityMultiplier
            }
            val document = PdfDocument()
            var pageNumber: Int = 0

            // Files are read in reverse, so the last name in the list becomes page 1.
            for (fileName in stitchFiles.reversed()) {
                pageNumber++
                val file = FilesHelper.getFileByName(context, fileName)
                var bitmap = BitmapFactory.decodeFile(file.absolutePath)

                // Fixed mode uses a 612 by 792 page. Images whose height exceeds their width use
                // the portrait limit; square images use the landscape limit.
                if (TortavikLensHelper.getSettings().pdfFormatIsOn) {
                    // Create a page description
                    val pageInfo = PdfDocument.PageInfo.Builder(592 + 2 * 10, 792, pageNumber).create()

                    // Start a page
                    val page = document.startPage(pageInfo)
                    if (bitmap.height > bitmap.width) {
                        // Portrait
                        bitmap = BitmapHelper.createScaledBitmap(bitmap, maxPortraitSize)
                    } else {
                        // Landscape
                        bitmap = BitmapHelper.createScaledBitmap(bitmap, maxLandscapeSize)
                    }
                    // Centers an image of width/densityScale by height/densityScale. For example,
                    // a 1536-wide bitmap at scale 3 spans 512, so left = (612 - 512) / 2 = 50.
                    val left = (592 + 2 * 10 - bitmap.width / densityScale) / 2
                    val top = (792 - bitmap.height / densityScale) / 2
                    val canvas = page.canvas
                    // Multiplying the density matches the reduced size that left and top were
                    // computed for.
                    bitmap.density = (bitmap.density * densityScale).toInt()
                    canvas.drawBitmap(bitmap, left, top, null)
                    document.finishPage(page)
                } else {
                    // Create a page description
                    val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, pageNumber).create()

                    // Start a page
                    val page = document.startPage(pageInfo)
                    // Draw the image on the page
                    val canvas = page.canvas
                    // Otherwise the page takes the image's exact pixel size and the image is drawn
                    // unscaled at the origin.
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                    document.finishPage(page)
                }
            }

            // Write the document content
            val path = FilesHelper.getDirectoryPictures(context) + "/images.pdf"
            // The output file name is fixed, so each call overwrites the previous PDF. The
            // document is closed even if writing throws, and an IOException propagates to the
            // caller.
            try {
                FileOutputStream(path).use { document.writeTo(it) }
            } finally {
                document.close()
            }
            return path
        }
        // A null or empty list creates no file.
        return ""
    }
}
