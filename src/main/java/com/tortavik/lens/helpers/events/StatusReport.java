/*
 * Builds a JSON status snapshot holding a fixed "close" status, fixed framework version and build
 * strings, the size of the uploading helper's process data list and the session scan count.
 */
package com.tortavik.lens.helpers.events;

import com.tortavik.lens.helpers.TortavikLensHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusReport {
    public final JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", "close");
        json.put("framework-version", "2.1.0.5");
        json.put("framework-build", "100979");
        json.put("queue_count", TortavikLensHelper.getUploadingProcessHelper().getProcessDataList().size());
        json.put("session_scan_count", TortavikLensHelper.getSessionScanCount());
        return json;
    }
}
