/*
 * Exercises MainActivity's non-picture bridge methods and the screens around them through Page.
 * Covered are settings saved in SettingActivity and then used for refresh, printing and the shop
 * proxy, along with which URLs stay in the WebView and how SSL errors are answered. MyGoal,
 * location, device and app info, outgoing links and the exit prompt are covered too. save fills
 * and submits the real settings form. Later checks read the stored values back through a fresh
 * screen, UserSettings or Config, or watch what the main screen does with them.
 */
package com.peltezo.aisfbb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Proxy;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.peltezo.aisfbb.print.PrintIPThermalActivity;
import com.peltezo.aisfbb.print.PrintPDFActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, Shop proxy, MyGoal, location, device info, links and exit, played from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class ShellTest {
    /**
     * Order matches the texts passed to save: URL, printer IP, thermal IP, proxy host, proxy port.
     */
    private static final int[] FIELDS = {R.id.web_url, R.id.printer_ip, R.id.thermal_ip, R.id.proxy_host, R.id.proxy_port};

    /** Fills SettingActivity (null leaves a field as shown), saves, returns its "clear-cache". */
    private static String save(Intent sent, boolean proxy, String... texts) {
        // Fields past the texts given are left as the screen shows them, and the proxy box is
        // always set to the given value.
        SettingActivity screen = Page.screen(SettingActivity.class, sent).get();
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) ((EditText) screen.findViewById(FIELDS[i])).setText(texts[i]);
        }
        ((CheckBox) screen.findViewById(R.id.proxy)).setChecked(proxy);
        screen.findViewById(R.id.save).performClick();
        // Saving must finish the screen with RESULT_OK. The returned "clear-cache" extra is "true"
        // when the saved URL changed and "false" otherwise, as the calls in these tests expect.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra("clear-cache");
    }

    /**
     * Opens the settings screen directly, without going through the main screen's menu.
     */
    private static Intent settingsIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsFromTheMenuAreTheOnesUsed() {
        Page page = new Page();
        shadowOf(page.main).clickMenuItem(R.id.action_settings);
        Intent sent = page.started();
        assertEquals(SettingActivity.class.getName(), sent.getComponent().getClassName());
        // A new URL makes the screen ask for the cache to be cleared.
        assertEquals("true", save(sent, false, "https://shop.example.com/new/", "127.0.0.1", "127.0.0.2"));

        shadowOf(page.main).clickMenuItem(R.id.action_refresh);
        // Refresh loads the newly saved URL, and the print screens receive the newly saved printer
        // addresses as their "printer" extra.
        assertEquals("https://shop.example.com/new/", shadowOf(page.webView).getLastLoadedUrl());
        page.main.printBase64PDF("JVBERi0=", "0");
        Intent print = page.started();
        assertEquals(PrintPDFActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("127.0.0.1", print.getStringExtra("printer"));
        page.main.printIPPdfThermal("JVBERi0=", "JVBERi0=", "0");
        Intent thermal = page.started();
        assertEquals(PrintIPThermalActivity.class.getName(), thermal.getComponent().getClassName());
        assertEquals("127.0.0.2", thermal.getStringExtra("printer"));
    }

    @Test
    public void emptyOrUnchangedFormKeepsTheAddressAndPort() {
        // The thermal IP is left empty and the proxy is turned on with a host and port; the
        // reopened screen must show the saved values.
        assertEquals("true", save(settingsIntent(), true, "https://shop.example.com/", "127.0.0.1", "", "proxy.example", "8080"));
        SettingActivity shown = Page.screen(SettingActivity.class, settingsIntent()).get();
        assertEquals("https://shop.example.com/", text(shown, R.id.web_url));
        assertEquals("8080", text(shown, R.id.proxy_port));
        assertTrue(((CheckBox) shown.findViewById(R.id.proxy)).isChecked());

        // Saving with nothing changed reports no cache clearing.
        assertEquals("unchanged address", "false", save(settingsIntent(), true));
        // An empty URL and printer IP with the non-numeric port "80a" also give "false".
        assertEquals("empty address", "false", save(settingsIntent(), true, "", "", null, null, "80a"));
        Context app = RuntimeEnvironment.getApplication();
        // The empty URL was not stored, while the "ip-address" entry now reads empty, and the port
        // stays 8080 because "80a" was rejected.
        assertEquals("https://shop.example.com/", new UserSettings(app).get(app.getString(R.string.urlnameconfig)));
        assertEquals("", new UserSettings(app).get("ip-address"));
        assertEquals("8080", new com.peltezo.aisfbb.config.Config(app).getPort());
    }

    /** Plays the WebView's proxy change receiver, which the app's LoadedApk keeps. */
    public static class ProxyChangeListener extends BroadcastReceiver {
        /**
         * Records the action of each broadcast delivered to this receiver.
         */
        final List<String> actions = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getAction());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shopProxyFollowsTheSavedSettings() throws Exception {
        // Robolectric keeps registered receivers elsewhere: put the WebView's where ProxyUtility looks.
        Application app = RuntimeEnvironment.getApplication();
        // Puts the fake receiver under the application context in LoadedApk's private mReceivers
        // map, where ProxyUtility looks for it.
        Object loadedApk = Application.class.getField("mLoadedApk").get(app);
        Field receivers = loadedApk.getClass().getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        ProxyChangeListener listener = new ProxyChangeListener();
        ArrayMap<BroadcastReceiver, Object> registered = new ArrayMap<>();
        registered.put(listener, null);
        ((Map<Context, Object>) receivers.get(loadedApk)).put(app, registered);

        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onLoadResource(page.webView, "https://shop.example.com/");
        save(settingsIntent(), true, "https://shop.example.com/", null, null, "127.0.0.1", "3128");
        // After a page finishes loading with the proxy on, the saved host and port are set as Java
        // proxy system properties and one proxy-change broadcast is sent.
        client.onPageFinished(page.webView, "https://shop.example.com/");
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertEquals(1, listener.actions.size());
        assertEquals(Proxy.PROXY_CHANGE_ACTION, listener.actions.get(0));

        // 31290000000 is not a usable port, so the save keeps the stored 3128 and the next page
        // finish leaves the property at 3128.
        save(settingsIntent(), true, null, null, null, null, "31290000000");
        assertEquals("a port out of range keeps the saved one", "3128", new com.peltezo.aisfbb.config.Config(app).getPort());
        client.onPageFinished(page.webView, "https://shop.example.com/");
        assertEquals("3128", System.getProperty("https.proxyPort"));

        // With the proxy turned off, the next page finish clears both properties. Three broadcasts
        // have then reached the receiver across the three page finishes.
        save(settingsIntent(), false);
        client.onPageFinished(page.webView, "https://shop.example.com/");
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
        assertEquals(3, listener.actions.size());
    }

    @Test
    public void onlyTheSavedSiteRunsWithTheBridge() {
        Context app = RuntimeEnvironment.getApplication();
        // The site is saved before the Page is built, so MainActivity starts with it.
        new UserSettings(app).set(app.getString(R.string.urlnameconfig), "https://shop.example.com/");
        Page page = new Page();
        assertFalse("no web debugging in a build that is not debuggable", Page.RecordingWebView.debugging);
        // Drains every intent started so far, such as the permission request made in onCreate, so
        // page.started() below returns only the link's intent.
        while (page.started() != null) { } // the permission request of onCreate
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Links within the saved site stay in the WebView; any other host is handed to another app
        // as an intent carrying that URL.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://shop.example.com/next"));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://other.example.net/"));
        assertEquals("https://other.example.net/", page.started().getDataString());

        final List<String> answers = new ArrayList<>();
        client.onLoadResource(page.webView, "https://shop.example.com/");
        client.onReceivedSslError(page.webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("shop", "nobody", new Date(), new Date()), "https://shop.example.com/"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The SSL error dialog hides its positive button, and the handler has already been
        // cancelled, never told to proceed.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("[cancel]", answers.toString());
    }

    @Test
    public void myGoalOpensAndGoalbackClosesIt() {
        Page page = new Page();
        // openMyGoal takes a JSON string whose urlMyGoal value the MyGoal screen loads.
        page.main.openMyGoal("{\"urlMyGoal\":\"https://goal.example.com/start\"}");
        Intent sent = page.started();
        assertEquals(WebViewMyGoalActivity.class.getName(), sent.getComponent().getClassName());
        WebViewMyGoalActivity goal = Page.screen(WebViewMyGoalActivity.class, sent).get();
        WebView view = (WebView) ((FrameLayout) goal.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals("https://goal.example.com/start", shadowOf(view).getLastLoadedUrl());
        assertFalse(goal.isFinishing());
        // Navigating to the goalback address is intercepted and closes the MyGoal screen.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://goalback/"));
        assertTrue(goal.isFinishing());
    }

    @Test
    public void positionComesFromTheLocationProvider() throws Exception {
        // Closing location before starting it still reports success.
        assertEquals("closed before it started", "CloseSuccess", new Page().main.onCloseLocation());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(18.79);
        known.setLongitude(98.98);
        // With permissions granted, GPS enabled and a last known fix, the position is returned as
        // strings under "Latitude" and "Longitude".
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);

        Page page = new Page();
        page.main.onStartLocation();
        JSONObject position = new JSONObject(page.main.onGetPosition());
        assertEquals("18.79", position.getString("Latitude"));
        assertEquals("98.98", position.getString("Longitude"));
        assertEquals("CloseSuccess", page.main.onCloseLocation());
    }

    @Test
    public void errorPathsShowADialog() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Page page = new Page();
        while (page.started() != null) { } // the permission request of onCreate
        // JSON without urlMyGoal starts no screen and shows a dialog whose message names the
        // missing key.
        page.main.openMyGoal("{\"url\":\"https://goal.example.com/\"}");
        assertNull("no MyGoal screen without urlMyGoal", page.started());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("urlMyGoal"));

        // With GPS off, onGetPosition returns an empty string and shows a new dialog. Its negative
        // button opens the system location settings once the looper runs.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("", page.main.onGetPosition());
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(off != dialog && off.isShowing());
        off.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.started().getAction());
    }

    @Test
    public void deviceInfoAnswersFromTheAppAndWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The bridge reports the MAC in uppercase without colons ("aa:bb:cc:00:11:22" gives
        // "AABBCC001122") and the IP in dotted form.
        shadowOf(info).setMacAddress("aa:bb:cc:00:11:22");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 20}));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        Page page = new Page();
        // App info comes back as JSON with the app name, version, OS name and app type.
        JSONObject app = new JSONObject(page.main.getAppNameVersion());
        assertEquals(page.main.getString(R.string.app_name), app.getString("AppName"));
        assertEquals("1.0", app.getString("Version"));
        assertEquals("Android", app.getString("OsName"));
        assertEquals("Shop", app.getString("AppType"));
        assertEquals("FBB", page.main.onGetChannel());
        assertEquals("AABBCC001122", page.main.getMacAddress());
        assertEquals("192.168.1.20", page.main.getIpAddress());
    }

    @Test
    public void linksOpenViewIntents() {
        Page page = new Page();
        page.main.openWebUrl("https://info.example.com/page");
        Intent web = page.started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://info.example.com/page", web.getDataString());
        // downloadApp opens a plain http VIEW intent.
        page.main.downloadApp();
        Intent download = page.started();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http", download.getData().getScheme());
    }

    @Test
    public void backAsksBeforeItCloses() {
        Page page = new Page();
        // Back first shows a confirmation dialog and leaves the screen running. The positive
        // button then finishes MainActivity after the looper runs.
        page.main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(page.main.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.main.isFinishing());
    }
}
