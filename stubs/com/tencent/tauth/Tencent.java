/*
 * Stand-in for the QQ Connect SDK's Tencent class, which no registry here serves: only the members
 * this app calls. A share starts QQ's activity for a result with the params in its extras; the
 * result handed back is turned into success, cancel or error.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, Constants.REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, Constants.REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).putExtras(params).putExtra("appId", appId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * RESULT_OK is a success (the result's extras go to onComplete), RESULT_CANCELED a cancel,
     * any other result code an error.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null ? null : data.getExtras());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "share failed", null));
        }
        return true;
    }
}
