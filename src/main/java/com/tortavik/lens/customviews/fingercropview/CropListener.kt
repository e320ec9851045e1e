package com.tortavik.lens.customviews.fingercropview

import android.graphics.Rect

/**
 * Told the bounds, in view pixels, of the area the user drew round on a PaintCropView.
 */
interface CropListener {
    fun onCropReady(rect: Rect)
}
