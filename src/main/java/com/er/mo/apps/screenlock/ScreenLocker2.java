/*
 * Transparent activity that completes the delayed lock begun by ScreenLocker1. onCreate rebuilds
 * the timing and feedback choices from the launch extras. onResume either asks for device admin
 * and closes, or posts LockRunnable for whatever part of the animation delay is left. LockRunnable
 * vibrates, locks, plays the sound and posts FinishRunnable 500 ms later; in preview it only
 * finishes.
 */
package com.er.mo.apps.screenlock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;

public class ScreenLocker2 extends Activity {

    private boolean fromPreview;
    private long startTime;
    private long remainingDelay;
    private boolean useSound;
    private String soundPath;
    private boolean vibrateEnabled;
    private AdminManager adminManager;

    private void requestDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminManager.getAdminComponent());
        startActivityForResult(intent, SettingsActivity.REQUEST_CODE_ENABLE_ADMIN);
    }

    private final class FinishRunnable implements Runnable {
        @Override
        public void run() {
            ScreenLocker2.this.finish();
        }
    }

    private final class LockRunnable implements Runnable {
        @Override
        public void run() {
            if (fromPreview) finish();
            else {
                if (vibrateEnabled) VibrationHelper.vibrate(ScreenLocker2.this, 400);
                adminManager.lockNow();
                if (useSound) SoundPlayer.play(ScreenLocker2.this, soundPath);
                new Handler().postDelayed(new FinishRunnable(), 500);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_locker);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Intent intent = getIntent();
        fromPreview = intent.getBooleanExtra("prenim", false);
        startTime = intent.getLongExtra("astnti", System.currentTimeMillis());
        // The 1000 ms default applies only if the extra is missing; ScreenLocker1 sends it on
        // every launch of this activity.
        remainingDelay = intent.getLongExtra("dlmeoi", 1000);

        useSound = intent.getBooleanExtra("plsloo", false);
        if (useSound) {
            soundPath = intent.getStringExtra("lsoocu");
        }
        vibrateEnabled = intent.getBooleanExtra("volino", false);
        adminManager = new AdminManager(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the pending transition while pausing, so leaving this window shows no animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!adminManager.isAdminActive() && !fromPreview) {
            requestDeviceAdmin();
            finish();
        } else {
            // Subtracts the time since ScreenLocker1 launched; for example, a 750 ms delay with
            // 120 ms already gone leaves 630 ms. A negative result makes postDelayed run the task
            // at once.
            remainingDelay -= (System.currentTimeMillis() - startTime);
            new Handler().postDelayed(new LockRunnable(), remainingDelay);
        }
    }
}
