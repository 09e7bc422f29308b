package com.zalrevio.plugin.mqq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.apache.cordova.CordovaPlugin;

/**
 * QQ and QZone share through the QQ Connect SDK. Loaded at start, it keeps itself in mqq; share
 * results are sent as the local broadcast "webview.qq.share" with code 0 success, 999 cancel or
 * -1 error.
 */
public class MQQ extends CordovaPlugin {
    private static final String APP_ID = "QQAPPID";

    public static MQQ mqq;

    private Tencent tencent;

    private final IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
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
        tencent = Tencent.createInstance(preferences.getString(APP_ID, ""), cordova.getActivity().getApplicationContext());
        mqq = this;
    }

    private void sendResult(int code) {
        Intent result = new Intent("webview.qq.share");
        result.putExtra("code", code);
        LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(result);
    }

    /**
     * A web page for QQ; type 0 is the SDK's default share type, any other value is passed on.
     */
    public Bundle getQQFriendParams(int type, String url, String title, String description, String imageUrl) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, type == 0 ? QQShare.SHARE_TO_QQ_TYPE_DEFAULT : type);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
        return params;
    }

    /**
     * A web page for QZone; type 0 is the SDK's image and text type, any other value is passed on.
     */
    public Bundle getQQZoneParams(int type, String url, String title, String description, String imageUrl) {
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, type == 0 ? QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT : type);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, description);
        ArrayList<String> images = new ArrayList<>();
        if (!TextUtils.isEmpty(imageUrl)) {
            images.add(imageUrl);
        }
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
        return params;
    }

    public void shareToQQ(Activity activity, Bundle params) {
        tencent.shareToQQ(activity, params, qqShareListener);
    }

    public void shareToZone(Activity activity, Bundle params) {
        tencent.shareToQzone(activity, params, qqShareListener);
    }

    public IUiListener getQqShareListener() {
        return qqShareListener;
    }
}
