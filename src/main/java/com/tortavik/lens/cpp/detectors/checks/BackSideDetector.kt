package com.tortavik.lens.cpp.detectors.checks

/**
 * Whether the next check page is the back side.
 */
object BackSideDetector {
    class State(var isBackSide: Boolean = false)

    val state = State()
}
