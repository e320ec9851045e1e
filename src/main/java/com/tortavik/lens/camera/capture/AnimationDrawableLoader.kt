/*
 * Fetches the guide drawable through ContextCompat and returns it only when it is an
 * AnimationDrawable; any other drawable type yields null through the safe cast instead of
 * throwing.
 */
package com.tortavik.lens.camera.capture

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import androidx.core.content.ContextCompat
import com.tortavik.lens.R

/**
 * Loads the frames of the long-receipt guide animation.
 */
internal object AnimationDrawableLoader {
    fun getAnimationDrawable(context: Context): AnimationDrawable? =
        ContextCompat.getDrawable(context, R.drawable.tortavik_lens_long_receipt_guide) as? AnimationDrawable
}
