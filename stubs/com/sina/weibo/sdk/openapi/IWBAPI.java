/*
 * Stand-in for the Weibo SDK's IWBAPI (the served SDK needs Android-only native libraries and
 * Weibo's servers): only the members this app calls. shareMessage starts Weibo's activity for a
 * result with the message in its extras; doResultIntent turns the result handed back into
 * success, cancel or error.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {
    /** Result extra: 0 success, 1 cancel, anything else an error. */
    String RESULT_CODE = "wb_result_code";

    void registerApp(Context context, AuthInfo authInfo);

    void shareMessage(Activity activity, WeiboMultiMessage message, boolean isOnlyClient);

    void doResultIntent(Intent data, WbShareCallback callback);
}
