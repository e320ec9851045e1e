/*
 * Loads image files into an ImageView off the main thread, shrinking large images by a
 * power-of-two sample size while decoding. loadImage starts a new thread that runs decodeAndShow.
 * decodeAndShow calls decodeFile and posts the bitmap to the UI thread through the Activity. The
 * size limits are fields of this singleton, so every call shares them.
 */
package com.tortavik.lens.helpers

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

object ImageLoader {
    private var maxHeight = 768
    private var maxWidth = 1024
    private var limitHeight = false

    private fun decodeAndShow(file: File, context: Context, imageView: ImageView) {
        try {
            val bitmap = decodeFile(file)
            // Only logs and shows nothing. It runs when decoding gives null, or when the context
            // is not an Activity, because runOnUiThread is only reached through an Activity.
            val runnable = {
                Logger.debug("ImageHelper", "Error")
            }
            if (bitmap != null) {
                (context as? Activity)?.runOnUiThread {
                    setBitmap(imageView, bitmap)
                } ?: runnable()
            } else {
                runnable()
            }
        } catch (exception: Exception) {
            // Any decode or I/O failure is caught here, so the ImageView keeps whatever it showed
            // before.
            exception.printStackTrace()
        }
    }

    private fun setBitmap(imageView: ImageView, bitmap: Bitmap) {
        imageView.setImageBitmap(bitmap)
    }

    @Throws(IOException::class)
    fun decodeFile(file: File): Bitmap? {
        //Decode image size
        val options = BitmapFactory.Options().apply {
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            inJustDecodeBounds = true
        }
        val fileInputStream = FileInputStream(file)
        BitmapFactory.decodeStream(fileInputStream, null, options)
        fileInputStream.close()

        // Height is only tested while limitHeight is true, but the larger maximum is always the
        // target. With the defaults, a 4000x3000 image exceeds maxWidth. ln(1024/4000)/ln(0.5) is
        // about 1.97, ceil gives 2, so inSampleSize is 4 and the result is about 1000x750. An
        // image exactly 1024 wide keeps scale 1.
        val scale = if ((limitHeight && options.outHeight > maxHeight) || options.outWidth > maxWidth) {
            2.0.pow(ceil(ln(Math.max(maxHeight, maxWidth) / max(options.outHeight, options.outWidth).toDouble()) / ln(0.5)).toInt()).toInt()
        } else 1

        //Decode with inSampleSize
        val newOptions = BitmapFactory.Options().apply {
            inSampleSize = scale
        }
        // A fresh stream is needed because the first one was consumed and closed by the bounds
        // pass.
        val fileInputStreamNew = FileInputStream(file)
        val bitmap = BitmapFactory.decodeStream(fileInputStreamNew, null, newOptions)
        fileInputStreamNew.close()
        return bitmap
    }

    fun loadImage(context: Context, imageView: ImageView, file: File) {
        // Each call starts its own thread with no queue or cancellation, so overlapping loads into
        // one view can finish in any order.
        Thread {
            decodeAndShow(file, context, imageView)
        }.start()
    }
}
