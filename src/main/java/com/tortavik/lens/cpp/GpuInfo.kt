/*
 * Asks the native library for the OpenCL device names and wraps them; an empty array counts as no
 * GPU support, and toString lists the names or says none.
 */
package com.tortavik.lens.cpp

import com.tortavik.lens.cpp.detectors.NativeLibLoader

/**
 * OpenCL devices the native library can run the models on.
 */
object GpuInfo : NativeLibLoader() {
    class OpenCLInformation(val devices: Array<String>) {
        val isGPUSupported: Boolean get() = devices.isNotEmpty()

        override fun toString(): String =
            "OpenCL devices: ${if (isGPUSupported) devices.joinToString() else "none"}"
    }

    fun checkOpenCLInformation() = OpenCLInformation(openCLDevices())

    private external fun openCLDevices(): Array<String>
}
