/*
 * Starts a vibration of the given length on a new thread for each call. If getting the vibrator
 * service or starting the thread throws, a toast reports the failure instead.
 */
package com.er.mo.apps.screenlock;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

public class VibrationHelper {

    public static void vibrate(Context context, long duration) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            new Thread(new VibrateRunnable(vibrator, duration)).start();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.not_able_to_vibrate), Toast.LENGTH_LONG).show();
        }
    }

}
