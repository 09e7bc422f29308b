/*
 * Tests WebActivity the way the Cordova page uses it. Each test sends MWebView calls through
 * PageBridge, brings up the activity the call starts and drives it through its views, its web view
 * shadow and its clients. It then checks what the screen shows and the event messages the page
 * receives on the call's callback. The asserted codes are 1 when the screen opens, 2 when it
 * leaves, 3 on refresh and 4 for a share result. The last test covers ALiPayActivity, which
 * answers getAliPayOrderString with either success or failure.
 */
package com.zalrevio.library_webview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velvavio.hongkehui.MainActivity;
import com.velvavio.hongkehui.PageBridge;
import com.zalrevio.library_webview.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "https://example.com/page";

    /**
     * A new MainActivity and bridge for every test, so callback numbering and received messages
     * start empty.
     */
    private ActivityController<MainActivity> main;
    private PageBridge page;
    /**
     * Callback id of the latest open or getAliPayOrderString call; events() filters on it.
     */
    private String callbackId;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        page = new PageBridge(main.get());
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** Sends MWebView.open and brings up the activity it starts. */
    private WebActivity open(String config) {
        // open replaces callbackId, so events() called afterwards counts only the messages for
        // this screen.
        callbackId = page.exec("MWebView", "open", "[" + config + "]");
        // MWebView.open only starts the activity; Robolectric records the intent, and the activity
        // has to be built here to run.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** The event codes the page received on the latest call's callback. */
    private List<Integer> events() throws Exception {
        page.poll();
        List<Integer> codes = new ArrayList<>();
        for (String message : page.received) {
            String[] parts = message.split(" ", 3);
            // The payload is the third space-separated field. Only JSON object payloads carry an
            // event code; string payloads such as error texts begin with a type letter and are
            // skipped.
            if (parts[1].equals(callbackId) && parts[2].startsWith("{")) {
                codes.add(new JSONObject(parts[2]).getInt("code"));
            }
        }
        return codes;
    }

    /**
     * Messages are kept in arrival order, so the last one answers the most recent step.
     */
    private String lastMessage() {
        page.poll();
        return page.received.get(page.received.size() - 1);
    }

    private static ShadowWebView web(WebActivity activity) {
        // The shadow exposes the loaded URLs, the counts of back and reload calls, and the
        // installed clients.
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    @Test
    public void openStartsTheScreenOrAnswersTheError() throws Exception {
        WebActivity activity = open("{\"url\":\"" + URL + "\"}");
        assertEquals(URL, web(activity).getLastLoadedUrl());
        // Opening reports exactly one event, code 1.
        assertEquals("[1]", events().toString());

        page.exec("MWebView", "open", "[{\"title\":\"no url\"}]");
        // A config without url is answered with a failure message (F, keep 0), and no screen is
        // started.
        assertTrue(lastMessage().startsWith("F0"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        page.exec("MWebView", "openWithAnimation", "[{\"url\":\"" + URL + "\"}]");
        // openWithAnimation answers with a string payload instead of opening anything.
        assertTrue(lastMessage().endsWith(" sAndroid端暂不支持"));
    }

    @Test
    public void navBarSettingsAreApplied() {
        // Every option here is on: landscape, floating back button, refresh icon, a share config,
        // and a nav bar with title, colors and barPosition 1.
        WebActivity activity = open("{\"url\":\"" + URL + "\",\"forceLandSpace\":true,\"showFloatReturn\":true,"
                + "\"showRefresh\":true,\"share\":{},\"navBar\":{\"barTitle\":\"Title\",\"barTitleColor\":\"#FF0000\","
                + "\"barColor\":\"#0000FF\",\"barPosition\":1}}");
        TextView title = (TextView) activity.findViewById(R.id.title);
        assertEquals("Title", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) activity.findViewById(R.id.nav_bar).getBackground()).getColor());
        View content = activity.findViewById(R.id.content);
        ViewGroup parent = (ViewGroup) content.getParent();
        // With barPosition 1 the content view ends up as the last child of its parent.
        assertEquals(content, parent.getChildAt(parent.getChildCount() - 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        for (int id : new int[]{R.id.float_back, R.id.refresh_icon, R.id.share, R.id.progress_view}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // In this setup the text refresh button stays hidden while the icon shows.
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_text).getVisibility());

        WebActivity untitled = open("{\"url\":\"" + URL + "\",\"progressHide\":true}");
        // With no barTitle, the title follows the page title reported to the chrome client.
        web(untitled).getWebChromeClient().onReceivedTitle(null, "Page title");
        assertEquals("Page title", ((TextView) untitled.findViewById(R.id.title)).getText().toString());
        // progressHide true hides the progress bar, which was visible in the first setup.
        assertEquals(View.GONE, untitled.findViewById(R.id.progress_view).getVisibility());
    }

    @Test
    public void backGoesBackInPageFirstAndCloseLeaves() throws Exception {
        WebActivity activity = open("{\"url\":\"" + URL + "\"}");
        // Back goes back inside the page while the web view can go back, and finishes the screen
        // only when it cannot.
        web(activity).setCanGoBack(true);
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving by back adds code 2 after the open code 1.
        assertEquals("[1, 2]", events().toString());

        WebActivity closed = open("{\"url\":\"" + URL + "\"}");
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());
        // The close button also reports 2; the list is again [1, 2] because open switched
        // callbackId to the second screen.
        assertEquals("[1, 2]", events().toString());
    }

    @Test
    public void refreshReloadsOrLoadsTheRefreshUrl() throws Exception {
        WebActivity activity = open("{\"url\":\"" + URL + "\",\"showRefresh\":true}");
        activity.findViewById(R.id.refresh_icon).performClick();
        // The icon reloads the current page and reports code 3.
        assertEquals(1, web(activity).getReloadInvocations());
        assertEquals("[1, 3]", events().toString());

        activity = open("{\"url\":\"" + URL + "\",\"refresh\":{\"url\":\"https://example.com/other\",\"title\":\"刷新\"}}");
        activity.findViewById(R.id.refresh_text).performClick();
        // A refresh object with a url loads that url in this web view.
        assertEquals("https://example.com/other", web(activity).getLastLoadedUrl());
        assertEquals("[1, 3]", events().toString());

        // target 2 hands the refresh url to an outside ACTION_VIEW activity and leaves the web
        // view on the original page.
        activity = open("{\"url\":\"" + URL + "\",\"refresh\":{\"url\":\"https://example.com/other\",\"target\":2,\"title\":\"刷新\"}}");
        activity.findViewById(R.id.refresh_text).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/other", browser.getDataString());
        assertEquals(URL, web(activity).getLastLoadedUrl());
        assertEquals("[1, 3]", events().toString());
    }

    @Test
    public void failedLoadShowsTheErrorPageUntilARefreshLoads() {
        WebActivity activity = open("{\"url\":\"" + URL + "\"}");
        WebViewClient client = web(activity).getWebViewClient();
        View errorPage = activity.findViewById(R.id.error_page);
        // An error followed by the page finishing shows the error page; after the refresh button
        // reloads, the next finish hides it again.
        client.onReceivedError(null, -2, "offline", URL);
        client.onPageFinished(null, URL);
        assertEquals(View.VISIBLE, errorPage.getVisibility());

        activity.findViewById(R.id.error_check_network).performClick();
        // The check network button opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.error_refresh_page).performClick();
        assertEquals(1, web(activity).getReloadInvocations());
        client.onPageFinished(null, URL);
        assertEquals(View.GONE, errorPage.getVisibility());
    }

    @Test
    public void copyLinkCopiesThePageUrlAndReportsTheShare() throws Exception {
        WebActivity activity = open("{\"url\":\"" + URL + "\",\"share\":{\"title\":\"T\"}}");
        activity.findViewById(R.id.share).performClick();
        ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.share_items);
        // Item 5 of the share dialog copies the page url to the clipboard.
        items.getChildAt(5).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The screen listens to the WeChat share broadcast and relays a result with code 4, the
        // share code and shareType 6 after the copy item.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("webview.weixin.share").putExtra("code", 0));
        assertTrue(lastMessage(), lastMessage().endsWith("{\"code\":4,\"data\":{\"code\":0,\"shareType\":6}}"));
    }

    @Test
    public void pageCloseCallsTheBoundMethodInTheCordovaPage() throws Exception {
        WebActivity activity = open("{\"url\":\"" + URL + "\",\"bindCallMethod\":\"onWebClosed\"}");
        // The page calls close on the XWebView JavaScript interface; reflection reaches the method
        // the way the page would.
        Object js = web(activity).getJavascriptInterface("XWebView");
        java.lang.reflect.Method close = js.getClass().getMethod("close", String.class);
        close.setAccessible(true);
        close.invoke(js, "it's done");
        // poll idles the main looper, so the posted close work and the load in the Cordova web
        // view have run before the asserts.
        page.poll();
        assertTrue(activity.isFinishing());
        // The close argument is wrapped in single quotes, with its own quote escaped, and passed
        // to the bound method in the main web view, id 100.
        assertEquals("javascript:onWebClosed('it\\'s done')",
                shadowOf((WebView) main.get().findViewById(100)).getLastLoadedUrl());
    }

    @Test
    public void longPressOnAnImageAsksToSaveItWhenEnabled() {
        // The same long press on an image returns true in both cases; only with addImageLongPress
        // true does a save dialog show.
        for (boolean enabled : new boolean[]{false, true}) {
            WebActivity activity = open("{\"url\":\"" + URL + "\",\"addImageLongPress\":" + enabled + "}");
            WebView webView = (WebView) activity.findViewById(R.id.web_view);
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, URL + ".png"));
            assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(enabled, dialog != null && dialog.isShowing());
        }
    }

    @Test
    public void clearCookieClearsCookiesOnClose() {
        CookieManager.getInstance().setCookie(URL, "session=1");
        WebActivity activity = open("{\"url\":\"" + URL + "\",\"clearCookie\":true}");
        // A second activity on the same intent is destroyed here; with clearCookie set, its
        // destroy removes the cookie set before.
        Robolectric.buildActivity(WebActivity.class, activity.getIntent()).setup().destroy();
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    private static WebViewClient payClient(ALiPayActivity pay) {
        // The web view has no id, so it is found as the first child of the content frame.
        return shadowOf((WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0)).getWebViewClient();
    }

    @Test
    public void aliPayOrderStringComesFromThePayAddress() throws Exception {
        page.exec("MWebView", "getAliPayOrderString", "[{\"url\":\"ftp://example.com\"}]");
        // An ftp address is rejected at once with a string message.
        assertTrue(lastMessage().endsWith(" surl地址不合法"));

        callbackId = page.exec("MWebView", "getAliPayOrderString", "[{\"url\":\"" + URL + "\"}]");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ALiPayActivity pay = Robolectric.buildActivity(ALiPayActivity.class, intent).setup().get();
        WebViewClient client = payClient(pay);
        // Ordinary page links stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://example.com/next"));
        // A cashier address carrying the assign target and sign parameters is intercepted; it ends
        // the activity and answers the call with a success whose string holds new_external_info.
        assertTrue(client.shouldOverrideUrlLoading(null, "https://mclient.alipay.com/cashier/mobilepay.htm?"
                + "alipay_exterface_invoke_assign_target=invoke_abc&alipay_exterface_invoke_assign_sign=_sign"));
        assertTrue(pay.isFinishing());
        assertTrue(lastMessage(), lastMessage().startsWith("S0") && lastMessage().contains(" snew_external_info=="));

        callbackId = page.exec("MWebView", "getAliPayOrderString", "[{\"url\":\"" + URL + "\"}]");
        pay = Robolectric.buildActivity(ALiPayActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        client = payClient(pay);
        // A load error ends the call with a failure whose JSON has code -1.
        client.onReceivedError(null, -2, "offline", URL);
        assertTrue(lastMessage(), lastMessage().startsWith("F0") && lastMessage().contains("\"code\":-1"));
    }
}
