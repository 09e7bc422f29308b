/*
 * Stand-in for the Weibo SDK's AuthInfo (see com.sina.weibo.sdk.openapi.IWBAPI).
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public final class AuthInfo {
    private final String appKey;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
