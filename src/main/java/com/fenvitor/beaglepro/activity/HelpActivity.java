/*
 * Opens the help screen, which shows a support web page in a WebView with JavaScript enabled and
 * built-in zoom controls off.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvitor.beaglepro.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setToolbarTitle(R.string.title_activity_help);
        WebView mWebView = findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl("https://vendor.example/main/support/");
    }

}
