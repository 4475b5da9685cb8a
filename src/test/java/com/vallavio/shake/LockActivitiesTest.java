/*
 * Robolectric tests for ShakeOffWidget and DumpActivity, the two activities that lock the screen.
 * Each test reads the lock from KeyguardManager.isKeyguardLocked. Each test grants the device
 * admin only through the DevicePolicyManager shadow, so whether DeviceAdminForScreenOff is active
 * decides whether anything can lock. The widget locks during setup when the admin is active;
 * otherwise it asks for the admin first. DumpActivity locks and finishes after one second of
 * main-looper time. With the "effect" extra, it first starts a second DumpActivity.
 */
package com.vallavio.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vallavio.shake.service.DeviceAdminForScreenOff;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockActivitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean locked() {
        // The tests take the keyguard's locked state as the sign that a lock happened, so every
        // lock assertion goes through this one call.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private void grantAdmin() {
        // This only marks DeviceAdminForScreenOff active in the shadow, so its place in a test
        // matters: the second half of the grant test calls it between the admin request and the
        // result.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminForScreenOff.class));
    }

    @Test
    public void widgetLocksAtOnceWithTheAdmin() {
        grantAdmin();
        Activity widget = Robolectric.buildActivity(ShakeOffWidget.class).setup().get();
        // No looper time is advanced here, so with the admin active the widget locks and finishes
        // within setup itself.
        assertTrue(locked());
        assertTrue(widget.isFinishing());
    }

    @Test
    public void widgetAsksForTheAdminAndLocksOnlyWhenGranted() {
        Activity widget = Robolectric.buildActivity(ShakeOffWidget.class).setup().get();
        // Without the admin, the widget starts ACTION_ADD_DEVICE_ADMIN for a result and stays
        // alive waiting for the answer.
        ShadowActivity.IntentForResult request = shadowOf(widget).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertFalse(widget.isFinishing());
        // A cancelled answer finishes the widget without locking.
        shadowOf(widget).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(locked());
        assertTrue(widget.isFinishing());

        widget = Robolectric.buildActivity(ShakeOffWidget.class).setup().get();
        request = shadowOf(widget).getNextStartedActivityForResult();
        // The admin is granted before the OK result is delivered, so the widget's result handling
        // finds it active and locks.
        grantAdmin();
        shadowOf(widget).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(locked());
        assertTrue(widget.isFinishing());
    }

    @Test
    public void dumpActivityLocksAfterASecond() {
        Activity dump = Robolectric.buildActivity(DumpActivity.class).setup().get();
        // Even with no admin, DumpActivity finishes once one second of looper time has passed, but
        // nothing locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(locked());
        assertTrue(dump.isFinishing());

        grantAdmin();
        dump = Robolectric.buildActivity(DumpActivity.class).setup().get();
        // This is half the delay, 500 of 1000 ms, and neither the lock nor the finish has happened
        // yet. So both wait on the looper rather than running in setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(locked());
        assertFalse(dump.isFinishing());
        // The other 500 ms brings the total to 1000, and both the lock and the finish have now
        // happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(locked());
        assertTrue(dump.isFinishing());
    }

    @Test
    public void dumpActivityWithEffectStartsANewOneThatLocks() {
        grantAdmin();
        Activity dump = Robolectric.buildActivity(DumpActivity.class,
                new Intent(app, DumpActivity.class).putExtra("effect", true)).setup().get();
        // With the "effect" extra, the first instance starts another DumpActivity that carries the
        // same extra. It then finishes after one second.
        Intent next = shadowOf(dump).getNextStartedActivity();
        assertEquals(DumpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("effect"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(dump.isFinishing());

        Activity second = Robolectric.buildActivity(DumpActivity.class, next).setup().get();
        // The second instance starts nothing further, even though it carries the "effect" extra,
        // and it locks one second later.
        assertNull(shadowOf(second).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(locked());
        assertTrue(second.isFinishing());
    }
}
