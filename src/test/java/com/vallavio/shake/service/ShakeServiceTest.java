/*
 * Robolectric tests of ShakeService. Fake accelerometer readings go through the shadow
 * SensorManager, and the lock is read from the keyguard. Before each test, the accelerometer is
 * registered, the device admin is made active and the service is created and started. Every event
 * sent by shake therefore reaches the listeners registered at that point, including the service's
 * own. Each test then changes preferences, the call state or the screen state and checks whether a
 * strong reading still locks. They also check what pattern the vibrator got and which package was
 * passed for killing.
 */
package com.vallavio.shake.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.vallavio.shake.ShakePreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so every test gets its own Sensor object.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;
    private ShadowKeyguardManager keyguard;
    private ServiceController<ShakeService> controller;
    private ShakeService service;

    @Before
    public void startService() {
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminForScreenOff.class));
        // startCommand(0, 1) passes no flags and start id 1.
        controller = Robolectric.buildService(ShakeService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** Sends one reading (in m/s^2 on the x axis) and reports whether the screen locked. */
    private boolean shake(float x) {
        // The keyguard is unlocked before each reading, so a true result comes from this reading
        // alone.
        keyguard.setKeyguardLocked(false);
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 0}).build());
        return locked();
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeAboveTheThresholdLocks() {
        // A reading of 9.8 m/s² on one axis is about one g, as at rest, and must not lock; 30 m/s²
        // must.
        assertFalse(shake(9.8f));
        assertTrue(shake(30f));

        // locked again two seconds later
        keyguard.setKeyguardLocked(false);
        // After two seconds of looper time with no new reading, the screen is locked again, so the
        // first lock has a second one timed after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(locked());
    }

    @Test
    public void vibratesFirstWhenAskedTo() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibrate", true).commit();
        assertTrue(shake(30f));
        // In Vibrator's pattern format, 200 is the wait before starting, then 150 on, 100 off and
        // 300 on.
        assertArrayEquals(new long[] {200, 150, 100, 300},
                shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void nothingLocksDuringACallOrWhenDisabled() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // While the phone is ringing, even a 30 m/s² reading does not lock.
        assertFalse(shake(30f));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShakePreferences.setServiceEnabled(app, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Looper time and a zero reading pass between disabling and the test reading, which then
        // must not lock.
        shake(0f);
        assertFalse(shake(30f));

        // once stopped, a screen broadcast no longer opens the sensor
        controller.destroy();
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void screenOffClosesTheSensorAndScreenOnKillsOtherApps() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Three running processes: another installed app, a system process and this app itself.
        for (String name : new String[] {"com.example.other", "android.process.acore", app.getPackageName()}) {
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, null));
        }
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(processes);

        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(sensors.getListeners().isEmpty());
        // Screen off removes every sensor listener, so even a strong reading cannot lock.
        assertFalse(shake(30f));

        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(1, sensors.getListeners().size());
        // Screen on registers exactly one listener again. The shadow records the last package
        // passed to killBackgroundProcesses, and here that is the other installed app.
        assertEquals("com.example.other", shadowOf(activities).getBackgroundPackage());
        assertTrue(shake(30f));
    }
}
