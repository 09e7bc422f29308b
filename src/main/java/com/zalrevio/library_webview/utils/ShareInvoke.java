/*
 * Shares a web page (URL, title, description and thumbnail) to WeChat, WeChat Moments, QQ, Qzone
 * or Weibo by calling plugin classes through reflection, so this library never references them at
 * compile time. Each share runs its reflective calls inside an RxJava map on an io thread and
 * reports back on the main thread through ShareObserver, which shows the loading view on subscribe
 * and hides it on completion or error, toasting the error message. For QQ callbacks to arrive, the
 * host activity must forward its results to onActivityResult, which uses checkRequestCode to pick
 * out Tencent request codes.
 */
package com.zalrevio.library_webview.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.zalrevio.library_webview.bean.WebConfig;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享功能
 */
public class ShareInvoke {
    /**
     * 微信分享
     *
     * @param activity
     * @param shareBean
     * @param scene
     */
    private static void shareToWeiXin(final Activity activity, final View loadView, final WebConfig.Share shareBean, final int scene) {
        // The whole share, lookup included, happens inside map, so any reflective failure such as
        // a missing plugin class or method becomes an onError call and a toast instead of a crash.
        Observable.just(shareBean)
                .map(new Function<WebConfig.Share, Boolean>() {
                    @Override
                    public Boolean apply(WebConfig.Share share) throws Exception {
                        // The plugin receives a two-element array: index 0 holds the page fields
                        // as a JSON object and index 1 holds the scene number.
                        JSONArray params = new JSONArray();
                        JSONObject shareParam = new JSONObject();
                        shareParam.put("webpageUrl", share.getWebpageUrl());//目标Url
                        shareParam.put("title", share.getTitle());//标题
                        shareParam.put("description", share.getDescription());//描述
                        shareParam.put("thumbData", share.getThumbData());//缩略图
                        params.put(shareParam);
                        params.put(scene);
                        Class clazz = Class.forName("com.zalrevio.plugin.mweixin.MWeixin");
                        Method installed = clazz.getMethod("isInstalled");
                        Method shareMethod = clazz.getMethod("shareWeb", JSONArray.class);
                        Field mWeixin = clazz.getField("mWeixin");
                        // The null receiver needs the plugin's mWeixin field to be static.
                        Object obj = mWeixin.get(null);
                        // The installed check runs before shareWeb, and its IllegalStateException
                        // message is what the user sees in the toast.
                        boolean isInstalled = (boolean) installed.invoke(obj);
                        if (!isInstalled)
                            throw new IllegalStateException("请安装微信客户端");
                        shareMethod.invoke(obj, params);
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ShareObserver(activity, loadView));
    }

    /**
     * 分享到微信好友
     *
     * @param activity
     * @param loadView
     * @param shareBean
     */
    public static void toWeChat(final Activity activity, final View loadView, final WebConfig.Share shareBean) {
        // Scene 0 is the value used for sharing to a single WeChat friend; toPengYouQuan uses 1
        // for the same path.
        shareToWeiXin(activity, loadView, shareBean, 0);
    }

    /**
     * 分享到朋友圈
     *
     * @param activity
     * @param loadView
     * @param shareBean
     */
    public static void toPengYouQuan(final Activity activity, final View loadView, final WebConfig.Share shareBean) {
        shareToWeiXin(activity, loadView, shareBean, 1);
    }

    /**
     * isQzone only selects which pair of plugin methods is used; both branches build a Bundle from
     * the same share fields and then hand it to the plugin together with the activity.
     */
    private static void shareToQQ(final Activity activity, final View loadView, final WebConfig.Share shareBean, final boolean isQzone) {
        Observable.just(shareBean)
                .map(new Function<WebConfig.Share, Boolean>() {
                    @Override
                    public Boolean apply(WebConfig.Share share) throws Exception {
                        // Unlike the WeChat path there is no installed check here, so any refusal
                        // has to come from the plugin itself as an exception.
                        Class clazz = Class.forName("com.zalrevio.plugin.mqq.MQQ");
                        Field mQQ = clazz.getField("mqq");
                        Object qq = mQQ.get(null);
                        if (isQzone) {
                            Method qZoneMethod = clazz.getMethod("getQQZoneParams", int.class, String.class, String.class, String.class, String.class);
                            Method toZoneMethod = clazz.getMethod("shareToZone", Activity.class, Bundle.class);
                            // The share call receives the activity but runs on the io thread,
                            // because subscribeOn applies to this map step.
                            Bundle bundle = (Bundle) qZoneMethod.invoke(qq, 0, share.getWebpageUrl(), share.getTitle(), share.getDescription(), share.getThumbData());
                            toZoneMethod.invoke(qq, activity, bundle);
                        } else {
                            // The leading int argument is always 0 in both branches, followed by
                            // URL, title, description and thumbnail in that order.
                            Method friendMethod = clazz.getMethod("getQQFriendParams", int.class, String.class, String.class, String.class, String.class);
                            Method toQQMethod = clazz.getMethod("shareToQQ", Activity.class, Bundle.class);
                            Bundle bundle = (Bundle) friendMethod.invoke(qq, 0, share.getWebpageUrl(), share.getTitle(), share.getDescription(), share.getThumbData());
                            toQQMethod.invoke(qq, activity, bundle);
                        }
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ShareObserver(activity, loadView));
    }

    /**
     * 分享到QQ
     *
     * @param activity
     * @param loadView
     * @param shareBean
     */
    public static void toQQ(final Activity activity, final View loadView, final WebConfig.Share shareBean) {
        // Passing false routes to the QQ friend branch of shareToQQ; toQZone passes true for the
        // Qzone branch.
        shareToQQ(activity, loadView, shareBean, false);
    }

    /**
     * 分享到QQ空间
     *
     * @param activity
     * @param loadView
     * @param shareBean
     */
    public static void toQZone(final Activity activity, final View loadView, final WebConfig.Share shareBean) {
        shareToQQ(activity, loadView, shareBean, true);
    }

    /**
     * 分享到微博
     *
     * @param activity
     * @param loadView
     * @param shareBean
     */
    public static void toWeiBo(final Activity activity, final View loadView, final WebConfig.Share shareBean) {
        // Weibo gets the same JSON object as WeChat but no scene element and no installed check,
        // so the array has exactly one element.
        Observable.just(shareBean)
                .map(new Function<WebConfig.Share, Boolean>() {
                    @Override
                    public Boolean apply(WebConfig.Share share) throws Exception {
                        JSONArray params = new JSONArray();
                        JSONObject shareParam = new JSONObject();
                        shareParam.put("webpageUrl", share.getWebpageUrl());//目标Url
                        shareParam.put("title", share.getTitle());//标题
                        shareParam.put("description", share.getDescription());//描述
                        shareParam.put("thumbData", share.getThumbData());//缩略图
                        params.put(shareParam);
                        Class clazz = Class.forName("com.zalrevio.plugin.sinaweibo.MSinaWeibo");
                        Field mWeibo = clazz.getField("mMSinaWeibo");
                        Object sinaweibo = mWeibo.get(null);
                        Method shareMethod = clazz.getMethod("shareWeb", JSONArray.class);
                        shareMethod.invoke(sinaweibo, params);
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ShareObserver(activity, loadView));
    }

    /**
     * Returns true only when the Tencent Constants class can be loaded and the code equals one of
     * the four named constants; a missing class or field is caught and yields false.
     */
    public static boolean checkRequestCode(int requestCode) {
        try {
            Class clazz = Class.forName("com.tencent.connect.common.Constants");
            if (clazz != null) {
                // stops at the first matching Tencent request code
                String[] names = {"REQUEST_LOGIN", "REQUEST_APPBAR", "REQUEST_QQ_SHARE", "REQUEST_QZONE_SHARE"};
                // For example, a code equal to REQUEST_QQ_SHARE returns true on the third name,
                // and REQUEST_QZONE_SHARE is never read.
                for (String name : names) {
                    Field field = clazz.getField(name);
                    int code = field.getInt(null);
                    if (requestCode == code) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Results whose codes are not Tencent request codes are ignored, so this can be called for
     * every activity result.
     */
    public static void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        boolean isTencentRequest = checkRequestCode(requestCode);
        if (isTencentRequest)
            try {
                Class clazz = Class.forName("com.tencent.tauth.Tencent");
                Class uiListener = Class.forName("com.tencent.tauth.IUiListener");
                // The parameter list must match exactly, so the listener type is loaded by name
                // rather than written as a class literal.
                Method onActivityResultData = clazz.getMethod("onActivityResultData", int.class, int.class, Intent.class, uiListener);


                Class qqClass = Class.forName("com.zalrevio.plugin.mqq.MQQ");
                Field mQQ = qqClass.getField("mqq");
                Object qq = mQQ.get(null);
                Method getQqShareListener = qqClass.getMethod("getQqShareListener");
                // The plugin owns the listener that receives the QQ share outcome; it is fetched
                // fresh on each result.
                Object listener = getQqShareListener.invoke(qq);
                // Tencent.onActivityResultData is static, hence the null receiver; failures are
                // only printed and never reach the caller.
                onActivityResultData.invoke(null, requestCode, resultCode, data, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Ties a share pipeline to its UI: it shows the optional loading view on subscribe and hides
     * it again on either terminal event.
     */
    private static class ShareObserver<T> implements Observer<T> {
        private Activity activity;
        private View loadView;

        /**
         * The activity is kept for the error toast, and the loading view may be null when the
         * caller has none.
         */
        ShareObserver(Activity activity, View loadView) {
            this.activity = activity;
            this.loadView = loadView;
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (loadView != null)
                loadView.setVisibility(View.VISIBLE);
        }

        /**
         * The Boolean emitted by the share map is ignored because only completion or failure
         * matter to the UI.
         */
        @Override
        public void onNext(T t) {
        }

        @Override
        public void onError(Throwable e) {
            // The toast shows the raw exception message, such as the install prompt thrown by the
            // WeChat path.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            if (loadView != null)
                loadView.setVisibility(View.GONE);
        }

        @Override
        public void onComplete() {
            // Completion follows the single true emission, so the loading view is hidden only
            // after the share call has returned.
            if (loadView != null)
                loadView.setVisibility(View.GONE);
        }
    }
}
