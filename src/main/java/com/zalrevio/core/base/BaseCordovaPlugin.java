/*
 * For Cordova plugins that answer through CallbackContextWrapper. initialize stores the host
 * activity. Each execute wraps its CallbackContext, stores the wrapper in contextCallback and then
 * passes that wrapper to onExecute.
 */
package com.zalrevio.core.base;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin base: keeps the activity and, in contextCallback, the callback of the latest
 * call, then hands execute to onExecute.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {
    protected Activity activity;
    protected CallbackContextWrapper contextCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // This is replaced on every call, so code that answers later through contextCallback
        // reaches the most recent call's callback, not the one that started it.
        contextCallback = new CallbackContextWrapper(callbackContext);
        return onExecute(action, args, contextCallback);
    }

    protected abstract boolean onExecute(String action, JSONArray args, CallbackContextWrapper contextCallback) throws JSONException;
}
