package com.tortavik.lens.helpers;

import android.os.Build;

/**
 * The device's readable name: manufacturer and model, e.g. "LGE Nexus 5X", or the model alone when
 * it already starts with the manufacturer.
 */
public class DeviceNameHelper {
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
