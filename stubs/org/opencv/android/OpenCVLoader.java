package org.opencv.android;

import nu.pattern.OpenCV;

/**
 * Stands in for OpenCV's Android loader (the AAR's natives are Android-only): loads the desktop OpenCV library that
 * org.openpnp:opencv ships for this machine.
 */
public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
