/*
 * Starts ShakeService at boot, but only if ShakePreferences reports the service enabled. If it is
 * off, the broadcast is dropped.
 */
package com.vallavio.shake.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallavio.shake.ShakePreferences;

/**
 * Starts ShakeService at boot when the service is enabled. The "auto_start" setting enables or
 * disables this receiver.
 */
public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is never read, so any broadcast that reaches this receiver runs the
        // same preference check.
        if (ShakePreferences.isServiceEnabled(context)) {
            context.startService(new Intent(context, ShakeService.class));
        }
    }
}
