package com.zalrevio.library_webview.interfaces;

public interface OnWebCallEventListener {

    /**
     * The page asked to close the screen, handing over params.
     */
    void onWebClosed(String params);
}
