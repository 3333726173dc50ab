package com.er.mo.apps.screenlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component. Its policy, force-lock, is declared in xml/device_admin.
 */
public class AdministrationReceiver extends DeviceAdminReceiver {
}
