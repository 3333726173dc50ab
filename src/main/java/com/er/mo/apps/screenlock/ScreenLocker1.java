/*
 * Entry activity for a lock request, started for example by the widget, the pinned shortcut or the
 * preview preference. It reads the lock settings once in onCreate. In onResume, when animation is
 * off and this is not a preview, it locks at once (or asks for device admin) and finishes.
 * Otherwise it hands the timing and the sound and vibration choices to ScreenLocker2 as extras,
 * then finishes with the chosen exit animation.
 */
package com.er.mo.apps.screenlock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.animation.AnimationUtils;

public class ScreenLocker1 extends Activity {

    private boolean fromPreview;
    private boolean animationEnabled;
    private int animationRes;
    private long animationDuration;
    private boolean useSound;
    private String soundPath;
    private boolean vibrateEnabled;
    private AdminManager adminManager;

    private void requestDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminManager.getAdminComponent());
        startActivityForResult(intent, SettingsActivity.REQUEST_CODE_ENABLE_ADMIN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // "prenim" is true only for the settings preview, and it is forwarded under the same key
        // to ScreenLocker2.
        fromPreview = intent.getBooleanExtra("prenim", false);
        if (!fromPreview) sendBroadcast(new Intent("com.er.mo.apps.screenlock.SLSICOTN"));

        AppSettings preferences = new AppSettings(this);
        this.animationEnabled = preferences.isAnimationEnabled();
        if (animationEnabled) {
            animationRes = preferences.getAnimation();
            // The delay before locking is the animation's duration hint plus 250 ms; for example,
            // a 500 ms animation gives 750 ms. This places the lock after the visible exit
            // animation.
            animationDuration = AnimationUtils.loadAnimation(this, animationRes).computeDurationHint();
            animationDuration += 250;
        }

        // Sound is played only when the stored ringer mode is normal (2).
        useSound = preferences.isLockSoundEnabled() && preferences.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        if (useSound) {
            soundPath = preferences.getLockSound();
        }
        vibrateEnabled = preferences.isLockVibration();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!fromPreview && !animationEnabled) {
            adminManager = new AdminManager(this);
            if (adminManager.isAdminActive()) {
                if (vibrateEnabled) VibrationHelper.vibrate(this, 400);
                adminManager.lockNow();
                if (useSound) SoundPlayer.play(this, soundPath);
            } else requestDeviceAdmin();

            finish();
        } else {
            // Send necessary data to a translucent window, then finally lock the screen!
            Intent intent = new Intent(this, ScreenLocker2.class);
            // The launch time lets ScreenLocker2 subtract the time already spent from the delay.
            // The delay is 0 when animation is off, which is the preview-only case.
            intent.putExtra("astnti", System.currentTimeMillis());
            intent.putExtra("dlmeoi", animationDuration);
            // Boolean extras are added only when true. ScreenLocker2 reads each with a false
            // default, so a missing extra means off.
            if (fromPreview) intent.putExtra("prenim", fromPreview);
            if (useSound) {
                intent.putExtra("plsloo", useSound);
                intent.putExtra("lsoocu", soundPath);
            }
            if (vibrateEnabled) intent.putExtra("volino", vibrateEnabled);

            startActivity(intent);
            finish();
            // Called right after finish so the departing activity uses the chosen animation.
            // animationRes stays 0 when animation is off, which means no exit animation.
            overridePendingTransition(0, animationRes);
        }
    }
}
