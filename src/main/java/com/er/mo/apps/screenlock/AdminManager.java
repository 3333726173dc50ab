/*
 * Holds the system DevicePolicyManager and the ComponentName of AdministrationReceiver. It
 * forwards the admin-state check, the immediate screen lock and admin removal to the system for
 * that one component.
 */
package com.er.mo.apps.screenlock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

// Wraps the device administration calls.
public class AdminManager {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public AdminManager(Context context) {
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The same component is passed to the add-admin request and to removeActiveAdmin, so
        // activation and removal refer to one receiver.
        this.adminComponent = new ComponentName(context, AdministrationReceiver.class);
    }

    public final ComponentName getAdminComponent() {
        return adminComponent;
    }

    public final boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public final void lockNow() {
        devicePolicyManager.lockNow();
    }

    public final void removeAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }
}
