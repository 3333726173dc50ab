/*
 * Plays the unlock sound when the user unlocks the device, if the unlock sound is enabled and the
 * app's stored ringer mode is normal. It registers itself for ACTION_USER_PRESENT on construction,
 * so its owner must call unregister to stop it.
 */
package com.er.mo.apps.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class UserPresentReceiver extends BroadcastReceiver {

    private final Context context;

    public UserPresentReceiver(Context context) {
        this.context = context;
        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filters);
    }

    public void unregister() {
        // A second call throws, because the receiver is no longer registered.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            AppSettings settings = new AppSettings(context);
            // getRingerMode returns the value AppSettings stored, not the live AudioManager mode.
            if (settings.isUnlockSoundEnabled() && settings.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                SoundPlayer.play(context, settings.getUnlockSound());
            }
        }
    }
}
