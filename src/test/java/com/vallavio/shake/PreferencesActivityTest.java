/*
 * Robolectric tests that drive PreferencesActivity through its preference keys and check the
 * effects outside the screen. These are the ongoing notification, the enabled state of the
 * AutoStartReceiver component, the saved threshold and what Shaker derives from it, and the help
 * dialog. A fresh activity is built before every test. Every click idles the main looper, so work
 * posted by a click handler has run before the assertions.
 */
package com.vallavio.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.vallavio.shake.service.AutoStartReceiver;
import com.vallavio.shake.service.ShakeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PreferencesActivity activity;

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    /**
     * The preference is looked up by key on the activity's root screen. A key missing from the XML
     * gives null, and the test fails with a NullPointerException here.
     */
    private void click(String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of a view tree that returns the first SeekBar found, or null when there
     * is none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar bar = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    @Test
    public void holdsTheSettingsTheCodeReads() {
        for (String key : new String[] {"stat_enabled", "auto_start", "vibrate", "kill_background"}) {
            // The key is passed as the assertion message, so a failure names the preference that
            // is missing or of another type.
            assertTrue(key, activity.findPreference(key) instanceof CheckBoxPreference);
        }
        assertTrue(activity.findPreference("threshold") instanceof SeekBarPreference);
        assertNotNull(activity.findPreference("help"));
    }

    @Test
    public void notificationCheckboxPostsAndRemovesTheOngoingNotification() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(
                Application.NOTIFICATION_SERVICE));
        // The count starts at zero, so no notification may be posted just by opening the settings.
        assertEquals(0, notifications.size());

        click("stat_enabled");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // FLAG_ONGOING_EVENT marks a notification that the user cannot swipe away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent is resolved through the package manager rather than compared by
        // component. An intent that the manifest routes to ShakeOff therefore passes too.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShakeOff.class.getName(), app.getPackageManager()
                .resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        click("stat_enabled");
        assertEquals(0, notifications.size());
    }

    @Test
    public void startAtBoot() {
        ComponentName receiver = new ComponentName(app, AutoStartReceiver.class);
        // Auto start is on by default, so the first click unchecks it and disables the receiver
        // component. Checking it again returns the component to DEFAULT, not to ENABLED.
        click("auto_start");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        click("auto_start");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(receiver));

        // The receiver is back at its default state and the service preference is as a fresh
        // install leaves it, so a boot broadcast must start ShakeService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the service preference off, the same broadcast starts nothing, because
        // AutoStartReceiver checks it first.
        ShakePreferences.setServiceEnabled(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void sensitivityDialogSavesOnOkOnly() {
        click("threshold");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
        // On a fresh install the bar runs from 0 to 25 and starts at 10.
        assertEquals(25, bar.getMax());
        assertEquals(10, bar.getProgress());

        bar.setProgress(20);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 20 is stored as 85, not as the raw progress. Shaker reads that back as the
        // square of 1.5 g: (1.5 × 9.80665)² ≈ 216.38.
        assertEquals(85, PreferenceManager.getDefaultSharedPreferences(app).getInt("threshold", 0));
        double limit = 1.5 * SensorManager.GRAVITY_EARTH;
        assertEquals(limit * limit, new Shaker(app).getThreshold(), 1e-9);

        click("threshold");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        bar = findSeekBar(dialog.getWindow().getDecorView());
        // Reopening shows 20, so the dialog turns the stored 85 back into a bar position.
        assertEquals(20, bar.getProgress());
        bar.setProgress(0);
        // Cancel discards the bar moved to 0, and the stored value stays 85.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(85, ShakePreferences.getThreshold(app));
    }

    @Test
    public void helpDialog() {
        click("help");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is compared with the string resource rather than literal text, so rewording
        // the resource keeps the test passing.
        assertEquals(app.getString(R.string.preference_help_msg), shadowOf(dialog).getMessage().toString());
    }
}
