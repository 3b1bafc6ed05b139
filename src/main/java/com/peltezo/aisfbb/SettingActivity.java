package com.peltezo.aisfbb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.peltezo.aisfbb.config.Config;

/**
 * Edits the web address and printer address (UserSettings) and the thermal printer and proxy
 * (Config). Save returns RESULT_OK with "clear-cache" = "true" when the web address changed.
 */
public class SettingActivity extends AppCompatActivity {
    private EditText webUrl;
    private EditText printerIp;
    private EditText thermalIp;
    private CheckBox proxy;
    private EditText proxyHost;
    private EditText proxyPort;
    private UserSettings settings;
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        webUrl = findViewById(R.id.web_url);
        printerIp = findViewById(R.id.printer_ip);
        thermalIp = findViewById(R.id.thermal_ip);
        proxy = findViewById(R.id.proxy);
        proxyHost = findViewById(R.id.proxy_host);
        proxyPort = findViewById(R.id.proxy_port);

        settings = new UserSettings(this);
        config = new Config(this);
        // get() gives "" for unset keys, so a first run shows empty fields.
        webUrl.setText(settings.get(getString(R.string.urlnameconfig)));
        printerIp.setText(settings.get("ip-address"));
        thermalIp.setText(config.getIpThermal());
        // Only the exact value "proxy" checks the box. equals throws if getProxy() returns null.
        proxy.setChecked(config.getProxy().equals("proxy"));
        proxyHost.setText(config.getHost());
        proxyPort.setText(config.getPort());

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String key = getString(R.string.urlnameconfig);
        String url = webUrl.getText().toString().trim();
        // Drives the "clear-cache" result. It is true only for a non-empty address that differs
        // from the saved one, so saving the same address again reports no change.
        boolean urlChanged = url.length() > 0 && !url.equals(settings.get(key));
        // An empty address is not saved: MainActivity has nothing to load without one.
        if (urlChanged) settings.set(key, url);
        // Saved as typed, even when empty.
        settings.set("ip-address", printerIp.getText().toString().trim());

        config.setIpThermal(thermalIp.getText().toString().trim());
        // Stored as the words "proxy" or "NoProxy", the values onCreate reads back.
        config.setProxy(proxy.isChecked() ? "proxy" : "NoProxy");
        config.setHost(proxyHost.getText().toString().trim());
        // MainActivity reads the port as a number, so anything but a TCP port keeps the saved port.
        String port = proxyPort.getText().toString().trim();
        // "8080" is saved, while "0", "70000", "80a" or "" keep the old port. The five-digit limit
        // keeps parseInt from throwing.
        if (port.matches("\\d{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535) config.setPort(port);
        // Writes the Config values set above in one go.
        config.saveToFile();

        Intent result = new Intent();
        // Sent as the string "true" or "false", not a boolean extra, so it is read with
        // getStringExtra.
        result.putExtra("clear-cache", String.valueOf(urlChanged));
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
