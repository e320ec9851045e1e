package com.tortavik.lens.customviews.helpers

import android.view.View
import com.tortavik.lens.R
import com.tortavik.lens.helpers.AnimationTransition

object AnimationsHelper {
    val APPEAR_FROM_RIGHT = AnimationTransition(
        R.anim.tortavik_lens_slide_in_right, R.anim.tortavik_lens_slide_out_left,
        R.anim.tortavik_lens_slide_in_left, R.anim.tortavik_lens_slide_out_right,
    )

    val APPEAR_FROM_LEFT = AnimationTransition(
        R.anim.tortavik_lens_slide_in_left, R.anim.tortavik_lens_slide_out_right,
        R.anim.tortavik_lens_slide_in_right, R.anim.tortavik_lens_slide_out_left,
    )

    val APPEAR_FROM_BOTTOM = AnimationTransition(
        R.anim.tortavik_lens_slide_in_bottom, 0, 0, R.anim.tortavik_lens_slide_out_bottom,
    )

    /**
     * Fades the view out over durationMs. With goneAfter it is then hidden and made opaque again,
     * so that showing it later needs only its visibility.
     */
    fun startFadeOutAnimation(view: View, durationMs: Long, goneAfter: Boolean) {
        view.animate().alpha(0f).setDuration(durationMs).withEndAction {
            if (goneAfter) {
                view.visibility = View.GONE
                view.alpha = 1f
            }
        }
    }
}
