package com.zalrevio.library_webview.bean;

import org.greenrobot.eventbus.EventBus;

/**
 * An event of the web screen, posted on EventBus: 1 opened, 2 closed, 3 refreshed, 4 shared
 * (args: share type), 5 Alipay order string (args: the string, or none), 6 closed by the page
 * (args: bound method, params).
 */
public class WebEvent {
    public final int code;
    public final Object[] args;

    public WebEvent(int code, Object... args) {
        this.code = code;
        this.args = args;
    }

    public static void post(int code, Object... args) {
        EventBus.getDefault().post(new WebEvent(code, args));
    }
}
