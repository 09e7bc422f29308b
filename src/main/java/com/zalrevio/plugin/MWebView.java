/*
 * Bridges Cordova JavaScript calls to native web and payment screens and reports what happens
 * there back to JavaScript. onExecute maps the action string to an Action constant, checks the
 * JSON argument and starts WebActivity or ALiPayActivity. Results arrive later as WebEvent posts,
 * handled on the main thread by onWebEvent, which answers through the plugin's contextCallback or
 * runs JavaScript in the Cordova web view. Share results come through a local broadcast receiver
 * that is created on first use and remembers the last share type. The EventBus registration in
 * initialize is paired with the unregister in onDestroy.
 */
package com.zalrevio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_webview.activity.ALiPayActivity;
import com.zalrevio.library_webview.activity.WebActivity;
import com.zalrevio.library_webview.bean.ShareResult;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class MWebView extends BaseCordovaPlugin {

    /**
     * Stays null until the first share event that carries a share type, which is why onDestroy
     * checks it before unregistering.
     */
    private BroadcastReceiverImpl mReceiver;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Without this registration onWebEvent receives no WebEvent posts, so results from the
        // started activities would never reach JavaScript.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops events from being delivered to a plugin that
        // is being torn down.
        EventBus.getDefault().unregister(this);
        if (mReceiver != null) {
            mReceiver.unregisterReceiver();
        }
        super.onDestroy();
    }


    /**
     * Constant names must match the action strings sent from JavaScript exactly, because valueOf
     * is case-sensitive.
     */
    private enum Action {
        open,
        openWithAnimation,
        getAliPayOrderString
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        Action action;
        try {
            // An unknown action name throws here and the method returns false to signal that it
            // did not handle the action.
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (action) {
            case open: {
                WebConfig config = GsonInit.fromJson(params.getJSONObject(0).toString(), WebConfig.class);
                // An empty or null result means the config passed its checks; any other text goes
                // back to JavaScript as the error.
                String vaild = config.vaild();

                if (TextUtils.isEmpty(vaild)) {
                    // No success reply is sent here; the outcome arrives later through onWebEvent
                    // codes 1 to 3.
                    WebActivity.start(activity, config);
                } else {
                    contextCallback.error(vaild);
                }
                break;
            }
            case openWithAnimation: {
                contextCallback.error("Android端暂不支持");
                break;
            }
            case getAliPayOrderString: {
                String url = params.getJSONObject(0).getString("url");
                if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                    contextCallback.error("url地址不合法");
                } else {
                    // The order string itself comes back later through event code 5.
                    ALiPayActivity.start(activity, url);
                }
                break;
            }
        }
        return true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebEvent(WebEvent event) {
        switch (event.code) {
            //opened
            case 1: {
                contextCallback.success(true, 1);
                break;
            }

            //closed
            case 2: {
                contextCallback.success(true, 2);
                break;
            }

            //refreshed
            case 3: {
                contextCallback.success(true, 3);
                break;
            }

            //share
            case 4:
                // The first argument holds the share type; without it no receiver is created and
                // nothing is recorded.
                if (event.args != null && event.args.length > 0 && event.args[0] != null) {
                    if (mReceiver == null) {
                        mReceiver = new BroadcastReceiverImpl(activity);
                        mReceiver.registerReceiver();
                    }

                    // The stored type is attached to the broadcast result that arrives later; a
                    // second share before that result overwrites it.
                    mReceiver.setShareType((int) event.args[0]);
                }

                break;

            //Alipay order string
            case 5:
                // A missing order string is reported with code -1, and the return keeps the
                // success call below from running.
                if (event.args == null || event.args.length == 0 || event.args[0] == null) {
                    contextCallback.error(-1, "获取失败,请检查网络或是否是有效的url支付");
                    return;
                }

                contextCallback.success(event.args[0].toString());
                break;
            //javascript call method
            case 6:
                // Exactly two arguments are expected: the JavaScript function name and an optional
                // argument.
                if (event.args == null || event.args.length != 2) {
                    return;
                }

                Object method = event.args[0];
                if (method == null) {
                    return;
                }

                Object params = event.args[1];
                if (params == null) {
                    // With no argument the function is called with empty parentheses, so method
                    // "refresh" runs javascript:refresh().
                    webView.loadUrlIntoView(String.format(Locale.getDefault(), "javascript:%s()", method.toString()), false);
                } else {
                    // escape the argument so it stays inside the single-quoted JS string literal
                    String escaped = params.toString().replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // For method "show" and argument it's, the escaped call becomes
                    // javascript:show('it\'s').
                    webView.loadUrlIntoView(String.format(Locale.getDefault(), "javascript:%s('%s')", method.toString(), escaped), false);
                }

                break;

            default:
                break;
        }

    }

    /**
     * A non-static inner class, so onReceive can reply through the plugin's contextCallback.
     */
    private class BroadcastReceiverImpl extends BroadcastReceiver {

        private int shareType;
        private Context context;
        private static final String QQ = "webview.qq.share";
        private static final String WEI_XIN = "webview.weixin.share";
        private static final String WEI_BO = "webview.weibo.share";

        BroadcastReceiverImpl(Context context) {
            this.context = context;
        }

        /**
         * Registering through LocalBroadcastManager means only broadcasts sent inside this app
         * with one of the three share actions arrive.
         */
        void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WEI_XIN);
            filter.addAction(WEI_BO);
            filter.addAction(QQ);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        void unregisterReceiver() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        void setShareType(int shareType) {
            this.shareType = shareType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions produce the same result shape; the action is not copied into it,
            // so only the stored shareType identifies the share.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                ShareResult result = new ShareResult();
                // A missing "code" extra is reported as -1.
                result.setCode(intent.getIntExtra("code", -1));
                result.setShareType(shareType);
                contextCallback.success(true, 4, GsonInit.toJson(result));
            }
        }
    }
}
