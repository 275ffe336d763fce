/*
 * Shows the splash layout for one second, then routes on the log_out flag in "MyPref". If the flag
 * is false, it starts the GPS tracker service and the main activity. If the flag is true or
 * absent, it opens the launcher. Either way the splash finishes itself.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.gallatro.gpstracker.services.GPSTrackerService;

public class ActivitySplashScreen extends Activity {
    /**
     * Delay in milliseconds passed to postDelayed.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1000;
    private SharedPreferences prefs;
    /**
     * Kept in a field so onDestroy can cancel the pending route.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Preferences are read inside run, so the routing uses the flag as it stands when
                // the delay ends.
                prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // Defaulting to true sends a user with no stored flag, for example after a fresh
                // install, to the launcher.
                boolean logout = prefs.getBoolean("log_out", true);

                if (!logout) {
                    Intent serviceIntent = new Intent(getApplicationContext(), GPSTrackerService.class);
                    startService(serviceIntent);

                    Intent ii = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(ii);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                } else {
                    Intent launcherIntent = new Intent(ActivitySplashScreen.this, ActivityLauncher.class);
                    startActivity(launcherIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }


            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a splash left before its second is up routes nowhere
        handler.removeCallbacksAndMessages(null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }
}
