package com.peltezo.aisfbb;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web page in tests: the real MainActivity, the javascript: callbacks its WebView loads and
 * the screens it starts. Test classes that use it run with @Config(shadows = Page.RecordingWebView.class).
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;
    public final WebView webView;

    public Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The WebView is the first child of the placeholder.
        webView = (WebView) ((FrameLayout) main.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    /** Every javascript: URL the WebView loaded, in order. */
    public List<String> callbacks() {
        List<String> calls = new ArrayList<>();
        // This works only where the class runs with Page.RecordingWebView as a shadow. Otherwise
        // the cast fails.
        for (String url : ((RecordingWebView) Shadow.extract(webView)).urls) {
            if (url != null && url.startsWith("javascript:")) calls.add(url);
        }
        return calls;
    }

    /** The last call of the named callback, e.g. "onReadCompleteCallback", or null. */
    public String last(String callback) {
        String found = null;
        for (String url : callbacks()) {
            if (url.startsWith("javascript:" + callback + "(")) found = url;
        }
        return found;
    }

    /** The arguments of a callback call, string literals decoded. */
    public static List<String> arguments(String call) {
        List<String> args = new ArrayList<>();
        // The argument text lies between the first '(' and the last ')'.
        String text = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        StringBuilder arg = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (arg == null) {
                if (c == '\'') arg = new StringBuilder();
            } else if (c == '\'') {
                args.add(arg.toString());
                arg = null;
            } else if (c == '\\' && text.charAt(i + 1) == 'u') {
                arg.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                arg.append(c);
            }
        }
        return args;
    }

    /** The next screen MainActivity started, or null. */
    public Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the screen an intent names, as the system does. */
    public static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished screen's result back to MainActivity. */
    public void handBack(Intent sent, Activity screen) {
        shadowOf(main).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // The ten second limit is on the wall clock. The looper is idled before every check, so a
        // condition met by posted work is seen at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
            // The pause lets reader and task threads move on between checks.
            Thread.sleep(20);
        }
    }

    /** Keeps every URL the WebView loads, and whether web contents debugging was turned on. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // This is static, as the real method is, so the flag can be read without a WebView.
            debugging = enabled;
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before the real load, so a load that fails is still listed.
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
