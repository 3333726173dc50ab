/*
 * Hosts the settings screen. onCreate keeps the display on, creates the AdminManager and
 * AppSettings used by the handlers, and places a SettingsFragment in the content area. Preference
 * changes and clicks come back through onPreferenceChange and onPreferenceClick. These toggle
 * device admin, start or stop EventHandlerService features by action string, broadcast sensitivity
 * changes, and open pickers, shortcuts and outside screens. Ringtone picks return through
 * onActivityResult, keyed by request code, and are stored in AppSettings.
 */
package com.er.mo.apps.screenlock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

/**
 * Settings activity.
 */
public class SettingsActivity extends AppCompatActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    private final static String PACKAGE_NAME = "com.er.mo.apps.screenlock";

    /**
     * EventHandlerService compares incoming actions against these exact values, so the four must
     * stay distinct and match there.
     */
    public final static String ACTION_START_SHAKE_TO_LOCK = "com.er.mo.apps.screenlock." + "Q1NUQVJUX1NIQUFXJU1RFT";
    public final static String ACTION_STOP_SHAKE_TO_LOCK = "com.er.mo.apps.screenlock." + "QUSU9OXNUT1B0BSVTETEVO";
    public final static String ACTION_START_UNLOCK_SOUND = "com.er.mo.apps.screenlock." + "NUSU9OX1NVJUX1VTRVJFJFU0VF9MSNURU";
    public final static String ACTION_STOP_UNLOCK_SOUND = "com.er.mo.apps.screenlock." + "SU9X1NUT1BFVVNFU9QUVTRU5UXU1RF22T";

    /**
     * The codes are distinct so onActivityResult can tell the two ringtone pickers apart.
     * REQUEST_CODE_ENABLE_ADMIN is public because ScreenLocker1 and ScreenLocker2 use it too.
     */
    public final static int REQUEST_CODE_ENABLE_ADMIN = 2000;
    private final static int REQUEST_CODE_REQUEST_PERMISSION = 2001;
    private final static int REQUEST_CODE_RINGTONE_LOCK = 2002;
    private final static int REQUEST_CODE_RINGTONE_UNLOCK = 2003;

    /**
     * Both are set in onCreate, and the methods that use them rely on it having run.
     */
    protected AdminManager adminManager = null;
    protected AppSettings settings = null;
    private ProgressDialog progressDialog = null;

    private boolean pendingRequest = false;

    /**
     * Set once the welcome path has shown the admin dialog. It keeps later onResume calls in this
     * instance from posting SettingsRefreshTask.
     */
    private boolean adminDialogShown = false;

    private void sendBugReport() {
        EmailHelper.sendEmail(this, "support@screenlock.example", String.format(getString(R.string.app_email_subject), "5.0.1"), "");
    }

    private void shareApp() {
        // Any failure while building or launching the chooser is caught and shown as a toast
        // instead of crashing.
        try {
            String subject = "\"" + getString(R.string.app_name) + "\" - " + getString(R.string.app_description);
            String message = getString(R.string.app_download_message) + " https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(intent, getString(R.string.preference_title_tell_your_friends)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.no_share_app), Toast.LENGTH_LONG).show();
        }

    }

    private void uninstallApp() {
        // An active device admin app cannot be uninstalled, so admin is removed before the
        // uninstall screen opens; the activity then finishes.
        if (isAdminActive()) {
            removeAdmin();
        }
        Uri packageUri = Uri.parse("package:" + PACKAGE_NAME);
        startActivity(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri));
        finish();
    }

    private void sendServiceAction(String serviceAction) {
        Intent intent = new Intent(this, EventHandlerService.class);
        intent.setAction(serviceAction);
        // From O on, a service started this way must enter the foreground. EventHandlerService
        // does so in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else startService(intent);
    }

    private void createShortcut() {
        Intent intent = new Intent(this, ScreenLocker1.class);
        // Shortcut intents need an action, so ACTION_MAIN is set. The fixed id means pinning again
        // refers to the same shortcut.
        intent.setAction(Intent.ACTION_MAIN);
        final ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(this, "screen_lock_shortcut_0");
        builder.setIntent(intent);
        builder.setShortLabel(getString(R.string.app_name));
        builder.setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher_round));
        ShortcutManagerCompat.requestPinShortcut(this, builder.build(), null);
    }

    public String getLockSoundTitle() {
        return getRingtoneTitle(settings.getLockSound());
    }

    public String getUnlockSoundTitle() {
        return getRingtoneTitle(settings.getUnlockSound());
    }

    final void dismissProgress() {
        // Dismisses only a dialog that exists and is showing, so onDestroy can call it
        // unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns false when the sensor service is missing or has no default accelerometer.
     * onPreferenceChange then refuses shake-to-lock and disables its preference.
     */
    private boolean hasAccelerometer() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPhoneStatePermission() {
        // Before M, permissions are granted at install, so the check passes without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAdminActive() {
        return adminManager.isAdminActive();
    }

    /**
     * Clears the welcome flag so later onResume calls skip this path, then shows the admin dialog
     * and records that it was shown.
     */
    public void onAdminAccepted() {
        settings.setShowWelcomeView(false);
        showAdminDialog();
        adminDialogShown = true;
    }

    private void openPrivacyPolicy() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://screenlock.example/privacy-policy"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.no_share_app), Toast.LENGTH_LONG).show();
        }
    }

    private void previewAnimation() {
        Intent intent = new Intent(this, ScreenLocker1.class);
        intent.putExtra("prenim", true);
        startActivity(intent);
    }

    private void openPlayStore()  {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.no_google_play_store), Toast.LENGTH_LONG).show();
        }
    }

    public void removeAdmin() {
        adminManager.removeAdmin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled. A null picked URI stores null for
        // that sound, and other request codes go to the superclass.
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = null;
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE_LOCK:
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    settings.setLockSound(uri != null ? uri.toString() : null);
                    break;
                case REQUEST_CODE_RINGTONE_UNLOCK:
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    settings.setUnlockSound(uri != null ? uri.toString() : null);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        adminManager = new AdminManager(this);
        settings = new AppSettings(this);
        // Replacing rather than adding leaves exactly one SettingsFragment in the content area,
        // even after the activity is recreated.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }

    private String getRingtoneTitle(String uri) {
        // Returns an empty string when no ringtone can be resolved for the URI.
        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
        if (ringtone != null) {
            return ringtone.getTitle(this);
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the phone-state request is answered, with a toast. Shake-to-lock stays off after a
        // grant, because its change was already rejected and the user must toggle it again.
        if (requestCode == REQUEST_CODE_REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The welcome flag drives the first-run admin dialog. Otherwise, when the user is not
        // premium, the dialog has not been shown in this instance and no request is pending,
        // SettingsRefreshTask is posted to run after 10 seconds.
        if (this.settings.isShowWelcomeView()) {
            onAdminAccepted();
        } else if (!settings.isPremium() && !adminDialogShown && !pendingRequest) {
            doNothing();
            new Handler().postDelayed(new SettingsRefreshTask(this), 10000);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Does nothing when the new value already matches the admin state. Turning admin on only
        // shows the dialog and returns false, which leaves the switch as it was. Turning it off
        // removes the admin at once and accepts the change.
        if ("activate_admin".equals(key)) {
            final boolean newState = (Boolean) newValue;
            if (newState != isAdminActive()) {
                if (newState) {
                    showAdminDialog();
                    return false;
                }
                removeAdmin();
            }
        } else if ("shake_to_lock".equals(key)) {
            boolean newState = (Boolean) newValue;
            if (newState) {
                // Returning false rejects the change, so the stored setting stays off. A missing
                // accelerometer also disables the preference. Missing phone-state permission
                // starts the request and waits for the user to try again.
                if (!hasAccelerometer()) {
                    Toast.makeText(this, getString(R.string.accelerometer_unsupported), Toast.LENGTH_LONG).show();
                    preference.setEnabled(false);
                    return false;
                } else if (!requestPhoneStatePermission()) {
                    return false;
                } else {
                    sendServiceAction(ACTION_START_SHAKE_TO_LOCK);
                    Toast.makeText(this, getString(R.string.shake_to_lock_enabled), Toast.LENGTH_LONG).show();
                }
            } else {
                sendServiceAction(ACTION_STOP_SHAKE_TO_LOCK);
            }
        } else if ("shake_to_lock_sensitivity".equals(key)) {
            // Sensitivity is broadcast only while shake-to-lock is on. The string value is parsed
            // as an integer, mapped by AppSettings.mapSensitivity and sent under "ssheam".
            if (settings.isShakeToLock()) {
                int normalizedSensitivity = AppSettings.mapSensitivity(Integer.parseInt(newValue.toString()));
                Intent intent = new Intent("com.er.mo.apps.screenlock.SSCAHEHC");
                intent.putExtra("ssheam", normalizedSensitivity);
                sendBroadcast(intent);
            }
        } else if ("unlock_sound_enabled".equals(key)) {
            boolean newState = (Boolean) newValue;
            if (newState) sendServiceAction(ACTION_START_UNLOCK_SOUND);
            else sendServiceAction(ACTION_STOP_UNLOCK_SOUND);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if ("create_shortcut".equals(key)) createShortcut();
        else if ("uninstall_app".equals(key)) uninstallApp();
        else if ("premium_upgrade".equals(key)) {
            // The premium upgrade entry has no action.
        } else if ("report_bug".equals(key)) {
            sendBugReport();
        } else if ("rate_and_review".equals(key)) {
            openPlayStore();
        } else if ("tell_your_friends".equals(key)) {
            shareApp();
        } else if ("animation_preview".equals(key)) {
            previewAnimation();
        } else if ("lock_sound_2".equals(key)) {
            openRingtonePicker(REQUEST_CODE_RINGTONE_LOCK);
        } else if ("unlock_sound_2".equals(key)) {
            openRingtonePicker(REQUEST_CODE_RINGTONE_UNLOCK);
        } else if ("privacy_policy".equals(key)) {
            openPrivacyPolicy();
        }
        // Reports every click as handled, whether the key is known or not.
        return true;
    }

    public void openRingtonePicker(int requestCode) {
        // Lists notification sounds with a default entry and no silent entry. The stored sound for
        // the matching request code is preselected; any other code preselects nothing. The same
        // code comes back in onActivityResult to pick which setting to update.
        Intent pickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, AppSettings.DEFAULT_SOUND_URI);
        String sound = null;
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_LOCK:
                sound = settings.getLockSound();
                break;
            case REQUEST_CODE_RINGTONE_UNLOCK:
                sound = settings.getUnlockSound();
                break;
        }
        pickIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, sound != null ? Uri.parse(sound) : null);
        startActivityForResult(pickIntent, requestCode);
    }

    /**
     * OK runs AdminDialogListener and Cancel just closes. A touch outside does not dismiss the
     * dialog, but back still cancels it.
     */
    public void showAdminDialog() {
        final DialogInterface.OnClickListener listener = new AdminDialogListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_permission));
        builder.setMessage(getString(R.string.dialog_text_device_admin));
        builder.setPositiveButton(getString(R.string.dialog_button_ok), listener);
        builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPhoneStatePermission() {
        boolean hasPermission = hasPhoneStatePermission();
        if (!hasPermission) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_REQUEST_PERMISSION);
        }
        return hasPermission;
    }

    private void doNothing() {
    }
}
