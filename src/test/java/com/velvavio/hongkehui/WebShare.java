package com.velvavio.hongkehui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalrevio.library_webview.R;
import com.zalrevio.library_webview.activity.WebActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens WebActivity through MWebView with a share config and picks share items as a user does.
 */
public class WebShare {
    public static final String URL = "https://example.com/page";

    private final Application app = RuntimeEnvironment.getApplication();
    public final PageBridge page;
    public final WebActivity web;

    public WebShare(MainActivity main) {
        page = new PageBridge(main);
        page.exec("MWebView", "open", "[{\"url\":\"" + URL + "\",\"share\":{\"title\":\"T\"}}]");
        web = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Picks item index of the share dialog and runs the main looper until the share's background
     * work is back: returns the activity it started, or null when it toasted instead.
     */
    public Intent pick(int index) throws InterruptedException {
        ShadowToast.reset();
        web.findViewById(R.id.share).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.share_items)).getChildAt(index).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null || ShadowToast.getLatestToast() != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The latest result the Cordova page received. */
    public String lastResult() {
        page.poll();
        return page.received.get(page.received.size() - 1);
    }
}
