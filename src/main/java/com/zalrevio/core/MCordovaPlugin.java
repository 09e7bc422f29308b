/*
 * Cordova calls execute, which forwards its arguments unchanged to the subclass's onExecute, and
 * the subclass answers through success, error or callback on the CallbackContext it was given.
 * getErrJson builds an {"errCode", "errMsg"} object for error payloads, with -1 as the code when
 * none is given. If a JSONException occurs while a payload is being built, it is logged under the
 * subclass's name and the partly filled object is still returned or sent.
 */
package com.zalrevio.core;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin base: execute is handed to onExecute, and results go back through the helpers
 * below. callback sends {"status": status, "data": [data...]}, as an error result for status 3
 * (ERROR) and as a success result otherwise.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {
    private static final int STATUS_ERROR = 3;

    /**
     * getClass() is the runtime class, so the tag is the concrete plugin's simple name, not
     * MCordovaPlugin.
     */
    protected final String TAG = getClass().getSimpleName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return onExecute(action, args, callbackContext);
    }

    protected abstract boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

    protected void success(CallbackContext callbackContext, JSONObject data) {
        callbackContext.success(data);
    }

    protected void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    protected JSONObject getErrJson(String msg) {
        return getErrJson(-1, msg);
    }

    protected JSONObject getErrJson(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", code);
            json.put("errMsg", msg);
        } catch (JSONException e) {
            L.e(TAG, "getErrJson", e);
        }
        return json;
    }

    protected void callback(int status, CallbackContext callbackContext, boolean keepCallback, Object... data) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            // The varargs array is wrapped element by element: callback(1, ctx, true, "a", 5)
            // sends data ["a",5], and a call with no data arguments sends [].
            json.put("data", new JSONArray(data));
        } catch (JSONException e) {
            L.e(TAG, "callback", e);
        }
        PluginResult result = new PluginResult(status == STATUS_ERROR ? PluginResult.Status.ERROR : PluginResult.Status.OK, json);
        // With keepCallback true the same JS callback stays open for later results on this
        // context, such as repeated progress updates.
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
}
