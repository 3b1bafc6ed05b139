/*
 * Drives the app's start in one Robolectric test. A WelcomeActivity is created and started, and
 * its settings button opens SettingActivity, where the address from the url system property is
 * typed and saved. That result is handed back to the welcome screen, which is then resumed. The
 * test then polls the main looper until the countdown starts MainActivity, whose WebView must have
 * loaded that same address.
 */
package com.peltezo.aisfbb;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: WelcomeActivity, its settings button to save the web address (-Durl=...), the countdown
 * into MainActivity, which loads the saved address. Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void countdownOpensMainActivityWithTheSavedAddress() throws Exception {
        // The address falls back to a fixed example address when no url property is given, so the
        // test also runs without the flag.
        String url = System.getProperty("url", "https://fbb.example.com/shop/");
        // the settings button is pressed before the countdown runs out: it runs from onResume on
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).create().start();
        System.out.println("start: WelcomeActivity shows \"" + ((android.widget.TextView) welcome.get().findViewById(R.id.status)).getText() + "\"");

        // getNextStartedActivity removes the intent from the queue, so it is read once and reused
        // both to build SettingActivity and as the request passed to receiveResult.
        welcome.get().findViewById(R.id.setting).performClick();
        Intent settingsIntent = shadowOf(welcome.get()).getNextStartedActivity();
        // The welcome screen is stopped while settings are in front, so restart() below can bring
        // it back through onRestart and onStart.
        welcome.stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        System.out.println("start: SettingActivity saves the web address " + url);
        ((EditText) settings.findViewById(R.id.web_url)).setText(url);
        settings.findViewById(R.id.save).performClick();
        // The result code and intent that the save click set on SettingActivity reach the welcome
        // screen before it resumes and starts counting down.
        shadowOf(welcome.get()).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        welcome.restart().resume().visible();
        System.out.println("start: WelcomeActivity counts down");

        // Polls at most 100 times with a 100 ms sleep each, about 10 s in all. Each pass idles the
        // main looper so posted countdown steps run, then checks for a started activity; the loop
        // stops as soon as one appears.
        Intent mainIntent = null;
        for (int i = 0; i < 100 && mainIntent == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            mainIntent = shadowOf(welcome.get()).getNextStartedActivity();
        }
        assertNotNull("the countdown opens MainActivity", mainIntent);
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // The extra is compared as the string "true", so a boolean extra would fail this check.
        assertEquals("true", mainIntent.getStringExtra("clear-cache"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // The WebView is taken as the first child of the placeholder frame, and its shadow reports
        // the last URL that MainActivity asked it to load.
        WebView webView = (WebView) ((FrameLayout) main.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("start: MainActivity loads " + loaded);
        assertEquals(url, loaded);
    }
}
