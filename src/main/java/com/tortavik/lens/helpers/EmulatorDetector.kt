package com.tortavik.lens.helpers

import android.os.Build

/**
 * Provides utility functions for detecting whether the application is running on an emulator.
 */
object EmulatorDetector {
    /**
     * Determines if the application is likely running on an Android emulator by checking the build fingerprint.
     * @return `true` if probably running on an emulator, `false` otherwise.
     */
    fun isProbablyRunningOnEmulator(fingerprint: String = Build.FINGERPRINT): Boolean {
        // Plain substring checks on the fingerprint. The parameter defaults to Build.FINGERPRINT,
        // and any other fingerprint can be passed in.
        return fingerprint.contains("generic") ||
                fingerprint.contains("sdk_gphone64_arm64") ||
                fingerprint.contains("sdk_gphone64_x86_64")
    }
}
