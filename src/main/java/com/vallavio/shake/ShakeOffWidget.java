/*
 * Short-lived activity that locks the screen at once. If this app is already a device
 * administrator, it calls lockNow and finishes; otherwise it opens the system screen to add the
 * admin and locks only if the user accepts. On API levels below 8, neither branch runs.
 */
package com.vallavio.shake;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallavio.shake.service.DeviceAdminForScreenOff;
import com.vallavio.shake.utils.ROMInfo;

public class ShakeOffWidget extends Activity {

    /**
     * Request code matched in onActivityResult; it is kept separate from the main screen's code
     * because this activity has its own result callback.
     */
    private static final int START_ADMIN = 1000;

    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdminSample;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(this, DeviceAdminForScreenOff.class);
        startScreenOffService();
    }

    void startScreenOffService() {
        if (ROMInfo.sdkVersion() >= 8) {
            if (!mDPM.isAdminActive(mDeviceAdminSample)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this,
                        DeviceAdminForScreenOff.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.device_admin_description2));
                startActivityForResult(intent, START_ADMIN);
            } else {
                try {
                    // lockNow throws SecurityException when admin rights are missing; it is
                    // swallowed so that finish still runs.
                    mDPM.lockNow();
                } catch (Exception e) {
                }

                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case START_ADMIN:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        mDPM.lockNow();
                    } catch (Exception e) {
                    }
                }
                break;
        }
        // Finishes whatever the request code or result, so the activity never stays on screen
        // after the admin screen returns.
        finish();
    }

}
