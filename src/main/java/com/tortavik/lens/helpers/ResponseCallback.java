package com.tortavik.lens.helpers;

import api.LensResponse;
import org.json.JSONObject;

/**
 * Single abstract method, so callers can pass a lambda.
 */
public interface ResponseCallback {
    void onResponse(JSONObject obj, LensResponse response);
}
