/*
 * Builds the org.json payloads that describe a captured document. parseDocumentMeta covers source
 * and output sizes plus crop corners, parseCoords covers the corner sets of several documents, and
 * parseSize covers a bare width and height pair. Nothing is kept between calls; each function
 * returns a new object.
 */
package com.tortavik.lens.extrahelpers

import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Point
import org.opencv.core.Size

object DocumentJsonHelper {

    fun parseDocumentMeta(
        sourceWidth: Int,
        sourceHeight: Int,
        width: Int,
        height: Int,
        listCorners: ArrayList<Point>?
    ): JSONObject {
        val objectData = JSONObject()
        objectData.put("source_height", sourceHeight)
        objectData.put("source_width", sourceWidth)
        objectData.put("height", height)
        objectData.put("width", width)
        // A null or empty corner list marks the image as uncropped and leaves document_corners as
        // an empty array.
        objectData.put("is_cropped", !listCorners.isNullOrEmpty())

        val arrayCoords = JSONArray()
        if (!listCorners.isNullOrEmpty()) {
            val arrayData = JSONArray()
            listCorners.forEach { coordinate ->
                val objectCoord = JSONArray(listOf(coordinate.x, coordinate.y))
                arrayData.put(objectCoord)
            }
            // Corners stay as doubles and sit one level deeper, e.g. four corners give
            // [[[x1,y1],[x2,y2],[x3,y3],[x4,y4]]].
            arrayCoords.put(arrayData)
        }
        objectData.put("document_corners", arrayCoords)
        return objectData
    }

    // Groups the corners four at a time, one JSON array per document
    fun parseCoords(corners: ArrayList<Point>): JSONArray {
        val arrayData = JSONArray()
        var arrayCoords: ArrayList<Point> = arrayListOf()
        var counter = 0
        for (coordinate in corners) {
            counter++
            arrayCoords.add(coordinate)
            // Corners after the last full group of four are never emitted; nine corners give two
            // groups and the ninth is dropped.
            if (counter % 4 == 0) {
                val arrayCords = JSONArray()
                arrayCoords.forEach { coord ->
                    val objectCoordinate = JSONObject()
                    // toInt truncates toward zero, so 12.9 becomes 12; parseSize truncates the
                    // same way.
                    objectCoordinate.put("x", coord.x.toInt())
                    objectCoordinate.put("y", coord.y.toInt())
                    arrayCords.put(objectCoordinate)
                }
                arrayData.put(arrayCords)
                arrayCoords = arrayListOf()
            }
        }
        return arrayData
    }

    fun parseSize(size: Size): JSONObject {
        val objectData = JSONObject()
        objectData.put("width", size.width.toInt())
        objectData.put("height", size.height.toInt())
        return objectData
    }
}
