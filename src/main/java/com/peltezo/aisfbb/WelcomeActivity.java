/*
 * Shows a start screen with the app version and build type, then opens MainActivity after a short
 * countdown. A Timer ticks once a second on a background thread and posts each tick to the UI
 * thread, where the remaining count is shown on the settings button. When the count hits zero,
 * MainActivity starts with the "clear-cache" value returned from SettingActivity, and this screen
 * finishes. onResume starts the countdown and onPause stops it and clears the result, so leaving
 * and coming back restarts it. Builds whose type is "Store" hide the settings button and count
 * down from 1 instead of 3.
 */
package com.peltezo.aisfbb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends AppCompatActivity {
    private final static int REQUEST_MICROPHONE = 9030;
    private final static int REQUEST_CAMERA = 9040;
    private final static int REQUEST_STORAGE = 9050;

    private TextView textStatus;
    private Button buttonSetting;

    private Timer _timer;
    private TimerTask _taskTimer;
    /**
     * Seconds left before MainActivity opens; reset in every onResume.
     */
    private int _counter;
    /**
     * Value handed on to MainActivity as "clear-cache"; set only by a successful return from
     * SettingActivity.
     */
    private String _result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        this.textStatus = findViewById(R.id.status);
        String versionName = null;
        try {
            // If the package lookup fails, versionName stays null and the label reads "Version:
            // null(...)".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appType = getResources().getString(R.string.app_type);
        this.textStatus.setText("Version: " + versionName + "(" + appType + ")");

        this.buttonSetting = findViewById(R.id.setting);
        this.buttonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });

        this._timer = null;
        this._result = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        this._counter = 3;
        String appType = getResources().getString(R.string.app_type);
        if (appType.equals("Store")) {
            this.buttonSetting.setVisibility(View.GONE);
            // Store builds give the user no settings button and a one-tick countdown: the tick at
            // 0 s shows 1 and the tick at 1 s launches.
            this._counter = 1;
        }
        this.startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown so MainActivity is not launched while this screen is in the
        // background.
        if (this._timer != null) {
            this._timer.cancel();
            this._timer.purge();
            this._timer = null;
        }
        // Cleared here when SettingActivity opens; onActivityResult then runs before the next
        // onResume, so a value it sets still reaches MainActivity.
        this._result = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, SettingActivity must return a data intent; an empty extra yields
                // null here.
                this._result = data.getStringExtra("clear-cache");
            }
        }
    }

    private void startTimer() {
        this._timer = new Timer();
        this._taskTimer = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view updates and activity start
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the count before it is decremented. From 3, ticks at 0, 1, 2 and 3
                        // s show 3, 2, 1 and 0, and the tick that shows 0 launches MainActivity.
                        buttonSetting.setText("ตั้งค่าการทำงาน\n (" + Integer.toString(_counter)+ ")");
                        if (_counter > 0) {
                            _counter = _counter - 1;
                        } else {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.putExtra("clear-cache", _result);
                            startActivity(intent);
                            finish();
                            // The timer is stopped from inside its own task so no further tick can
                            // start MainActivity twice.
                            _timer.cancel();
                            _timer.purge();
                            _timer = null;
                        }
                    }
                });
            }
        };
        // First tick runs at once (delay 0), then every 1000 ms.
        this._timer.scheduleAtFixedRate(this._taskTimer, 0, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
