/*
 * Shows one offer link in a WebView, with a centred progress spinner laid over it. The URL extra
 * is read in onCreate, and a missing or empty one closes the screen at once, leaving webView null.
 * Every link the page follows goes through openOutside, which keeps http(s) in place and hands
 * other schemes to the system. The spinner shows when a page starts and hides when it finishes.
 * onDestroy stops and destroys the WebView and clears the field.
 */
package com.veldavex.sdk.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.veldavex.sdk.utils.OTUtils;

/**
 * In-app browser for offer links, started by OTUtils.openInAppBrowser with the "url" extra. Pages
 * over http(s) load here; any other scheme (market:, intent:, ...) is handed to the system. Back
 * walks the page history first, then closes the screen.
 */
public class WebViewActivity extends BaseActivity {

    public static final String URL_KEY = "url";

    private WebView webView;
    private ProgressBar loaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(URL_KEY);
        // When this closes early, webView stays null, which is why onBackPressed and onDestroy
        // check it.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        FrameLayout rootView = new FrameLayout(this);
        webView = new WebView(this);
        rootView.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loaderView = new ProgressBar(this);
        changeProgressBarColor(this, loaderView);
        // Added after the WebView, so the spinner draws on top of it.
        rootView.addView(loaderView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(rootView);

        WebSettings settings = webView.getSettings();
        // Offer tracking links redirect through script.
        settings.setJavaScriptEnabled(true);
        // DOM storage is enabled for pages that keep state in web storage.
        settings.setDomStorageEnabled(true);
        // Without a WebChromeClient, script dialogs and similar page UI are not handled.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openOutside(WebViewActivity.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loaderView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaderView.setVisibility(View.GONE);
            }
        });

        // This first load does not go through shouldOverrideUrlLoading, so openOutside only sees
        // later navigations.
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading is stopped before destroy, so no pending load keeps calling back into this
            // screen.
            webView.stopLoading();
            webView.destroy();
            // Cleared so that a later back press falls through to the default handling.
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false for http(s), so the WebView loads it; any other scheme is opened through the
     * system and returns true.
     */
    private static boolean openOutside(Context context, String url) {
        Uri uri = Uri.parse(url);
        // A URL with no scheme gives null here, so it is not http(s) and is opened outside, as
        // "about:blank" would be.
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        OTUtils.openInWebBrowser(context, uri);
        return true;
    }
}
