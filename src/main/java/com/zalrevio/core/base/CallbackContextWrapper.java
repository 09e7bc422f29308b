package com.zalrevio.core.base;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the page receives: success(keep, code) sends {"code": code}; success(keep, code, json)
 * sends {"code": code, "data": json}; success(String) the string; error(String) the string as an
 * error; error(code, msg) {"code": code, "msg": msg} as an error. Only the first two keep the
 * callback, when told to.
 */
public class CallbackContextWrapper {
    private final CallbackContext callbackContext;

    public CallbackContextWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void success(boolean keepCallback, int code) {
        success(keepCallback, code, null);
    }

    public void success(boolean keepCallback, int code, String json) {
        JSONObject message = new JSONObject();
        try {
            message.put("code", code);
            if (json != null) {
                message.put("data", new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    public void success(String message) {
        callbackContext.success(message);
    }

    public void error(String message) {
        callbackContext.error(message);
    }

    public void error(int code, String msg) {
        JSONObject message = new JSONObject();
        try {
            message.put("code", code);
            message.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.error(message);
    }
}
