/*
 * Runs ScreenLocker1, ScreenLocker2 and the widget under Robolectric, with preferences written
 * straight into default SharedPreferences. It checks the admin request, vibration, the lock sound,
 * the broadcast sent on locking, the timed hand-off to ScreenLocker2 when an animation is chosen,
 * and preview mode. Results are read back from shadow device-policy, keyguard, vibrator and
 * media-player state. setUp collects every MediaPlayer shadow created, so tests can check whether
 * a sound started.
 */
package com.er.mo.apps.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.animation.AnimationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Must equal the component the lockers put in their admin request, as assertAsksForAdmin
     * compares.
     */
    private final ComponentName admin = new ComponentName(app, AdministrationReceiver.class);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * An animation value of "0" means none, as everyAnimationChoiceLoadsWithADuration checks.
     * commit makes the values visible before the activity starts.
     */
    private void settings(String animation, boolean vibration, boolean sound) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("animation", animation)
                .putBoolean("lock_vibration", vibration).putBoolean("lock_sound_enabled", sound).commit();
    }

    private void activateAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
    }

    private void soundPlays() {
        // Without this registration the lock sound cannot play, which
        // soundThatCannotPlayShowsToastAndLockGoesOn relies on.
        Uri sound = Uri.parse(new AppSettings(app).getLockSound());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
    }

    private boolean isLocked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Because it polls for up to about one second, a test that expects 0 always waits that long.
     */
    private long vibratedMillis() throws InterruptedException {
        // VibrationHelper vibrates on a thread of its own.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() == 0; i++) Thread.sleep(10);
        return shadowOf(vibrator).getMilliseconds();
    }

    private boolean soundStarted() {
        // Runs pending main-thread work before checking the first player.
        ShadowLooper.idleMainLooper();
        return !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private void idleFor(Duration duration) {
        // Advances the main looper's clock, running delayed work that falls due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void assertAsksForAdmin(Activity locker) {
        ShadowActivity.IntentForResult request = shadowOf(locker).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Without an active admin the locker finishes without locking.
        assertTrue(locker.isFinishing());
        assertFalse(isLocked());
    }

    @Test
    public void directLockVibratesLocksAndPlaysSound() throws InterruptedException {
        settings("0", true, true);
        activateAdmin();
        soundPlays();
        ScreenLocker1 locker = Robolectric.buildActivity(ScreenLocker1.class).setup().get();
        assertTrue(isLocked());
        // 400 ms is the lock vibration length.
        assertEquals(400, vibratedMillis());
        assertTrue(soundStarted());
        assertTrue(locker.isFinishing());
        // The first broadcast is the lock signal that BackgroundTest uses to suppress a shake
        // lock.
        assertEquals("com.er.mo.apps.screenlock.SLSICOTN", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void directLockWithoutAdminAsksForIt() {
        settings("0", true, true);
        assertAsksForAdmin(Robolectric.buildActivity(ScreenLocker1.class).setup().get());
    }

    @Test
    public void soundThatCannotPlayShowsToastAndLockGoesOn() {
        // The sound is enabled but never registered, so playback fails.
        settings("0", false, true);
        activateAdmin();
        Robolectric.buildActivity(ScreenLocker1.class).setup();
        // The failure ends in a toast, and the lock still happens.
        assertEquals(app.getString(R.string.not_able_to_play_sound), ShadowToast.getTextOfLatestToast());
        assertTrue(isLocked());
    }

    @Test
    public void animatedLockWaitsOutTheAnimationInScreenLocker2() throws InterruptedException {
        settings("3", true, true);
        activateAdmin();
        soundPlays();
        Robolectric.buildActivity(ScreenLocker1.class).setup();
        Intent handOff = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLocker2.class.getName(), handOff.getComponent().getClassName());
        // ScreenLocker1 does not lock itself here. It hands ScreenLocker2 a dlmeoi of 650.
        assertEquals(400 + 250, handOff.getLongExtra("dlmeoi", 0));
        assertFalse(isLocked());

        // The test stamps astnti with the current time because it starts ScreenLocker2 itself.
        handOff.putExtra("astnti", System.currentTimeMillis());
        ScreenLocker2 waiting = Robolectric.buildActivity(ScreenLocker2.class, handOff).setup().get();
        // The lock has not happened at 600 ms and has by 700 ms, bracketing the 650 in dlmeoi.
        idleFor(Duration.ofMillis(600));
        assertFalse(isLocked());
        idleFor(Duration.ofMillis(100));
        assertTrue(isLocked());
        assertEquals(400, vibratedMillis());
        assertTrue(soundStarted());
        // ScreenLocker2 stays up after locking and finishes only after a further 500 ms.
        assertFalse(waiting.isFinishing());
        idleFor(Duration.ofMillis(500));
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void animatedLockWithoutAdminAsksForIt() {
        settings("2", false, false);
        Robolectric.buildActivity(ScreenLocker1.class).setup();
        Intent handOff = shadowOf(app).getNextStartedActivity();
        // Without an admin, ScreenLocker2 makes the same admin request ScreenLocker1 would.
        assertAsksForAdmin(Robolectric.buildActivity(ScreenLocker2.class, handOff).setup().get());
    }

    @Test
    public void previewOnlyPlaysTheAnimationAndCloses() throws InterruptedException {
        settings("1", true, true);
        soundPlays();
        // The prenim extra marks a preview.
        Intent preview = new Intent(app, ScreenLocker1.class).putExtra("prenim", true);
        Robolectric.buildActivity(ScreenLocker1.class, preview).setup();
        // No broadcasts means no lock signal is sent for a preview.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        Intent handOff = shadowOf(app).getNextStartedActivity();
        // The preview flag is carried into the hand-off.
        assertTrue(handOff.getBooleanExtra("prenim", false));

        ScreenLocker2 waiting = Robolectric.buildActivity(ScreenLocker2.class, handOff).setup().get();
        idleFor(Duration.ofSeconds(2));
        assertTrue(waiting.isFinishing());
        assertFalse(isLocked());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Returns 0 only after the full one-second poll.
        assertEquals(0, vibratedMillis());
        assertTrue(players.isEmpty());
    }

    @Test
    public void everyAnimationChoiceLoadsWithADuration() {
        // Every value from 1 to 8 must map to an animation resource with a positive duration.
        for (int choice = 1; choice <= 8; choice++) {
            settings(String.valueOf(choice), false, false);
            int res = new AppSettings(app).getAnimation();
            assertTrue(choice + "", AnimationUtils.loadAnimation(app, res).computeDurationHint() > 0);
        }
        settings("0", false, false);
        // "0" turns the animation off altogether.
        assertFalse(new AppSettings(app).isAnimationEnabled());
    }

    @Test
    public void widgetImageStartsLocker() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget runs the provider, which fills the layout, including the image's click
        // action.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_provider_view);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.id_image_view_widget_provider).performClick();
        // Idling delivers the pending intent fired by the click.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLocker1.class.getName(), started.getComponent().getClassName());
    }
}
