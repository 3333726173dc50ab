/*
 * Drives EventHandlerService under Robolectric with the same start and stop actions
 * SettingsActivity sends. It checks the foreground notice, sensor and receiver registration, shake
 * locking and its blockers, the unlock sound, and ShakeDetector's window rules. Accelerometer
 * events are pushed through ShadowSensorManager with timestamps from the shared time field.
 * Broadcasts are sent, then the main looper is idled. setUp adds the sensor and grants
 * READ_PHONE_STATE before create(), so the service exists with both in place for every test.
 */
package com.er.mo.apps.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read this shadow's listener list to see whether the service currently has the
     * accelerometer registered.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<EventHandlerService> service;
    /**
     * A nanosecond clock shared by every shake call in a test. It only grows, so events never go
     * back in time.
     */
    private long time;

    @Before
    public void setUp() {
        sensors.addSensor(accelerometer);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // create() runs only onCreate. Start commands come through send, which calls
        // onStartCommand directly.
        service = Robolectric.buildService(EventHandlerService.class).create();
    }

    /** Sends an action as SettingsActivity does and returns what onStartCommand answered. */
    private int send(String action) {
        // Flags 0 and start id 1 are fixed. The return value, START_REDELIVER_INTENT or
        // START_NOT_STICKY, is what the tests assert.
        return service.get().onStartCommand(new Intent(action), 0, 1);
    }

    /** After a second's pause, 300 ms of samples 20 ms apart; true when ScreenLocker1 started. */
    private boolean shake(float strength) {
        // The one-second gap leaves earlier samples far outside any window, so each shake is
        // judged on its own samples.
        time += 1000000000L;
        // i runs from 0 to 15, giving 16 samples that span 15 × 20 ms = 300 ms. That is past the
        // 250 ms minimum checked in shakeDetectorWindowRules.
        for (int i = 0; i <= 15; i++, time += 20000000L) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{strength, 0, 0}).setTimestamp(time).build());
        }
        // A null here means the shake did not lock.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) return false;
        assertEquals(ScreenLocker1.class.getName(), started.getComponent().getClassName());
        // The locker is started from the service, not from an activity, so FLAG_ACTIVITY_NEW_TASK
        // must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return true;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers on the main thread before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls the listener list up to 100 times, 10 ms apart, which is about one second, then
     * reports whether a listener appeared.
     */
    private boolean sensorRegistered() throws InterruptedException {
        // The screen-on registration runs on the monitor's own thread.
        for (int i = 0; i < 100 && sensors.getListeners().isEmpty(); i++) Thread.sleep(10);
        return !sensors.getListeners().isEmpty();
    }

    @Test
    public void serviceRunsWhileAFeatureIsOnWithItsNotice() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel must exist and the foreground notice must be posted as soon as the service
        // is created, before any command.
        assertNotNull(notifications.getNotificationChannel("channel_id_notification_0"));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        assertEquals(Service.START_REDELIVER_INTENT, send(SettingsActivity.ACTION_START_SHAKE_TO_LOCK));
        // A repeated start is harmless: the next line proves only one sensor listener exists.
        assertEquals(Service.START_REDELIVER_INTENT, send(SettingsActivity.ACTION_START_SHAKE_TO_LOCK));
        assertEquals(1, sensors.getListeners().size());
        assertEquals(Service.START_REDELIVER_INTENT, send(SettingsActivity.ACTION_START_UNLOCK_SOUND));
        // Unlock sound works through a registered ACTION_USER_PRESENT receiver.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));

        assertEquals(Service.START_REDELIVER_INTENT, send(SettingsActivity.ACTION_STOP_SHAKE_TO_LOCK));
        assertTrue(sensors.getListeners().isEmpty());
        // Unlock sound is still on, so stopping shake-to-lock must not stop the service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Stopping the last active feature answers START_NOT_STICKY, and the service stops itself.
        assertEquals(Service.START_NOT_STICKY, send(SettingsActivity.ACTION_STOP_UNLOCK_SOUND));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        send(SettingsActivity.ACTION_START_SHAKE_TO_LOCK);
        send(SettingsActivity.ACTION_START_UNLOCK_SOUND);
        // Destroying with both features on must release both the sensor listener and the receiver.
        service.destroy();
        assertTrue(sensors.getListeners().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
    }

    @Test
    public void shakeLocksOnceOutsideCallsAndKeyguard() throws InterruptedException {
        send(SettingsActivity.ACTION_START_SHAKE_TO_LOCK);
        // A strength of 12 on one axis stays under the threshold the service starts with, while 20
        // goes over it.
        assertFalse(shake(12));
        assertTrue(shake(20));
        // After one lock, further shakes are ignored until the screen goes off and on.
        assertFalse("once until the screen turns", shake(20));

        // Screen off drops the sensor listener entirely, not just its handling.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(sensors.getListeners().isEmpty());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(sensorRegistered());
        assertTrue(shake(20));

        // Each later case begins with a fresh off/on cycle to clear the once-per-screen rule.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(sensorRegistered());
        // ScreenLocker1 broadcasts this action when it locks, as ScreenLockerTest checks.
        // Receiving it alone is enough to stop the next shake from locking.
        broadcast(new Intent("com.er.mo.apps.screenlock.SLSICOTN"));
        assertFalse("ScreenLocker1 suppresses it", shake(20));

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(sensorRegistered());
        // A ringing call blocks shake locking.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse("ringing", shake(20));
        // Each blocker is cleared right after its check, so every assert tests one condition
        // alone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Restricted input mode on the keyguard also blocks locking.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertFalse("keyguard", shake(20));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(sensorRegistered());
        // Extra ssheam carries the new threshold. At 25, a strength of 20 no longer locks and 30
        // does.
        broadcast(new Intent("com.er.mo.apps.screenlock.SSCAHEHC").putExtra("ssheam", 25));
        assertFalse("raised threshold", shake(20));
        assertTrue(shake(30));
    }

    @Test
    public void unlockPlaysSoundWhenEnabled() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects a shadow for every MediaPlayer the service creates, so an empty list means
        // nothing tried to play.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Uri sound = Uri.parse(new AppSettings(app).getUnlockSound());
        // ShadowMediaPlayer needs media info registered for a data source before it can play it,
        // so the configured unlock sound is registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
        send(SettingsActivity.ACTION_START_UNLOCK_SOUND);

        // The unlock-sound preference is off by default, so USER_PRESENT plays nothing.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(players.isEmpty());
        // commit writes synchronously, so the receiver sees the new value on the next broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("unlock_sound_enabled", true).commit();
        // With the preference on, a silent ringer mode kept in AppSettings still suppresses
        // playback.
        new AppSettings(app).setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(players.isEmpty());
        new AppSettings(app).setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Only a normal ringer with the preference on gets the player to STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void shakeDetectorWindowRules() {
        // One-element arrays let the lambdas change the counter and the clock.
        int[] shakes = {0};
        ShakeDetector detector = new ShakeDetector(() -> shakes[0]++);
        long[] t = {0};
        java.util.function.BiConsumer<Integer, Float> feed = (count, strength) -> {
            for (int i = 0; i < count; i++, t[0] += 20000000L) {
                detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{strength, 0, 0}).setTimestamp(t[0]).build());
            }
        };
        // 12 samples 20 ms apart span only 11 × 20 = 220 ms, so even strong samples must not fire.
        feed.accept(12, 20f);
        assertEquals("under 250 ms of samples", 0, shakes[0]);

        detector.reset();
        // Alternating 20 and 5 gives exactly half the samples over the threshold.
        for (int i = 0; i < 8; i++) {
            feed.accept(1, 20f);
            feed.accept(1, 5f);
        }
        assertEquals("fewer than three quarters above", 0, shakes[0]);

        detector.reset();
        // The quiet run ends at 240 ms. The 360 ms gap puts the loud run at 620 to 860 ms, and one
        // shake is expected, so samples that old no longer hold it back.
        feed.accept(13, 5f);
        t[0] += 360000000L;
        feed.accept(13, 20f);
        assertEquals("old quiet samples expire", 1, shakes[0]);

        detector.reset();
        // The previous case left the counter at 1.
        shakes[0] = 0;
        // 25 loud samples span 480 ms, and the listener must still fire just once.
        feed.accept(25, 20f);
        assertEquals("one shake fires once", 1, shakes[0]);
    }
}
