/*
 * Wraps the app's default SharedPreferences with typed getters and setters for the lock-screen
 * options: premium flag, stored ringer mode, welcome view, lock animation, shake-to-lock and its
 * sensitivity, vibration, and lock and unlock sounds. Each getter reads its key with a default on
 * every call, so it reflects the latest write. Setters go through small helpers that write one key
 * and apply it. List-backed options such as animation and sensitivity are stored as strings and
 * parsed to int when read.
 */
package com.er.mo.apps.screenlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Random;

public class AppSettings {

    /**
     * Fallback for both sound keys when no sound has been chosen; the getters return its string
     * form.
     */
    public static final Uri DEFAULT_SOUND_URI = Settings.System.DEFAULT_NOTIFICATION_URI;
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isPremium() {
        return prefs.getBoolean("is_premium", false);
    }

    public int getRingerMode() {
        return prefs.getInt("ringer_mode", AudioManager.RINGER_MODE_NORMAL);
    }

    public boolean isShowWelcomeView() {
        return prefs.getBoolean("show_welcome_view", true);
    }

    public boolean isAnimationEnabled() {
        // The animation value is stored as a string, so it must hold a decimal integer or parseInt
        // throws; "0" means no animation.
        return Integer.parseInt(prefs.getString("animation", "0")) > 0;
    }

    public int getAnimation() {
        int selection = Integer.parseInt(prefs.getString("animation", "0"));
        // Selection 1 picks one of the animations at random
        int id = selection == 1 ? randomInRange(2, 8) : selection;
        // randomInRange(2, 8) covers all seven animation ids from 2 to 8, so a random pick never
        // lands on 0 or 1. An id of 0, or any id not listed here, falls to the default and returns
        // 0, meaning no resource.
        switch (id) {
            case 2:
                return R.anim.blink;
            case 3:
                return R.anim.fade_out;
            case 4:
                return R.anim.old_tv;
            case 5:
                return R.anim.shake;
            case 6:
                return R.anim.swipe_down;
            case 7:
                return R.anim.swipe_up;
            case 8:
                return R.anim.zoom_out;
            default:
                return 0;
        }
    }

    public boolean isShakeToLock() {
        return prefs.getBoolean("shake_to_lock", false);
    }

    public int getShakeSensitivity() {
        // The default "2" maps to 13, which matches ShakeDetector's starting threshold.
        return mapSensitivity(Integer.parseInt(prefs.getString("shake_to_lock_sensitivity", "2")));
    }

    public boolean isLockVibration() {
        return prefs.getBoolean("lock_vibration", false);
    }

    public boolean isLockSoundEnabled() {
        return prefs.getBoolean("lock_sound_enabled", false);
    }

    public String getLockSound() {
        return prefs.getString("lock_sound_2", DEFAULT_SOUND_URI.toString());
    }

    public boolean isUnlockSoundEnabled() {
        return prefs.getBoolean("unlock_sound_enabled", false);
    }

    public String getUnlockSound() {
        return prefs.getString("unlock_sound_2", DEFAULT_SOUND_URI.toString());
    }

    public void setUnlockSound(String uri) {
        saveString("unlock_sound_2", uri);
    }

    public void setRingerMode(int mode) {
        saveInt("ringer_mode", mode);
    }

    public void setLockSound(String uri) {
        saveString("lock_sound_2", uri);
    }

    public void setShowWelcomeView(boolean showWelcomeView) {
        saveBoolean("show_welcome_view", showWelcomeView);
    }

    private void saveInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after a setter already sees the new value.
        editor.apply();
    }

    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private int randomInRange(int min, int max) {
        Random rand = new Random();
        // nextInt(max - min + 1) yields 0 to max - min, so for (2, 8) the result is 2 to 8
        // inclusive.
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Maps the sensitivity list position 0 to 4 onto a shake threshold of 11 to 15, which is
     * uiValue + 11, and any other value to 13. ShakeDetector compares the result against the
     * acceleration magnitude.
     */
    public static int mapSensitivity(int uiValue) {
        switch (uiValue) {
            case 1:
                return 12;
            case 2:
                return 13;
            case 3:
                return 14;
            case 4:
                return 15;
            case 0:
                return 11;
            default:
                return 13;
        }

    }
}
