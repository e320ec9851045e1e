/*
 * Single-method callback handing over a JSON object together with a Volley NetworkResponse.
 */
package com.tortavik.lens.helpers;

import com.android.volley.NetworkResponse;
import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(JSONObject obj, NetworkResponse response);
}
