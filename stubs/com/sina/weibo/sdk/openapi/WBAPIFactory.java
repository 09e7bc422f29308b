/*
 * Stand-in for the Weibo SDK's WBAPIFactory (see IWBAPI).
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final int REQUEST_SHARE = 10201;

    public static IWBAPI createWBAPI(Context context) {
        return new IWBAPI() {
            private AuthInfo authInfo;

            @Override
            public void registerApp(Context context, AuthInfo authInfo) {
                this.authInfo = authInfo;
            }

            @Override
            public void shareMessage(Activity activity, WeiboMultiMessage message, boolean isOnlyClient) {
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
                        .putExtra("appKey", authInfo == null ? null : authInfo.getAppKey());
                if (message.mediaObject != null) {
                    intent.putExtra("identify", message.mediaObject.identify)
                            .putExtra("actionUrl", message.mediaObject.actionUrl)
                            .putExtra("title", message.mediaObject.title)
                            .putExtra("description", message.mediaObject.description);
                }
                activity.startActivityForResult(intent, REQUEST_SHARE);
            }

            @Override
            public void doResultIntent(Intent data, WbShareCallback callback) {
                int code = data == null ? 1 : data.getIntExtra(RESULT_CODE, -1);
                if (code == 0) {
                    callback.onComplete();
                } else if (code == 1) {
                    callback.onCancel();
                } else {
                    callback.onError(new UiError(code, "share failed", null));
                }
            }
        };
    }
}
