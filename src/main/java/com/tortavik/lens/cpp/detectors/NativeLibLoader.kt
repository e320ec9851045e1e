/*
 * Loads the native library when the class is first initialized, before any subclass instance
 * exists.
 */
package com.tortavik.lens.cpp.detectors

abstract class NativeLibLoader {
    companion object {
        fun initLib() {
            System.loadLibrary("veryficpp")
        }
        init {
            initLib()
        }
    }
}
