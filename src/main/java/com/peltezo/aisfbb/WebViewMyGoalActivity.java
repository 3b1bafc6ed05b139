/*
 * Shows a web page in a WebView that is built in code and put into a placeholder layout. The URL
 * comes from the "urlMyGoal" extra of the launching intent. WebView keeps only one client, so the
 * anonymous client set after loadUrl is the one that gets the callbacks, because loading runs
 * asynchronously. That client shows a progress dialog while loading and closes it on finish or
 * error. SSL failures cancel the load and show an alert naming the certificate problem, and two
 * URLs are caught so they close the screen instead of loading.
 */
package com.peltezo.aisfbb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class WebViewMyGoalActivity extends AppCompatActivity {

    /**
     * Created once in initWebView and removed and destroyed in onDestroy, so onDestroy expects
     * initWebView to have run.
     */
    private WebView webview = null;
    private FrameLayout webViewPlaceholder;
    /**
     * Created lazily by the first onLoadResource and never reset to null, so it is shown for the
     * first load only; later loads find it non-null and do not show it again.
     */
    private ProgressDialog progressDialog;
    /**
     * Compared with every URL the page tries to open; a match shows the redirect alert instead of
     * loading it.
     */
    String redirectUrl = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_my_goal);

        this.initWebView();
    }

    @Override
    protected void onDestroy() {
        // Detached from the placeholder before destroy so the layout no longer holds the destroyed
        // view.
        webViewPlaceholder.removeView(webview);
        webview.destroy();
        super.onDestroy();
    }

    private void initWebView() {
        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
        // Builds and configures the WebView only if none exists yet; addView at the end runs
        // either way.
        if (webview == null) {

            webview = new WebView(this);
            webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebSettings settings = webview.getSettings();
            // The page needs JavaScript and DOM storage; zoom uses pinch gestures, with the
            // on-screen zoom buttons hidden.
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAppCacheEnabled(true);
            webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setScrollbarFadingEnabled(true);

            webview.setWebViewClient(new SSLTolerentWebViewClient());
            webview.setWebChromeClient(new WebChromeClient());

            // The intent must carry extras with "urlMyGoal"; getExtras returns null for an intent
            // without extras.
            String url = getIntent().getExtras().getString("urlMyGoal");
            webview.loadUrl(url);
            webview.setWebViewClient(new WebViewClient() {
                boolean loadPage = true;
                // Stays true until onPageFinished clears it; the runnable built in onPageStarted
                // checks it.
                boolean timeout = true;

                @Override
                public void onLoadResource(WebView view, String url) {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(WebViewMyGoalActivity.this);
                        progressDialog.setTitle("Loading FBB...");
                        progressDialog.setMessage("Please wait.");
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    timeout = false;
                    // Closes the dialog opened by onLoadResource once the page is done.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                    Runnable runnable = new Runnable() {
                        public void run()
                        {
                            if (timeout) {
                                loadPage = false;
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    };
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    loadPage = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cancelling the handler stops the load; the alert that follows only tells the
                    // user why.
                    handler.cancel();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(WebViewMyGoalActivity.this);
                    String message = "SSL Certificate error.";
                    // Picks a message from the primary error; any code not listed here keeps the
                    // generic "SSL Certificate error." text.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                    }
                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes only the alert; the activity stays open on the cancelled
                            // page.
                            dialog.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url){
                    // Exact string match, trailing slash included; returning true keeps the
                    // WebView from loading the URL and closes the screen instead.
                    if (url.equals("http://goalback/")) {
                        Log.d("Deep link", url);
                        finish();
                        return true;
                    } else if (url.equals(redirectUrl)) {
                        showAlertConfirm();
                        return true;
                    }
                    // Any other URL falls through to the default, which lets the WebView load it
                    // itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });


        }
        webViewPlaceholder.addView(webview);
    }

    /**
     * Strips the colons and upper-cases the rest, so the 17-character colon form becomes 12 hex
     * characters; returns null when the platform reports no MAC.
     */
    private String getWiFiMac() {
        String macAddress;
        WifiManager wimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wimanager.getConnectionInfo();
        String mac = winfo.getMacAddress();
        if (mac != null && !mac.isEmpty()) {
            macAddress = mac.replace(":", "");
            macAddress = macAddress.toUpperCase();
            return macAddress;
        }
        return null;
    }

    /**
     * The alert's only button closes the dialog and then finishes the activity, so the redirect
     * ends this screen.
     */
    private void showAlertConfirm() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ais FBB");
        builder.setMessage("ผิดพลาด! MyGoal ReDirect");
        builder.setNegativeButton("ตกลง", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
