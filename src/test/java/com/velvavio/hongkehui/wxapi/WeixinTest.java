/*
 * Tests the WeChat response activities and the share path by capturing broadcasts from
 * LocalBroadcastManager. Each response is built as an SDK response object, packed into an intent
 * by the SDK's own MMessageActV2 channel and delivered by creating WXEntryActivity or
 * WXPayEntryActivity with that intent. Idling the main looper then lets the local broadcasts reach
 * the receiver registered in setUp. The share test installs a fake WeChat package and follows a
 * share from the web screen to WeChat, and WeChat's answer back to the Cordova page.
 */
package com.velvavio.hongkehui.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.velvavio.hongkehui.MainActivity;
import com.velvavio.hongkehui.WebShare;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Built fresh before each test and destroyed after it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The receiver listens to the two general WeChat result actions and to the share action
        // that the web screen uses.
        IntentFilter filter = new IntentFilter("weixin.success.action");
        filter.addAction("weixin.fail.action");
        filter.addAction("webview.weixin.share");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records action, code and msg as one string; a missing code reads as 1 and a
                // missing msg as null, which the expected strings below rely on.
                broadcasts.add(intent.getAction() + " " + intent.getIntExtra("code", 1) + " " + intent.getStringExtra("msg"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** The intent WeChat sends to target with resp, built by the SDK's own channel. */
    private Intent fromWeChat(Class<? extends Activity> target, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = target.getName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // MMessageActV2.send only starts an activity, which Robolectric records; the recorded
        // intent is taken back and given the wx_token_key extra before it is delivered.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    private void receive(Class<? extends Activity> target, BaseResp resp, int errCode) {
        resp.errCode = errCode;
        // create runs onCreate with the built intent; no later lifecycle step is used.
        Robolectric.buildActivity(target, fromWeChat(target, resp)).create();
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver sees
        // nothing until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entryActivityBroadcastsAuthMiniProgramAndShareResponses() {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "CODE";
        receive(WXEntryActivity.class, auth, BaseResp.ErrCode.ERR_OK);
        receive(WXEntryActivity.class, new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED);
        receive(WXEntryActivity.class, new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "ext";
        receive(WXEntryActivity.class, mini, BaseResp.ErrCode.ERR_OK);
        receive(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        receive(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL);
        receive(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_SENT_FAILED);
        // Seven responses give ten broadcasts because each of the three share responses also sends
        // webview.weixin.share: 0 on success, 999 on cancel and -1 on failure.
        assertEquals(10, broadcasts.size());
        assertTrue(broadcasts.get(0), broadcasts.get(0).startsWith("weixin.success.action 1 {\"code\":\"CODE\""));
        assertEquals("weixin.fail.action -1 授权失败", broadcasts.get(1));
        assertEquals("weixin.fail.action 999 取消授权", broadcasts.get(2));
        assertEquals("weixin.success.action 1 ext", broadcasts.get(3));
        // A share success sends the general success action without msg, then the share action with
        // code 0, and shows a toast.
        assertEquals("weixin.success.action 1 null", broadcasts.get(4));
        assertEquals("webview.weixin.share 0 null", broadcasts.get(5));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals("weixin.fail.action 999 取消分享", broadcasts.get(6));
        assertEquals("webview.weixin.share 999 null", broadcasts.get(7));
        assertEquals("weixin.fail.action -1 分享失败", broadcasts.get(8));
        assertEquals("webview.weixin.share -1 null", broadcasts.get(9));
    }

    @Test
    public void payEntryActivityBroadcastsPayResponses() {
        PayResp paid = new PayResp();
        paid.returnKey = "KEY";
        // Pay errCode 0 gives success with returnKey as msg; -1 and -2 both give the fail action
        // with code 999, each with its own message.
        receive(WXPayEntryActivity.class, paid, 0);
        receive(WXPayEntryActivity.class, new PayResp(), -1);
        receive(WXPayEntryActivity.class, new PayResp(), -2);
        assertEquals("[weixin.success.action 1 KEY, weixin.fail.action 999 支付失败, weixin.fail.action 999 支付取消]",
                broadcasts.toString());
    }

    @Test
    public void shareWithoutWeChatToastsAndWithWeChatReachesIt() throws Exception {
        // With no WeChat package installed, picking the first share item only shows a toast.
        new WebShare(main.get()).pick(0);
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());

        // The fake com.tencent.mm package gets the signature held in this SDK constant, after
        // which the share below reaches it.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        WebShare share = new WebShare(main.get());
        // Item 1 sends to moments, as the scene extra asserts.
        Intent toWeChat = share.pick(1);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("https://example.com/page", toWeChat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        // WeChat's answer reaches the Cordova page as event code 4, carrying share code 0 and
        // shareType 2 for this item.
        receive(WXEntryActivity.class, new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK);
        String result = share.lastResult();
        assertTrue(result, result.endsWith("{\"code\":4,\"data\":{\"code\":0,\"shareType\":2}}"));
    }
}
