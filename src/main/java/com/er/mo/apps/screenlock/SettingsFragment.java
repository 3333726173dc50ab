/*
 * Shows the settings screen from R.xml.settings_preferences and routes its clicks and changes to
 * the host SettingsActivity, obtained by casting getActivity. Preference lookups happen in
 * onCreate after the superclass has built the hierarchy. onResume refreshes the admin switch and
 * the two sound summaries from the activity each time the screen comes back.
 */
package com.er.mo.apps.screenlock;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

/**
 * Every click and change here is handled by the host activity.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * The host must be a SettingsActivity, or the cast in onCreate throws.
     */
    protected SettingsActivity settingsActivity;

    private SwitchPreference activateAdminPreference;
    private Preference lockSoundPreference;
    private Preference unlockSoundPreference;

    @Override
    public void onResume() {
        super.onResume();
        // These values come from the activity rather than from this screen's preferences, so they
        // are refreshed on every resume to show changes made while the screen was away.
        activateAdminPreference.setChecked(settingsActivity.isAdminActive());
        lockSoundPreference.setSummary(settingsActivity.getLockSoundTitle());
        unlockSoundPreference.setSummary(settingsActivity.getUnlockSoundTitle());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls onCreatePreferences, so the hierarchy exists after it and
        // findPreference can resolve keys. Each key looked up below must exist in the XML, or the
        // call on the null result throws.
        super.onCreate(savedInstanceState);
        settingsActivity = (SettingsActivity) getActivity();
        activateAdminPreference = findPreference("activate_admin");
        activateAdminPreference.setOnPreferenceChangeListener(settingsActivity);

        findPreference("create_shortcut").setOnPreferenceClickListener(settingsActivity);
        findPreference("uninstall_app").setOnPreferenceClickListener(settingsActivity);
        findPreference("animation_preview").setOnPreferenceClickListener(settingsActivity);

        // The shake and sound keys here match the ones AppSettings reads.
        findPreference("shake_to_lock").setOnPreferenceChangeListener(settingsActivity);
        findPreference("shake_to_lock_sensitivity").setOnPreferenceChangeListener(settingsActivity);

        lockSoundPreference = findPreference("lock_sound_2");
        lockSoundPreference.setOnPreferenceClickListener(settingsActivity);
        findPreference("unlock_sound_enabled").setOnPreferenceChangeListener(settingsActivity);
        unlockSoundPreference = findPreference("unlock_sound_2");
        unlockSoundPreference.setOnPreferenceClickListener(settingsActivity);

        findPreference("report_bug").setOnPreferenceClickListener(settingsActivity);
        findPreference("rate_and_review").setOnPreferenceClickListener(settingsActivity);
        findPreference("tell_your_friends").setOnPreferenceClickListener(settingsActivity);
        findPreference("privacy_policy").setOnPreferenceClickListener(settingsActivity);

        // The summary shows the version, plus a PREMIUM suffix when the activity's settings report
        // premium.
        findPreference("build_version").setSummary("5.0.1" + (settingsActivity.settings.isPremium() ? " PREMIUM" : ""));
    }
}
