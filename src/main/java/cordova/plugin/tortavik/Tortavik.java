/*
 * Bridges JavaScript calls into the Tortavik Lens SDK as a Cordova plugin: execute maps each
 * action name to a helper that either forwards to a static TortavikLens call or does its own work.
 * showCamera parses credentials and settings, configures the SDK, installs a delegate and opens
 * the camera. The delegate and the analytics broadcast receiver both move their work to Cordova's
 * thread pool and stream JSON results back through a callback that is kept open for repeated
 * results. getFileBase64 reads a file on the pool and returns it Base64-encoded, and the receiver
 * field is the only instance state.
 */
package cordova.plugin.tortavik;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.tortavik.lens.TortavikLens;
import com.tortavik.lens.TortavikLensDelegate;
import com.tortavik.lens.helpers.TortavikLensCredentials;
import com.tortavik.lens.helpers.TortavikLensSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tortavik extends CordovaPlugin {
    /**
     * Current analytics receiver, kept so that a repeated observeAnalyticsEvents call can
     * unregister the old one before registering its replacement.
     */
    BroadcastReceiver receiver;

    /**
     * Reads the file into an array sized from File.length(). A path that does not exist gives
     * length 0, and opening it then throws FileNotFoundException, which surfaces as an
     * UncheckedIOException whose message starts with "IOException while reading the file". An
     * existing empty file yields a zero-length array.
     */
    public static byte[] getBytes(String path) {
        File file = new File(path);
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (IOException e) {
            String message = "IOException while reading the file " + e.getMessage();
            e.printStackTrace();
            throw new UncheckedIOException(message, e);
        }
        return bytes;
    }

    /**
     * Base64.DEFAULT wraps the output into lines and ends it with a newline. If encoding throws,
     * the empty string set here is returned instead of the exception propagating.
     */
    public static String getStringBase64(byte[] bytes) {
        String strBase64 = "";
        try {
            strBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return strBase64;
    }

    private void retryAll(CallbackContext callbackContext) {
        TortavikLens.retryAll();
    }

    private void retryUpload(CallbackContext callbackContext, String id) {
        TortavikLens.retryUpload(id);
    }

    /**
     * The start time is taken on the calling thread, then the file read and encoding run on
     * Cordova's thread pool so disk I/O stays off the plugin's calling thread.
     */
    private void readFileBase64(CallbackContext callbackContext, JSONArray args) {
        final long startTime = System.currentTimeMillis();
        this.cordova.getThreadPool().execute(() -> sendFileBase64(args, startTime, callbackContext));
    }

    /**
     * Expects args[0] to be an object with a "data" file path and a "msg" label. An unreadable
     * file sends the UncheckedIOException message as an error. A JSONException is only printed,
     * and success is still sent with whatever base64 holds: the empty string when "data" was
     * missing, or the encoded file when only "msg" was missing.
     */
    private static void sendFileBase64(JSONArray args, long startTime, CallbackContext callbackContext) {
        String base64 = "";
        String msg = "";
        try {
            JSONObject obj = args.getJSONObject(0);
            base64 = getStringBase64(getBytes(obj.getString("data")));
            long endTime = System.currentTimeMillis();
            msg = obj.getString("msg");
            long duration = endTime - startTime;
            String timing = msg + " took " + duration + " milliseconds";
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UncheckedIOException e) {
            callbackContext.error(e.getMessage());
            return;
        }
        callbackContext.success(base64);
    }

    private void discardAll(CallbackContext callbackContext) {
        TortavikLens.discardAll();
    }

    private void discardUpload(CallbackContext callbackContext, String id) {
        TortavikLens.discardUpload(id);
    }

    /**
     * Only clientId is checked: an empty value is rejected through the callback and nothing is
     * configured, while the other values pass through unchecked.
     */
    private void startCameraChecked(String clientId, String username, String apiKey, String url, JSONObject settings, CallbackContext callbackContext) {
        if (clientId == null || clientId.length() <= 0) {
            callbackContext.error("Expected one non-empty string argument.");
        } else {
            startCamera(this.cordova.getActivity().getApplication(), clientId, username, apiKey, url, settings, callbackContext);
        }
    }

    /**
     * Each call replaces the earlier receiver, so only the latest callback gets analytics events.
     * The application context is used for both unregistering and registering so that both calls
     * refer to the same registration.
     */
    private void registerEventReceiver(CallbackContext callbackContext) {
        Context context = this.cordova.getActivity().getApplicationContext();
        if (this.receiver != null) {
            context.unregisterReceiver(this.receiver);
        }
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive runs on the main thread, so the JSON building and the callback send
                // are moved to the pool.
                Tortavik.this.cordova.getThreadPool().execute(() -> onAnalyticsEvent(context, intent, callbackContext));
            }
        };
        // Not exported: only this app's SDK sends these events
        ContextCompat.registerReceiver(context, this.receiver, new IntentFilter("com.tortavik.lens.TortavikLensAnalyticsEvent"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends nothing unless the intent carries an "event" extra. The result is {"event": name}
     * plus, when a "params" extra exists, a nested object whose single key is the "params" string
     * and whose value is the "value" extra; for example, params "screen" and value "camera" give
     * "params":{"screen":"camera"}. JSON failures are rethrown unchecked on the pool thread.
     */
    private static void onAnalyticsEvent(Context context, Intent intent, CallbackContext callbackContext) {
        if (context != null && intent != null) {
            JSONObject response = new JSONObject();
            if (intent.hasExtra("event")) {
                String event = intent.getStringExtra("event");
                try {
                    response.put("event", event);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                if (intent.hasExtra("params")) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put(intent.getStringExtra("params"), intent.getStringExtra("value"));
                    } catch (JSONException e2) {
                        throw new RuntimeException(e2);
                    }
                    try {
                        response.put("params", params);
                    } catch (JSONException e3) {
                        throw new RuntimeException(e3);
                    }
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response.toString());
                // Keeping the callback lets later events reuse the same JavaScript callback
                // instead of ending it after one result.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        }
    }

    private void shareFeedback(CallbackContext callbackContext) throws JSONException {
        TortavikLens.shareOCRFeedback();
    }

    /**
     * A settings parse failure ends the call with a "Settings error:" message before any SDK call.
     * After that the SDK is configured, given the delegate, and only then asked to show the
     * camera, so the delegate is in place for the camera's events.
     */
    private void startCamera(Application application, String clientId, String username, String apiKey, String url, JSONObject settingsJson, final CallbackContext callbackContext) {
        TortavikLensSettings settings = new TortavikLensSettings();
        try {
            settings = settings.initWithJsonObject(settingsJson);
        } catch (Exception e) {
            callbackContext.error("Settings error: " + e.getMessage());
            return;
        }
        // Applied after initWithJsonObject, so production mode is on regardless of the settings
        // JSON.
        settings.setProduction(true);
        TortavikLensCredentials credentials = new TortavikLensCredentials();
        credentials.setUsername(username);
        credentials.setApiKey(apiKey);
        credentials.setClientId(clientId);
        credentials.setUrl(url);
        TortavikLens.configure(application, credentials, settings);
        TortavikLens.setDelegate(new TortavikLensDelegate() {
            // Every delegate callback takes the same route: move to the pool, stamp an "event"
            // name into the SDK's response object, and send it as OK with the callback kept open.
            // If stamping fails, the response is still sent without the tag.
            private void updateEvent(final JSONObject response) {
                Tortavik.this.cordova.getThreadPool().execute(() -> sendUpdate(response, callbackContext));
            }

            private void sendUpdate(JSONObject response, CallbackContext callbackContext) {
                try {
                    response.put("event", "tortavik_lens_update");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult r = new PluginResult(PluginResult.Status.OK, response.toString());
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }

            private void successEvent(final JSONObject response) {
                Tortavik.this.cordova.getThreadPool().execute(() -> sendSuccess(response, callbackContext));
            }

            private void sendSuccess(JSONObject response, CallbackContext callbackContext) {
                try {
                    response.put("event", "tortavik_lens_success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult r = new PluginResult(PluginResult.Status.OK, response.toString());
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }

            private void errorEvent(final JSONObject response) {
                Tortavik.this.cordova.getThreadPool().execute(() -> sendError(response, callbackContext));
            }

            private void sendError(JSONObject response, CallbackContext callbackContext) {
                try {
                    response.put("event", "tortavik_lens_error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Errors also go out with Status.OK, so the JavaScript side must tell outcomes
                // apart by the "event" field, here "tortavik_lens_error".
                PluginResult r = new PluginResult(PluginResult.Status.OK, response.toString());
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }

            private void closePlugin(final JSONObject response) {
                Tortavik.this.cordova.getThreadPool().execute(() -> sendClose(response, callbackContext));
            }

            private void sendClose(JSONObject response, CallbackContext callbackContext) {
                try {
                    response.put("event", "tortavik_lens_close");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult r = new PluginResult(PluginResult.Status.OK, response.toString());
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }

            @Override
            public void tortavikLensUpdate(JSONObject response) {
                updateEvent(response);
            }

            @Override
            public void tortavikLensSuccess(JSONObject response) {
                successEvent(response);
            }

            @Override
            public void tortavikLensError(JSONObject response) {
                errorEvent(response);
            }

            @Override
            public void tortavikLensClose(JSONObject response) {
                closePlugin(response);
            }
        });
        TortavikLens.showCamera();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "showCamera": {
                // showCamera expects args[0] to hold clientId, userName, apiKey and url strings,
                // and args[1] to be the settings object. A missing key throws before any camera
                // work starts.
                JSONObject data = args.getJSONObject(0);
                startCameraChecked(data.getString("clientId"), data.getString("userName"), data.getString("apiKey"), data.getString("url"), args.getJSONObject(1), callbackContext);
                return true;
            }
            case "getFileBase64":
                readFileBase64(callbackContext, args);
                return true;
            case "retryPackage":
                // retryPackage and discardPackage take the package id as a plain string at
                // args[0].
                retryUpload(callbackContext, args.getString(0));
                return true;
            case "retryAllPackages":
                retryAll(callbackContext);
                return true;
            case "discardAllPackages":
                discardAll(callbackContext);
                return true;
            case "discardPackage":
                discardUpload(callbackContext, args.getString(0));
                return true;
            case "shareOCRFeedback":
                shareFeedback(callbackContext);
                return true;
            case "observeAnalyticsEvents":
                registerEventReceiver(callbackContext);
                return true;
            default:
                callbackContext.error(action);
                return false;
        }
    }
}
