/*
 * Answers every SSL error with proceed(), so pages keep loading whatever certificate the server
 * presents.
 */
package com.peltezo.aisfbb;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that goes on loading past certificate errors.
 */
public class SSLTolerentWebViewClient extends WebViewClient {
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.proceed();
    }
}
