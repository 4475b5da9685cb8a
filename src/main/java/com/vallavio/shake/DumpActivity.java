/*
 * Locks the screen one second after the activity opens, then finishes. With the effect flag set,
 * it first relaunches itself without the flag and closes, so the lock runs in the second instance.
 */
package com.vallavio.shake;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vallavio.shake.service.DeviceAdminForScreenOff;

public class DumpActivity extends Activity {

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as false, so a plain launch goes straight to the delayed lock
        // branch.
        boolean showAni = getIntent().getBooleanExtra("effect", false);

        // With the "effect" extra, a new instance carrying the extra set to false is started, so
        // that one locks, and this one finishes after 1000 ms.
        if (showAni) {
            Intent startDump = new Intent(this, DumpActivity.class);
            startDump.putExtra("effect", false);
            startActivity(startDump);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 1000);
        } else {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    DevicePolicyManager dPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // lockNow is called only while this app's screen-off device admin is active;
                    // otherwise the activity just finishes without locking.
                    if (dPM != null && dPM.isAdminActive(new ComponentName(DumpActivity.this, DeviceAdminForScreenOff.class))) {
                        dPM.lockNow();
                    }
                    finish();
                }
            }, 1000);

        }
    }
}
