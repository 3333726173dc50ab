/*
 * Runnable that vibrates the given Vibrator for the given number of milliseconds when run, so the
 * vibration can be started from another thread.
 */
package com.er.mo.apps.screenlock;

import android.os.Vibrator;

final class VibrateRunnable implements Runnable {

    final Vibrator vibrator;
    final long duration;

    VibrateRunnable(Vibrator vibrator, long duration) {
        this.vibrator = vibrator;
        this.duration = duration;
    }

    @Override
    public void run() {
        vibrator.vibrate(duration);
    }
}
