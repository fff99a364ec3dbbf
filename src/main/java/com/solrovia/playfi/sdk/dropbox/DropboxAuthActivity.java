package com.solrovia.playfi.sdk.dropbox;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Dropbox's link page (the intent's "AuthUrl") in a web view. When the page sends the
 * browser on to the callback, which carries the granted oauth_token, the callback URL goes to
 * the listener and the page closes; a page that fails to load is reported as a failed login.
 */
public class DropboxAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("oauth_token=") || url.contains("not_approved=")) {
                    DropboxAuthListener listener = DropboxAuthManager.getInstance().getAuthorizationListener();
                    if (listener != null) {
                        listener.handleAuthCallback(url);
                    }
                    finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DropboxAuthListener listener = DropboxAuthManager.getInstance().getAuthorizationListener();
                if (listener != null) {
                    listener.onLoginFailed(description);
                }
                finish();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("AuthUrl"));
    }
}
