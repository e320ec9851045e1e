/*
 * Decodes barcodes from an Android Bitmap with ZXing. detect copies the pixels, binarizes them and
 * runs a multiple-barcode reader over the whole image. Each result is mapped to a value, a format
 * name and an axis-aligned box. The callback runs synchronously on the calling thread and gets an
 * empty list when nothing is found.
 */
package com.tortavik.lens.extrahelpers.barcode

import android.graphics.Bitmap
import android.graphics.Point
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import org.json.JSONObject

/**
 * A decoded barcode; cornerPoints is its box in image pixels (top-left, top-right, bottom-right, bottom-left).
 */
class Barcode(val value: String, val format: String, val cornerPoints: Array<Point>) {
    fun toJson(): JSONObject = JSONObject().put("value", value).put("format", format)
}

/**
 * Finds every barcode (1D and 2D) in an image; the callback gets them all, once per image.
 */
object BarcodeDetector {
    fun detect(bitmap: Bitmap, callback: (List<Barcode>) -> Unit) {
        // One int per pixel: a 4000x3000 bitmap needs 12,000,000 ints, about 48 MB.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            emptyArray()
        }
        callback(results.map { result ->
            val xs = result.resultPoints.map { it.x.toInt() }
            val ys = result.resultPoints.map { it.y.toInt() }
            val box = arrayOf(Point(xs.min(), ys.min()), Point(xs.max(), ys.min()), Point(xs.max(), ys.max()), Point(xs.min(), ys.max()))
            Barcode(result.text, result.barcodeFormat.name, box)
        })
    }
}
