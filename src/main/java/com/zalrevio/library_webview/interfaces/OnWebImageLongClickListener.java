package com.zalrevio.library_webview.interfaces;

import android.webkit.WebView;

public interface OnWebImageLongClickListener {

    /**
     * An image of the page was long-pressed; webView.getHitTestResult() holds its address.
     */
    void onWebImageLongClick(WebView webView);
}
