/*
 * Builds WeChat share requests for the hybrid app. pluginInitialize creates and registers the
 * OpenSDK API once, and the static mWeixin lets other classes reach this instance and its api.
 * shareWeb turns a JSON share description into a web page message, downloads and shrinks an
 * optional thumbnail, and sends the message to the chosen scene.
 */
package com.zalrevio.plugin.mweixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.core.http.OkHttpUtil;

import java.io.IOException;

import okhttp3.Response;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat through the OpenSDK. Loaded at start, it keeps itself in mWeixin and registers the app
 * id of config.xml's WECHATAPPID preference with WeChat.
 */
public class MWeixin extends CordovaPlugin {
    /**
     * Key of the preference looked up in config.xml, not the id itself.
     */
    private static final String APP_ID = "WECHATAPPID";
    /**
     * Edge in pixels of the thumbnail; the downloaded image is scaled to a 120 by 120 square.
     */
    private static final int THUMB_SIZE = 120;

    /**
     * Null until pluginInitialize has run.
     */
    public static MWeixin mWeixin;
    /** Whether WXEntryActivity toasts a successful share. */
    public static boolean isToast = true;

    private IWXAPI api;

    @Override
    protected void pluginInitialize() {
        String appId = getAppid(cordova.getActivity());
        // The same id goes to createWXAPI and registerApp; isInstalled and shareWeb use api, so
        // both need pluginInitialize to have run.
        api = WXAPIFactory.createWXAPI(cordova.getActivity(), appId, true);
        api.registerApp(appId);
        mWeixin = this;
    }

    /**
     * Parses config.xml again on each call and returns an empty string when the preference is
     * absent; being static it needs no plugin instance.
     */
    public static String getAppid(Context context) {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        return parser.getPreferences().getString(APP_ID, "");
    }

    public IWXAPI getIWXAPI() {
        return api;
    }

    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * Shares a web page: args[0] {webpageUrl, title, description, thumbData (image address)},
     * args[1] the scene, 0 friend or 1 moments.
     */
    public void shareWeb(JSONArray args) throws JSONException, IOException {
        JSONObject share = args.getJSONObject(0);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = share.optString("webpageUrl");
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = share.optString("title");
        message.description = share.optString("description");
        // An empty or missing thumbData skips the download, and the message goes without a
        // thumbnail.
        String thumb = share.optString("thumbData");
        if (!TextUtils.isEmpty(thumb)) {
            // The download runs on the calling thread; try-with-resources closes the response once
            // the bytes are read.
            try (Response response = OkHttpUtil.get(thumb)) {
                byte[] image = response.body().bytes();
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                message.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time suffix keeps transactions sent in different milliseconds distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // Only scene 1 picks moments; 0, a missing second argument (optInt gives 0) or any other
        // number sends to a friend chat.
        req.scene = args.optInt(1) == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
