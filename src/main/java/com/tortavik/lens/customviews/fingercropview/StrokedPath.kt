package com.tortavik.lens.customviews.fingercropview

import android.graphics.Path

/**
 * One finger stroke of a PaintCropView with the colour and width it is drawn with.
 */
class StrokedPath {
    var color: Int? = null
    var strokeWidth: Int? = null
    var path: Path? = null
}
