/*
 * Shows a web page in a WebView, taking the address and a toolbar title string resource id from
 * the intent extras.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvitor.beaglepro.R;

public class WebViewActivity extends BaseActivity {

    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The title is a resource id, not text; a missing extra gives -1, which is passed to
        // setToolbarTitle as is.
        int title = getIntent().getIntExtra(KEY_TITLE,-1);
        String url = getIntent().getStringExtra(KEY_URL);

        setToolbarTitle(title);

        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
