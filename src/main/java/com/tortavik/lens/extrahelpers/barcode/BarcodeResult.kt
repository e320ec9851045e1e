package com.tortavik.lens.extrahelpers.barcode

import org.json.JSONArray

/**
 * The barcodes of the last barcode capture, sent with its upload.
 */
object BarcodeResult {
    var barcodes = JSONArray()
}
