/*
 * Watches for a shake while the screen is on and, when one is detected, opens ScreenLocker1 unless
 * a call is active, the keyguard is already showing, or locking is suppressed. The constructor
 * starts a background handler thread and attaches a ShakeDetector to the accelerometer on that
 * thread. It also listens for call state, for screen on and off, and for two app-private
 * broadcasts. Screen off detaches the sensor, and screen on reattaches it with the current
 * sensitivity. ShakeDetector reports a shake through onDone, and stop undoes the constructor's
 * registrations and ends the thread.
 */
package com.er.mo.apps.screenlock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public class ScreenLockMonitor implements Callback  {

    private final Context context;
    private final HandlerThread thread;
    private final SensorHandler handler;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final ShakeDetector shakeDetector;
    private final Handler sensorHandler;
    private KeyguardManager keyguardManager;
    private TelephonyManager telephonyManager;
    private CallStateListener phoneListener;
    /**
     * Written by the call listener and the broadcast receiver but read in onDone on the sensor
     * thread, so it is volatile.
     */
    private volatile boolean inCall;
    /**
     * Set after a lock is launched or by the first private broadcast, and cleared on every screen
     * on or off, so at most one lock starts per screen session.
     */
    private volatile boolean suppressed;
    private ScreenReceiver screenReceiver;

    public ScreenLockMonitor(Context context) {
        this.context = context;

        inCall = false;
        suppressed = false;

        thread = new HandlerThread("YYYYYY", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new SensorHandler(thread.getLooper());

        // Passed to registerListener so sensor events, and therefore onDone, run on the background
        // thread instead of the main thread.
        sensorHandler = new Handler(thread.getLooper());

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector(this);

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new CallStateListener();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        screenReceiver = new ScreenReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_SCREEN_OFF);
        filters.addAction(Intent.ACTION_SCREEN_ON);
        filters.addAction("com.er.mo.apps.screenlock.SLSICOTN");
        filters.addAction("com.er.mo.apps.screenlock.SSCAHEHC");
        // Because the receiver is not exported, the two custom actions are accepted only from this
        // app, while system screen broadcasts still arrive.
        ContextCompat.registerReceiver(context, screenReceiver, filters, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Registered last so every field used by onDone and the receiver is already set when the
        // first event arrives.
        registerSensor();
    }

    private void registerSensor() {
        AppSettings settings = new AppSettings(context);
        // Sensitivity is read again on each registration, and reset drops samples from before the
        // screen went off so they cannot count toward a new shake.
        shakeDetector.setThreshold(settings.getShakeSensitivity());
        shakeDetector.reset();
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_FASTEST, sensorHandler);
    }

    private void unregisterSensor() {
        sensorManager.unregisterListener(shakeDetector);
    }

    private final class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
                default:
                    break;
            }
        }
    }

    private final class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                unregisterSensor();
                // With the sensor detached, suppression is lifted so the next screen-on session
                // can lock again.
                suppressed = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                boolean queued = false;
                try {
                    Message msg = handler.obtainMessage();
                    msg.what = SensorHandler.MSG_REGISTER;
                    // Registration runs on the handler thread ahead of any pending messages.
                    // sendMessageAtFrontOfQueue returns false once the looper has quit.
                    queued = handler.sendMessageAtFrontOfQueue(msg);
                } catch (Exception e) {
                }
                // Register directly when the handler thread could not take the message
                if (!queued) {
                    registerSensor();
                }
                suppressed = false;
            } else if ("com.er.mo.apps.screenlock.SLSICOTN".equals(intent.getAction())) {
                // Stops onDone from launching the lock until the screen next turns on or off.
                suppressed = true;
            } else if ("com.er.mo.apps.screenlock.SSCAHEHC".equals(intent.getAction())) {
                if (shakeDetector != null) {
                    // Sets the threshold without saving it, so the next registerSensor call
                    // reapplies the stored sensitivity.
                    shakeDetector.setThreshold(intent.getIntExtra("ssheam", 13));
                }
            }
        }
    }

    private final class SensorHandler extends Handler {

        static final int MSG_REGISTER = 1;

        public SensorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER:
                    registerSensor();
                    break;
            }
        }
    }

    @Override
    public void onDone() {
        if (!suppressed && !inCall) {
            // The lock opens only when no keyguard is showing, so a shake on a screen that is
            // already locked does nothing.
            boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
            if (!isLocked)
            {
                // Set before the activity starts so any further shake reports in this session are
                // ignored.
                suppressed = true;
                Intent intent = new Intent(context, ScreenLocker1.class);
                // NEW_TASK lets the activity start from a context that is not itself an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    public void stop() {
        // Reverses the constructor in order: the receiver, the call listener, the sensor, and then
        // the handler thread.
        try {
            context.unregisterReceiver(screenReceiver);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            unregisterSensor();
            thread.quit();
        } catch (Exception e) { }
    }

}
