/*
 * Plays an animated image by loading the URL from the intent into a title-less WebView.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.quavenia.mcs.agent.R;

/**
 * Shows an animated gif (extra "gifUrl") in a WebView, fitted to the screen width.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        WebView webView = (WebView) findViewById(R.id.wv_gif);
        // Wide viewport together with overview mode zooms the page out, so an image wider than the
        // screen fits its width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(getIntent().getStringExtra("gifUrl"));
    }
}
