/*
 * A ScrollView that can refuse scroll gestures: while scrollEnabled is false, it neither
 * intercepts its children's touches nor accepts ACTION_DOWN, so no scroll begins.
 */
package com.tortavik.lens.screenshots

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

internal class StoppableScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    private var scrollEnabled: Boolean = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            return scrollEnabled && super.onTouchEvent(ev)
        }
        // Events after the down event go to ScrollView as usual.
        return super.onTouchEvent(ev)
    }
}
