/*
 * Checks that share results from the QQ, QZone and Weibo targets come back to WebShare as JSON
 * events. Each test asks WebShare.pick for a share intent and checks its package and extras. It
 * then hands a result back with Robolectric's receiveResult, either to share.web or to
 * MainActivity itself. Finally it reads the event string from lastResult.
 */
package com.zalrevio.library_webview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.openapi.IWBAPI;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.velvavio.hongkehui.MainActivity;
import com.velvavio.hongkehui.WebShare;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareInvokeTest {
    private ActivityController<MainActivity> main;
    private WebShare share;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so WebShare gets a live
        // activity; tearDown runs the rest of the lifecycle.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        share = new WebShare(main.get());
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /**
     * Builds the expected tail of an event, an outer code 4 wrapping the share's code and
     * shareType: event(0, 3) gives {"code":4,"data":{"code":0,"shareType":3}}.
     */
    private static String event(int code, int shareType) {
        return "{\"code\":4,\"data\":{\"code\":" + code + ",\"shareType\":" + shareType + "}}";
    }

    @Test
    public void qqAndQZoneResultsComeBackThroughWebActivity() throws Exception {
        Intent toQQ = share.pick(2);
        assertEquals("com.tencent.mobileqq", toQQ.getPackage());
        assertEquals(WebShare.URL, toQQ.getStringExtra(QQShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals("T", toQQ.getStringExtra(QQShare.SHARE_TO_QQ_TITLE));
        // The QQ result goes to share.web, not to MainActivity, and RESULT_OK is expected as code
        // 0; in every case here shareType is one more than the pick argument (2 gives 3, 3 gives
        // 4, 4 gives 5).
        shadowOf(share.web).receiveResult(toQQ, Activity.RESULT_OK, new Intent());
        // lastResult is also the assertion message, so a failure shows the actual event string.
        assertTrue(share.lastResult(), share.lastResult().endsWith(event(0, 3)));

        Intent toQZone = share.pick(3);
        assertEquals(WebShare.URL, toQZone.getStringExtra(QzoneShare.SHARE_TO_QQ_TARGET_URL));
        // A cancel with no data intent is expected as code 999.
        shadowOf(share.web).receiveResult(toQZone, Activity.RESULT_CANCELED, null);
        assertTrue(share.lastResult(), share.lastResult().endsWith(event(999, 4)));
    }

    @Test
    public void weiboResultsComeBackThroughThePlugin() throws Exception {
        Intent toWeibo = share.pick(4);
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        assertEquals(WebShare.URL, toWeibo.getStringExtra("actionUrl"));
        assertEquals("T", toWeibo.getStringExtra("title"));
        // Weibo's result goes to MainActivity with the stub's result extra set to 0, which the
        // stub's doResultIntent turns into onComplete.
        shadowOf(main.get()).receiveResult(toWeibo, Activity.RESULT_OK, new Intent().putExtra(IWBAPI.RESULT_CODE, 0));
        assertTrue(share.lastResult(), share.lastResult().endsWith(event(0, 5)));

        // A new pick starts a fresh request for result for the cancel to answer.
        toWeibo = share.pick(4);
        shadowOf(main.get()).receiveResult(toWeibo, Activity.RESULT_CANCELED, null);
        assertTrue(share.lastResult(), share.lastResult().endsWith(event(999, 5)));
    }
}
