package com.vallavio.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.TextView;

import com.vallavio.shake.service.ShakeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShakeOffTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShakeOff launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ShakeOff.class, intent).setup().get();
    }

    private static void assertStatus(ShakeOff activity, boolean enabled) {
        int title = enabled ? R.string.status_enable : R.string.status_disable;
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(!enabled, activity.findViewById(R.id.enable).isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.disable).isEnabled());
        assertTrue(activity.findViewById(R.id.configure).isEnabled());
    }

    @Test
    public void enableDisableAndConfigure() {
        ShakePreferences.setServiceEnabled(app, false);
        ShakeOff activity = launch();
        ShadowActivity screen = shadowOf(activity);
        assertStatus(activity, false);

        activity.findViewById(R.id.enable).performClick();
        assertStatus(activity, true);
        assertTrue(ShakePreferences.isServiceEnabled(app));
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult admin = screen.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());

        // the user refuses the device admin: the service is turned off again
        screen.receiveResult(admin.intent, Activity.RESULT_CANCELED, null);
        assertStatus(activity, false);
        assertFalse(ShakePreferences.isServiceEnabled(app));
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        activity.findViewById(R.id.enable).performClick();
        activity.findViewById(R.id.disable).performClick();
        assertStatus(activity, false);
        assertFalse(ShakePreferences.isServiceEnabled(app));

        activity.findViewById(R.id.configure).performClick();
        assertEquals(PreferencesActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }
}
