/*
 * Shows a configurable in-app browser. start packs a WebConfig into the launching Intent and
 * onCreate reads it back. initView then wires the views and starts loading the configured url, and
 * processData styles the nav bar, progress, refresh and share controls from the same config. The
 * web view clients keep the error page and progress indicator in step with loading through the
 * shared loadError flag. User actions such as back, close, refresh, share, image long-press and
 * page-requested close are handled here, and several of them post numeric WebEvent codes.
 */
package com.zalrevio.library_webview.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalrevio.library_webview.R;
import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;
import com.zalrevio.library_webview.bean.WebEvent;
import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;
import com.zalrevio.library_webview.utils.ShareDialog;
import com.zalrevio.library_webview.utils.ShareInvoke;
import com.zalrevio.library_webview.view.ProgressView;
import com.zalrevio.library_webview.view.XWebView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class WebActivity extends AppCompatActivity implements View.OnClickListener, OnWebCallEventListener, OnWebImageLongClickListener, ShareDialog.OnItemClickListener {

    /**
     * Extra key shared by start and onCreate; both must use it for the config to round-trip
     * through the Intent.
     */
    private static final String WEB_CONFIG = "web_config";
    /**
     * Assigned only in onCreate from the Intent and read by nearly every handler afterwards.
     */
    private WebConfig webConfig;

    /**
     * Attaches webConfig as a Parcelable extra under WEB_CONFIG and starts this activity from the
     * caller's context.
     */
    public static void start(Context context, final WebConfig webConfig) {
        Intent starter = new Intent(context, WebActivity.class);
        starter.putExtra(WEB_CONFIG, webConfig);
        context.startActivity(starter);
    }

    @Override
    protected void onDestroy() {
        // CookieManager is process-wide, so when isClearCookie is set, other web views in the app
        // lose their cookies too.
        if (webConfig != null && webConfig.isClearCookie()) {
            CookieManager.getInstance().removeAllCookie();
        }
        // The web view is detached from its container before destroy, the order WebView.destroy
        // expects.
        if (mContent != null && mWebView != null) {
            mContent.removeView(mWebView);
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webConfig = getIntent().getParcelableExtra(WEB_CONFIG);
        // Landscape is requested only when the config forces it; otherwise the activity keeps its
        // declared orientation.
        if (webConfig.isForceLandSpace()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_web);
        // Event code 1 is posted on every creation, ahead of view setup.
        WebEvent.post(1);
        // initView must run first, because processData writes to the views it looks up; the page
        // load also begins there, before styling is applied.
        initView();
        processData();
    }


    private XWebView mWebView;
    private FrameLayout mContent;
    private FrameLayout mNavBar;

    private LinearLayout mErrorPage;
    private ProgressView mProgressView;
    private ImageView mFloatBack;
    private ImageView mBack;
    private ImageView mClose;
    private TextView mTitle;
    private TextView mRefreshText;
    private ImageView mRefreshIcon;
    private ImageView mShare;
    private ProgressBar mProgressBar;

    /**
     * Looks up every view and registers this activity as the click listener for the buttons. It
     * then wires both clients and the listener callbacks into the web view before the first
     * loadUrl, so events from that first load already reach them.
     */
    private void initView() {
        mWebView = (XWebView) findViewById(R.id.web_view);
        findViewById(R.id.error_check_network).setOnClickListener(this);
        findViewById(R.id.error_refresh_page).setOnClickListener(this);
        mErrorPage = (LinearLayout) findViewById(R.id.error_page);
        mProgressView = (ProgressView) findViewById(R.id.progress_view);

        mFloatBack = (ImageView) findViewById(R.id.float_back);
        mFloatBack.setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mContent = (FrameLayout) findViewById(R.id.content);

        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mClose = (ImageView) findViewById(R.id.close);
        mClose.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mShare = (ImageView) findViewById(R.id.share);
        mShare.setOnClickListener(this);
        mRefreshText = (TextView) findViewById(R.id.refresh_text);
        mRefreshText.setOnClickListener(this);
        mRefreshIcon = (ImageView) findViewById(R.id.refresh_icon);
        mRefreshIcon.setOnClickListener(this);

        mNavBar = (FrameLayout) findViewById(R.id.nav_bar);

        mWebView.setAnchorActivity(this);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setOnWebImageLongClickListener(this);
        mWebView.setOnWebCallEventListener(WebActivity.this);
        mWebView.loadUrl(webConfig.getUrl());

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; back and float-back share onBackPressed, so both step back
        // through web history before leaving.
        int i = v.getId();
        if (i == R.id.error_check_network) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (i == R.id.back || i == R.id.float_back) {
            onBackPressed();
        } else if (i == R.id.close) {
            // Close skips web history and finishes at once, posting the same code 2 that
            // onBackPressed posts when no history remains.
            WebEvent.post(2);
            finish();
        } else if (i == R.id.refresh_text || i == R.id.refresh_icon || i == R.id.error_refresh_page) {
            // Clearing loadError first lets onPageFinished hide the error page when the retried
            // load succeeds.
            loadError = false;
            // A configured refresh url replaces a reload. For example, a url with target 1 loads
            // in this web view, while a null refresh or an empty url reloads the current page.
            WebConfig.Refresh refresh = webConfig.getRefresh();
            if (refresh != null && !TextUtils.isEmpty(refresh.getUrl())) {
                // target 2 opens the refresh url in an external browser
                if (refresh.getTarget() == 2) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(refresh.getUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    mWebView.loadUrl(refresh.getUrl());
                }
            } else {
                mWebView.reload();
            }
            // Code 3 is posted after every refresh click, including the external-browser case.
            WebEvent.post(3);
        } else if (i == R.id.share) {
            // The dialog reports the chosen item back through onItemClick.
            ShareDialog shareDialog = new ShareDialog(this, webConfig.getShare());
            shareDialog.setOnItemClickListener(this);
            shareDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Web history is used up first; only on the first page does back post code 2 and leave the
        // activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            WebEvent.post(2);
            super.onBackPressed();
        }
    }

    /**
     * mutate gives the drawable its own state so the tint does not spread to other views using the
     * same resource. The color must be a string Color.parseColor accepts, such as "#FF0000", or it
     * throws IllegalArgumentException.
     */
    private void tintColor(ImageView imageView, String color) {
        Drawable drawable = DrawableCompat.wrap(imageView.getDrawable().mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        imageView.setImageDrawable(drawable);
    }

    /**
     * Applies the config to the views found in initView. Order matters where steps touch the same
     * view: a refresh title set further down overrides the icon-only choice made by isShowRefresh.
     */
    private void processData() {
        if (webConfig.isShowFloatReturn()) {
            mFloatBack.setVisibility(View.VISIBLE);
            tintColor(mFloatBack, webConfig.getFloatReturnColor());
        }
        // The progress view is shown and colored only when progress is not hidden;
        // onProgressChanged checks the same flag before touching it.
        if (!webConfig.isProgressHide()) {
            mProgressView.setVisibility(View.VISIBLE);
            mProgressView.setProgressColor(webConfig.getProgressColor());
        }
        if (webConfig.isShowRefresh()) {
            mRefreshIcon.setVisibility(View.VISIBLE);
            mRefreshText.setVisibility(View.GONE);
        }
        // Once navBar is present, its fields are used without null checks, so each color must
        // parse and barColor must be non-null.
        final WebConfig.NavBar navBar = webConfig.getNavBar();
        if (navBar != null) {
            // One button color tints all four nav bar icons.
            tintColor(mBack, navBar.getBarButtonColor());
            tintColor(mClose, navBar.getBarButtonColor());
            tintColor(mRefreshIcon, navBar.getBarButtonColor());
            tintColor(mShare, navBar.getBarButtonColor());
            mTitle.setText(navBar.getBarTitle());
            mTitle.setTextSize(navBar.getBarFontSize());
            mTitle.setTextColor(Color.parseColor(navBar.getBarTitleColor()));
            // Position 1 moves mContent to the top of its parent's drawing order; other values
            // keep the layout order.
            if (navBar.getBarPosition() == 1) {
                mContent.bringToFront();
            }
            String barColor = navBar.getBarColor();
            // a bar color not starting with '#' is an image to load as background
            if (barColor.startsWith("#")) {
                mNavBar.setBackgroundColor(Color.parseColor(barColor));
            } else {
                // Glide loads the bar image asynchronously as a bitmap and sets it as the
                // background once ready; until then the nav bar keeps its layout background.
                Glide.with(this).load(barColor).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mNavBar.setBackgroundDrawable(new BitmapDrawable(getResources(), resource));
                    }
                });
            }
        }

        WebConfig.Refresh refresh = webConfig.getRefresh();
        if (refresh != null) {
            // With an empty title, an icon from getIconPath is loaded into mRefreshIcon and its
            // visibility is left as set above. A title switches to the text button, styled from
            // the config.
            if (TextUtils.isEmpty(refresh.getTitle())) {
                Glide.with(this).load(refresh.getIconPath()).into(mRefreshIcon);
            } else {
                mRefreshIcon.setVisibility(View.GONE);
                mRefreshText.setVisibility(View.VISIBLE);
                mRefreshText.setText(refresh.getTitle());
                mRefreshText.setTextSize(refresh.getFontSize());
                mRefreshText.setTextColor(Color.parseColor(refresh.getTitleColor()));
            }
        }

        WebConfig.Share share = webConfig.getShare();
        // The share button appears whenever a Share block exists; onItemClick works on the same
        // object.
        if (share != null) {
            mShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the web view client and the refresh handler; it is set only when the fail view is
     * enabled and cleared only by a refresh click.
     */
    private boolean loadError;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // With the fail view disabled, errors are ignored here and loadError stays false.
            boolean showLoadFailView = webConfig.isShowLoadFailView();
            if (showLoadFailView) {
                mErrorPage.setVisibility(View.VISIBLE);
                loadError = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This also runs after failed loads, so the flag keeps the error page showing. For
            // example, an error makes the page visible and sets loadError to true, and this call
            // leaves the page shown; after a refresh clears the flag, a successful finish hides
            // it.
            if (!loadError) {
                mErrorPage.setVisibility(View.GONE);
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page's own title is used only when the nav bar config has no title of its own.
            WebConfig.NavBar navBar = webConfig.getNavBar();
            if (navBar == null || TextUtils.isEmpty(navBar.getBarTitle())) {
                mTitle.setText(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // For example, progress 30 updates the bar, 100 hides it, and a later navigation
            // reporting 10 makes it visible again before updating.
            if (mProgressView != null && !webConfig.isProgressHide()) {
                if (newProgress == 100) {
                    mProgressView.setVisibility(View.GONE);
                } else {
                    if (mProgressView.getVisibility() == View.GONE) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                    mProgressView.setProgress(newProgress);
                }
            }
        }
    };

    @Override
    public void onWebClosed(String params) {
        // The bind call method and params are posted with code 6 only when a method name is
        // configured; the activity finishes either way.
        if (!TextUtils.isEmpty(webConfig.getBindCallMethod())) {
            WebEvent.post(6, webConfig.getBindCallMethod(), params);
        }
        finish();
    }

    @Override
    public void onWebImageLongClick(WebView webView) {
        if (webConfig.isAddImageLongPress()) {
            // The image url is read from the hit-test result at press time and kept for the
            // dialog's confirm handler; saving happens only if the user confirms.
            final String imageUrl = webView.getHitTestResult().getExtra();
            new AlertDialog.Builder(this).setMessage("保存图片到相册？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveImage(imageUrl);
                }
            }).show();
        }
    }

    private void saveImage(final String imageUrl) {
        // Glide fetches the image as a Bitmap. The RxJava chain then writes it to MediaStore on
        // the io scheduler and reports on the main thread, with mProgressBar shown around the
        // work.
        Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Observable.just(resource).map(new Function<Bitmap, String>() {
                    @Override
                    public String apply(Bitmap bitmap) throws Exception {
                        String imagePath = null;
                        if (getContentResolver() != null) {
                            // The title is the text after the last '/'. For example, "a/b/pic.jpg"
                            // gives "pic.jpg", and a url with no '/' gives index -1 + 1 = 0, the
                            // whole url.
                            String title = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);

                            // insertImage returns a content uri string, and that row is queried
                            // back to read the file path from its DATA column.
                            String url = MediaStore.Images.Media.insertImage(getContentResolver(),
                                    bitmap, title, imageUrl);

                            Cursor cursor = getContentResolver().query(Uri.parse(url), null, null, null, null);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                                    cursor.close();
                                }
                            }
                        }
                        // The path stays null when there is no content resolver or no row. RxJava
                        // 2 rejects a null from map, so that case reaches onError and shows the
                        // failure toast.
                        return imagePath;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The bar is shown as the chain subscribes, before the io work starts.
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(String s) {
                        if (TextUtils.isEmpty(s)) {
                            Toast.makeText(WebActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        } else {
                            // A saved path is announced to the media scanner so galleries pick up
                            // the file.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(s))));
                            Toast.makeText(WebActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(WebActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // The bar is hidden by whichever terminal event arrives: onComplete after
                        // a path, or onError on failure.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(ShareItem item) {
        WebConfig.Share share = webConfig.getShare();
        if (share != null) {
            // A missing webpage url is filled from the web view's current url. This writes into
            // webConfig's Share, so later clicks reuse that first url even after navigation.
            if (TextUtils.isEmpty(share.getWebpageUrl())) {
                share.setWebpageUrl(mWebView.getUrl());
            }
            // Types 1 to 5 hand the share to ShareInvoke together with mProgressBar, and 6 copies
            // the url to the clipboard; other values do nothing here but still post code 4.
            switch (item.getShareType()) {
                case 1:
                    ShareInvoke.toWeChat(this, mProgressBar, share);
                    break;
                case 2:
                    ShareInvoke.toPengYouQuan(this, mProgressBar, share);
                    break;
                case 3:
                    ShareInvoke.toQQ(this, mProgressBar, share);
                    break;
                case 4:
                    ShareInvoke.toQZone(this, mProgressBar, share);
                    break;
                case 5:
                    ShareInvoke.toWeiBo(this, mProgressBar, share);
                    break;
                case 6:
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, share.getWebpageUrl()));
                        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Code 4 carries the share type and is posted after every item click while a Share
            // block exists.
            WebEvent.post(4, item.getShareType());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result goes to ShareInvoke after the superclass handles it, whatever the request
        // code.
        super.onActivityResult(requestCode, resultCode, data);
        ShareInvoke.onActivityResult(requestCode, resultCode, data);
    }
}
