/*
 * Shows a single centred offline notice and keeps MilevoApp's visibility flag current while the
 * screen is in front.
 */
package com.milevo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown by SplashActivity when there is no network connection.
 */
public class DisconnectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("No internet connection. Please connect to a network and try again.");
        setContentView(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused, so the flag is true only between resume and pause.
        MilevoApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MilevoApp.activityPaused();
    }
}
