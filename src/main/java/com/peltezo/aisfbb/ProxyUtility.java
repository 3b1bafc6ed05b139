package com.peltezo.aisfbb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Points the process's web proxy at a host and port, or takes it away. The WebView follows the
 * system's proxy change broadcast, which an app may not send, so the change is handed straight to
 * the proxy change receivers registered in this application.
 */
public class ProxyUtility {
    private static final String[] SCHEMES = {"http", "https"};

    /**
     * Sets the http and https proxy properties for the whole process, then tells the WebView's
     * proxy listeners.
     */
    public static void setProxy(String appClassName, Context context, WebView webView, String host, int port) throws Exception {
        for (String scheme : SCHEMES) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        notifyProxyChange(appClassName, context);
    }

    public static void resetProxy(String appClassName, Context context, int port) throws Exception {
        for (String scheme : SCHEMES) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        notifyProxyChange(appClassName, context);
    }

    /**
     * appClassName must name a class with a public mLoadedApk field, and context must be an
     * instance of it. The private mReceivers map is read from that object. Any missing field
     * throws out of setProxy or resetProxy.
     */
    private static void notifyProxyChange(String appClassName, Context context) throws Exception {
        Field loadedApkField = Class.forName(appClassName).getField("mLoadedApk");
        Object loadedApk = loadedApkField.get(context);
        Field receiversField = loadedApk.getClass().getDeclaredField("mReceivers");
        receiversField.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
        // Each value is a per-context map whose keys are the registered receivers.
        for (Object contextReceivers : receivers.values()) {
            for (Object receiver : ((Map<?, ?>) contextReceivers).keySet()) {
                if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                    ((BroadcastReceiver) receiver).onReceive(context, new Intent(Proxy.PROXY_CHANGE_ACTION));
                }
            }
        }
    }
}
