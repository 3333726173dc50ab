/*
 * Asks the system to activate this app's device admin for AdministrationReceiver, taking the
 * component from the activity's adminManager. The answer returns to SettingsActivity under
 * REQUEST_CODE_ENABLE_ADMIN.
 */
package com.er.mo.apps.screenlock;

import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK button of the admin dialog: opens the system screen that asks to activate the admin.
 */
final class AdminDialogListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    AdminDialogListener(SettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * The which argument is never checked, so every button wired to this listener sends the same
     * request. The settings test reaches it through the positive button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, activity.adminManager.getAdminComponent());
        activity.startActivityForResult(intent, SettingsActivity.REQUEST_CODE_ENABLE_ADMIN);
    }
}
