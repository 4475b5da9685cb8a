package com.vallavio.shake.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver; once the user activates it, DevicePolicyManager.lockNow() may lock the
 * screen (policy force-lock, res/xml/device_admin_sample.xml).
 */
public class DeviceAdminForScreenOff extends DeviceAdminReceiver {
}
