/*
 * Shares web pages to Weibo and reports the outcome to the rest of the app. pluginInitialize
 * builds and registers the SDK API. shareWeb makes this plugin the receiver of activity results,
 * then hands the message to the SDK. onActivityResult feeds the returned intent back to the SDK,
 * which calls shareCallback, and that callback turns the outcome into a broadcast code.
 */
package com.zalrevio.plugin.sinaweibo;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.UUID;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weibo share through the Weibo SDK. Loaded at start, it keeps itself in mMSinaWeibo and registers
 * config.xml's WEIBOAPPKEY and WEIBOREDIRECTURL. Weibo answers this plugin's activity result;
 * the outcome is sent as the local broadcast "webview.weibo.share" with code 0 success, 999 cancel
 * or -1 error.
 */
public class MSinaWeibo extends CordovaPlugin {
    /**
     * Scope passed to AuthInfo along with the app key and redirect address.
     */
    private static final String SCOPE = "all";

    /**
     * Null until pluginInitialize has run.
     */
    public static MSinaWeibo mMSinaWeibo;

    private IWBAPI api;

    /**
     * Each SDK outcome maps to one fixed code, so listeners never see the UiError details.
     */
    private final WbShareCallback shareCallback = new WbShareCallback() {
        @Override
        public void onComplete() {
            sendResult(0);
        }

        @Override
        public void onError(UiError error) {
            sendResult(-1);
        }

        @Override
        public void onCancel() {
            sendResult(999);
        }
    };

    @Override
    protected void pluginInitialize() {
        api = WBAPIFactory.createWBAPI(cordova.getActivity());
        api.registerApp(cordova.getActivity(), new AuthInfo(cordova.getActivity(), preferences.getString("WEIBOAPPKEY", ""),
                preferences.getString("WEIBOREDIRECTURL", ""), SCOPE));
        mMSinaWeibo = this;
    }

    /**
     * The broadcast stays inside this app's process; listeners read the int extra named code.
     */
    private void sendResult(int code) {
        Intent result = new Intent("webview.weibo.share");
        result.putExtra("code", code);
        LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(result);
    }

    /**
     * Shares a web page: args[0] {webpageUrl, title, description}.
     */
    public void shareWeb(JSONArray args) throws JSONException {
        JSONObject share = args.getJSONObject(0);
        WebpageObject webpage = new WebpageObject();
        // A fresh random id for each shared page.
        webpage.identify = UUID.randomUUID().toString();
        webpage.actionUrl = share.optString("webpageUrl");
        webpage.title = share.optString("title");
        webpage.description = share.optString("description");
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.mediaObject = webpage;
        // Must come before shareMessage, so that the result of the Weibo screen reaches this
        // plugin's onActivityResult.
        cordova.setActivityResultCallback(this);
        api.shareMessage(cordova.getActivity(), message, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request and result codes are not checked: any result delivered here goes to the SDK,
        // which picks the callback method.
        api.doResultIntent(intent, shareCallback);
    }
}
