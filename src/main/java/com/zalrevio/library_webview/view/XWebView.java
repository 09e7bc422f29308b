/*
 * The constructor turns on JavaScript and DOM storage and registers the bridge, so every instance
 * exposes close to page script. The bridge's close is called on a WebView background thread, which
 * is why it moves to the UI thread of the activity given by setAnchorActivity before calling the
 * listener. Without an anchor activity or a listener, the call is dropped. Long presses are
 * checked with getHitTestResult, and only hits on images are consumed.
 */
package com.zalrevio.library_webview.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;

/**
 * A WebView with JavaScript on. The page closes the screen with window.XWebView.close(params),
 * which reaches onWebClosed(params) on the anchor activity's UI thread; a long press on an image
 * reaches onWebImageLongClick.
 */
public class XWebView extends WebView {
    private static final String JS_INTERFACE = "XWebView";

    private Activity anchorActivity;
    private OnWebCallEventListener onWebCallEventListener;
    private OnWebImageLongClickListener onWebImageLongClickListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // The bridge stays registered for the life of the view, so every page loaded into it, not
        // only the first, can call it.
        addJavascriptInterface(new JsInterface(), JS_INTERFACE);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit result describes the element last touched. Returning false for other
                // types lets the default long-press handling run.
                HitTestResult result = getHitTestResult();
                if (onWebImageLongClickListener != null && result != null
                        && (result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    onWebImageLongClickListener.onWebImageLongClick(XWebView.this);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * This must be set before the page calls close, or the call is ignored.
     */
    public void setAnchorActivity(Activity anchorActivity) {
        this.anchorActivity = anchorActivity;
    }

    public void setOnWebCallEventListener(OnWebCallEventListener onWebCallEventListener) {
        this.onWebCallEventListener = onWebCallEventListener;
    }

    public void setOnWebImageLongClickListener(OnWebImageLongClickListener onWebImageLongClickListener) {
        this.onWebImageLongClickListener = onWebImageLongClickListener;
    }

    private class JsInterface {

        @JavascriptInterface
        public void close(final String params) {
            if (anchorActivity == null || onWebCallEventListener == null) {
                return;
            }
            anchorActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener field is read when the runnable runs, not when close was
                    // called.
                    onWebCallEventListener.onWebClosed(params);
                }
            });
        }
    }
}
