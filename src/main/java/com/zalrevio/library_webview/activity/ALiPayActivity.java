package com.zalrevio.library_webview.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.zalrevio.library_webview.bean.WebEvent;

/**
 * Opens an Alipay H5 pay page and hands each address it goes to to the Alipay SDK. The first
 * one that yields an order string is posted as event 5 and the screen closes; a page that fails
 * to load posts event 5 without it.
 */
public class ALiPayActivity extends Activity {
    private static final String URL = "url";

    public static void start(Context context, String url) {
        Intent starter = new Intent(context, ALiPayActivity.class);
        starter.putExtra(URL, url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return fetchOrderInfo(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebEvent.post(5);
                finish();
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra(URL);
        if (!fetchOrderInfo(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Posts the order string of url and closes, returning true, when the SDK finds one in it.
     */
    private boolean fetchOrderInfo(String url) {
        String orderInfo = new PayTask(this).fetchOrderInfoFromH5PayUrl(url);
        if (TextUtils.isEmpty(orderInfo)) {
            return false;
        }
        WebEvent.post(5, orderInfo);
        finish();
        return true;
    }
}
