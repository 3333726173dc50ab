/*
 * Launches SettingsActivity the way the launcher does and drives SettingsFragment rows by key.
 * Each click is checked for what it starts: EventHandlerService actions, admin and ringtone
 * requests for result, broadcasts, a pinned shortcut, outside intents and toasts. Each test begins
 * with launch, which sets the controller, activity and fragment fields the helpers depend on.
 * click idles the main looper after each click so queued work finishes before asserts.
 */
package com.er.mo.apps.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(app, AdministrationReceiver.class);
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    /** Starts the settings screen as the launcher does; past the first run unless asked. */
    private void launch(boolean firstRun) {
        // Clearing the welcome flag first keeps the first-run admin dialog from appearing.
        if (!firstRun) new AppSettings(app).setShowWelcomeView(false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher intent must resolve to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(SettingsActivity.class, launcher).setup();
        activity = controller.get();
        // The fragment is hosted directly in android.R.id.content.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick();
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextServiceAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void launcherOpensSettingsScreen() {
        launch(false);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            // The rows are only printed for reading, and nothing is asserted on them.
            System.out.println(row.getTitle() + (row.getSummary() != null ? " | " + row.getSummary() : ""));
        }
        for (String key : new String[]{"activate_admin", "shake_to_lock", "unlock_sound_enabled", "lock_vibration", "lock_sound_enabled"}) {
            assertTrue(key, fragment.findPreference(key) instanceof SwitchPreference);
        }
        assertTrue(fragment.findPreference("animation") instanceof ListPreference);
        assertTrue(fragment.findPreference("shake_to_lock_sensitivity") instanceof ListPreference);
        assertEquals("5.0.1", fragment.findPreference("build_version").getSummary());
        // Past the first run, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstRunShowsAdminDialogOnce() {
        launch(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The flag is cleared as the dialog shows, so a relaunch skips it.
        assertFalse(new AppSettings(app).isShowWelcomeView());
        launch(false);
        // Across both launches only one dialog was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adminSwitchAsksForAdminAndRemovesIt() {
        launch(false);
        SwitchPreference adminSwitch = (SwitchPreference) click("activate_admin");
        // Clicking does not check the switch. It opens the explanation dialog first.
        assertFalse(adminSwitch.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button runs AdminDialogListener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(SettingsActivity.REQUEST_CODE_ENABLE_ADMIN, request.requestCode);

        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        // Pause and resume make the activity read admin state again and sync the switch.
        controller.pause().resume();
        assertTrue(adminSwitch.isChecked());

        // Clicking a checked switch removes the admin at once, with no dialog.
        click("activate_admin");
        assertFalse(devicePolicyManager.isAdminActive(admin));
        assertFalse(adminSwitch.isChecked());
    }

    @Test
    public void shakeToLockRefusedWithoutAccelerometerOrPermission() {
        launch(false);
        SwitchPreference shake = (SwitchPreference) click("shake_to_lock");
        // Without an accelerometer the switch is refused with a toast and disabled.
        assertEquals(app.getString(R.string.accelerometer_unsupported), ShadowToast.getTextOfLatestToast());
        assertFalse(shake.isEnabled());
        assertFalse(shake.isChecked());

        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A disabled preference ignores clicks, so it is re-enabled by hand.
        shake.setEnabled(true);
        click("shake_to_lock");
        // While the permission is being requested, the switch stays off and no service starts.
        assertFalse(shake.isChecked());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Empty arrays, as for a cancelled request, count as denied.
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakeToLockStartsAndStopsMonitor() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch(false);
        assertTrue(((SwitchPreference) click("shake_to_lock")).isChecked());
        assertEquals(SettingsActivity.ACTION_START_SHAKE_TO_LOCK, nextServiceAction());
        // A successful start also shows a confirmation toast.
        assertEquals(app.getString(R.string.shake_to_lock_enabled), ShadowToast.getTextOfLatestToast());
        click("shake_to_lock");
        assertEquals(SettingsActivity.ACTION_STOP_SHAKE_TO_LOCK, nextServiceAction());
    }

    @Test
    public void sensitivityBroadcastsMappedThresholdOnlyWhileShakeIsOn() {
        launch(false);
        Preference sensitivity = fragment.findPreference("shake_to_lock_sensitivity");
        // The change is accepted even with shake-to-lock off, but nothing is broadcast.
        assertTrue(sensitivity.callChangeListener("4"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        ((SwitchPreference) fragment.findPreference("shake_to_lock")).setChecked(true);
        // Checking the switch directly, with no click, is enough for the same value to broadcast.
        assertTrue(sensitivity.callChangeListener("4"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.er.mo.apps.screenlock.SSCAHEHC", broadcast.getAction());
        // Sensitivity "4" maps to a threshold of 15 in extra ssheam.
        assertEquals(15, broadcast.getIntExtra("ssheam", 0));
    }

    @Test
    public void unlockSoundSwitchStartsAndStopsReceiver() {
        launch(false);
        click("unlock_sound_enabled");
        assertEquals(SettingsActivity.ACTION_START_UNLOCK_SOUND, nextServiceAction());
        click("unlock_sound_enabled");
        assertEquals(SettingsActivity.ACTION_STOP_UNLOCK_SOUND, nextServiceAction());
    }

    @Test
    public void soundPickersStoreTheirPickAndShowItsTitle() {
        launch(false);
        AppSettings settings = new AppSettings(app);
        // Each row pairs a picker key with the file name expected as its summary.
        String[][] rows = {{"lock_sound_2", "Chime.ogg"}, {"unlock_sound_2", "Bell.ogg"}};
        for (String[] row : rows) {
            click(row[0]);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
            // Nothing has been picked yet, so the picker opens on DEFAULT_SOUND_URI.
            assertEquals(AppSettings.DEFAULT_SOUND_URI, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
            Uri sound = Uri.parse("file:///sounds/" + row[1]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
            Intent result = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound);
            // receiveResult matches the picker intent and delivers the picked URI to
            // onActivityResult.
            shadowOf(activity).receiveResult(picker.intent, SettingsActivity.RESULT_OK, result);
        }
        assertEquals("file:///sounds/Chime.ogg", settings.getLockSound());
        assertEquals("file:///sounds/Bell.ogg", settings.getUnlockSound());
        // After resume each summary shows the title, the last path segment, such as Chime.ogg.
        controller.pause().resume();
        for (String[] row : rows) {
            assertEquals(row[1], fragment.findPreference(row[0]).getSummary());
        }
    }

    @Test
    public void animationPreviewStartsLockerAsPreview() {
        launch(false);
        click("animation_preview");
        Intent started = nextActivity();
        assertEquals(ScreenLocker1.class.getName(), started.getComponent().getClassName());
        // The preview row starts ScreenLocker1 with the prenim flag set.
        assertTrue(started.getBooleanExtra("prenim", false));
    }

    @Test
    public void createShortcutPinsLockShortcut() {
        launch(false);
        click("create_shortcut");
        ShortcutManager shortcutManager = app.getSystemService(ShortcutManager.class);
        // The first pinned shortcut must target ScreenLocker1.
        Intent shortcut = shortcutManager.getPinnedShortcuts().get(0).getIntent();
        assertEquals(ScreenLocker1.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void uninstallRemovesAdminAndOpensUninstaller() {
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        launch(false);
        click("uninstall_app");
        // The admin is removed before the uninstaller opens, since Android will not uninstall an
        // active device admin.
        assertFalse(devicePolicyManager.isAdminActive(admin));
        Intent uninstall = nextActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.er.mo.apps.screenlock"), uninstall.getData());
        // The settings screen closes once the uninstaller is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutRowsOpenMailStoreShareAndPolicy() {
        launch(false);
        click("report_bug");
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@screenlock.example"), mail.getData());
        // The subject is built from the app name and version.
        assertEquals("Screen Lock 5.0.1: bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click("rate_and_review");
        assertEquals(Uri.parse("market://details?id=com.er.mo.apps.screenlock"), nextActivity().getData());
        click("tell_your_friends");
        // Sharing goes through a chooser, and the ACTION_SEND intent is inside its EXTRA_INTENT.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.er.mo.apps.screenlock"));
        click("privacy_policy");
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
    }

    @Test
    public void aboutRowsShowToastsWhenNoAppTakesThem() {
        launch(false);
        // With activity checking on, startActivity throws when nothing resolves, so each row falls
        // back to its toast.
        shadowOf(app).checkActivities(true);
        click("report_bug");
        assertEquals(app.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
        click("rate_and_review");
        assertEquals(app.getString(R.string.no_google_play_store), ShadowToast.getTextOfLatestToast());
        click("tell_your_friends");
        assertEquals(app.getString(R.string.no_share_app), ShadowToast.getTextOfLatestToast());
        // Exactly one toast per row, three in all.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
