package com.velvavio.hongkehui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;

/**
 * Talks to MainActivity's Cordova bridge the way cordova.js does: through the web view's
 * onJsPrompt with gap_init, gap and gap_poll.
 */
public class PageBridge {
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    private final SystemWebView webView;
    private final int secret;
    private int callbackId;
    /** Every message the page has received, each "S|F" keep(0/1) status " " callbackId " " payload. */
    public final List<String> received = new ArrayList<>();

    public PageBridge(Activity mainActivity) {
        webView = (SystemWebView) mainActivity.findViewById(100);
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    public CordovaWebView cordovaWebView() {
        return webView.getCordovaWebView();
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf((WebView) webView).getWebChromeClient().onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    /** Sends one call and returns its callback id; results that come back at once go to received. */
    public String exec(String service, String action, String jsonArgs) {
        String id = service + (++callbackId);
        received.addAll(decode(prompt(jsonArgs, "gap:" + new JSONArray().put(secret).put(service).put(action).put(id))));
        return id;
    }

    /** Runs the main looper, then reads the queued results into received and returns them. */
    public List<String> poll() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = decode(prompt("", "gap_poll:" + secret));
        received.addAll(messages);
        return messages;
    }

    private static List<String> decode(String encoded) {
        List<String> messages = new ArrayList<>();
        while (encoded != null && !encoded.isEmpty() && !encoded.equals("*")) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            messages.add(encoded.substring(space + 1, end));
            encoded = encoded.substring(end);
        }
        return messages;
    }

    /** Polls until callback id has count messages (or 10 s pass) and returns them. */
    public List<String> await(String id, int count) {
        long end = System.currentTimeMillis() + 10000;
        List<String> mine = new ArrayList<>();
        while (true) {
            poll();
            mine.clear();
            for (String message : received) {
                if (message.split(" ", 3)[1].equals(id)) {
                    mine.add(message);
                }
            }
            if (mine.size() >= count || System.currentTimeMillis() > end) {
                return mine;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return mine;
            }
        }
    }
}
