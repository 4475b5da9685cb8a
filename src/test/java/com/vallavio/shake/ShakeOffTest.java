/*
 * Robolectric tests of the ShakeOff main screen, always launched through the package's launch
 * intent. They cover the enable and disable buttons, with the device-admin request that follows
 * enabling; the back-key dialog; and the promoted-apps list, which drops installed packages. They
 * also cover the two licence paths. Without the key, the ad stubs start and a buy dialog appears
 * on alternate launches. With an activity resolving the SHAKE_OFF_KEY action, no ads start and a
 * thanks dialog appears once. Ads are detected only through the log tags that the stub SDKs write.
 */
package com.vallavio.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.shake.service.ShakeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShakeOffTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShakeOff launch() {
        // The activity is built from the package's launch intent, so these tests also fail if the
        // manifest's launcher entry is wrong.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ShakeOff.class, intent).setup().get();
    }

    /**
     * The title must match the state. Only the button for the opposite state is enabled, and
     * configure is always enabled.
     */
    private static void assertStatus(ShakeOff activity, boolean enabled) {
        int title = enabled ? R.string.status_enable : R.string.status_disable;
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(!enabled, activity.findViewById(R.id.enable).isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.disable).isEnabled());
        assertTrue(activity.findViewById(R.id.configure).isEnabled());
    }

    @Test
    public void enableDisableAndConfigure() {
        // The disabled state is forced first, so the test does not depend on the preference's
        // default.
        ShakePreferences.setServiceEnabled(app, false);
        ShakeOff activity = launch();
        ShadowActivity screen = shadowOf(activity);
        assertStatus(activity, false);

        activity.findViewById(R.id.enable).performClick();
        assertStatus(activity, true);
        assertTrue(ShakePreferences.isServiceEnabled(app));
        // Enabling saves the preference, starts ShakeService and then asks for the device admin.
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult admin = screen.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());

        // the user refuses the device admin: the service is turned off again
        screen.receiveResult(admin.intent, Activity.RESULT_CANCELED, null);
        assertStatus(activity, false);
        assertFalse(ShakePreferences.isServiceEnabled(app));
        // A refused admin also stops the service, beyond clearing the preference.
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        activity.findViewById(R.id.enable).performClick();
        // Enabling and then disabling right away ends in the off state.
        activity.findViewById(R.id.disable).performClick();
        assertStatus(activity, false);
        assertFalse(ShakePreferences.isServiceEnabled(app));

        activity.findViewById(R.id.configure).performClick();
        // Configure opens PreferencesActivity.
        assertEquals(PreferencesActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks a button on the most recent AlertDialog, then idles the looper so any work posted by
     * the click handler runs.
     */
    private static AlertDialog clickInLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static boolean adsStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Ads count as started if either stub SDK has logged under its tag. The check
            // therefore depends on the Log.i calls in those stubs.
            if (item.tag.equals("Airpush") || item.tag.equals("AdController")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        ShakeOff activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.exit_confirm_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Negative dismisses the exit dialog and keeps the activity. Neutral leaves, and positive
        // opens this app's market page and also leaves.
        clickInLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(back);
        clickInLatestDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());

        activity = launch();
        activity.dispatchKeyEvent(back);
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.vallavio.shake",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsThePromotedAppsThatAreNotInstalled() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.jetho.notes";
        // com.jetho.notes is installed, so it must be left out of the list, which then holds four
        // entries.
        shadowOf(app.getPackageManager()).installPackage(notes);

        ShakeOff activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.ads_list);
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            // No entry's url may end with the installed package's name.
            assertFalse(((ShakeOff.AppDetail) list.getAdapter().getItem(i)).url.endsWith("com.jetho.notes"));
        }
        // Clicking position 1, the second entry, opens the market page of me.jetho.fileexplorer.
        list.performItemClick(null, 1, 1);
        assertEquals("market://details?id=me.jetho.fileexplorer",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unpaidVersionStartsAdsAndOffersTheProKeyEveryOtherLaunch() {
        ShakeOff activity = launch();
        // With no key installed, the first launch starts the ad stubs and shows the buy dialog.
        assertTrue(adsStarted());
        assertEquals(activity.getString(R.string.notify_to_buy_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Positive opens the market page of the unlocker package.
        clickInLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.vallavio.unlocker_shakeoff",
                shadowOf(activity).getNextStartedActivity().getDataString());

        launch();
        // The shown-dialog count stays at 1 after the second launch and becomes 2 after the third.
        // Launches one and three ask to buy, and launch two does not.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        ShadowLog.clear();
        // Ads also start from a boot broadcast. The pro test shows BootReceiver disabled once the
        // key is found.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adsStarted());
    }

    @Test
    public void proVersionHasNoAdsAndThanksOnce() {
        ResolveInfo key = new ResolveInfo();
        key.activityInfo = new ActivityInfo();
        key.activityInfo.packageName = "com.vallavio.unlocker_shakeoff";
        key.activityInfo.name = "Key";
        // The key is detected when an activity resolves the SHAKE_OFF_KEY action. Here one is
        // registered in the shadow package manager under the unlocker's package name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.SHAKE_OFF_KEY"), key);

        ShakeOff activity = launch();
        assertFalse(adsStarted());
        // Finding the key disables BootReceiver as well as skipping the ads.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.thanks_for_buying_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        launch();
        // A second launch adds no dialog, so the thanks message shows only on the first launch
        // with the key.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
