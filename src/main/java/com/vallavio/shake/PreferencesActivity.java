/*
 * Settings screen whose checkboxes drive two side effects as they change. The status option posts
 * or removes an ongoing notification that launches the shake-off action, and the auto-start option
 * enables or disables the auto-start receiver component. The helpers are static and take any
 * Context, so they can be called outside this activity. A help entry opens an info dialog built
 * through the managed dialog callbacks.
 */
package com.vallavio.shake;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.vallavio.shake.service.AutoStartReceiver;

public final class PreferencesActivity extends PreferenceActivity {

    /**
     * One fixed id is used for both cancel and notify, so at most one status notification exists
     * and toggling replaces it rather than stacking copies.
     */
    private final static int STATUS_NOTIFICATION_ID = 0x277D;

    static final String PREF_TM_STAT_ENABLED = "stat_enabled";

    static final String PREF_TM_AUTO_START = "auto_start";

    static final String PREF_HELP = "help";

    private final static int DIALOG_HELP = 1;

    CheckBoxPreference mStatEnablePreference;

    CheckBoxPreference mAutoStartPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
		// The casts assume the preferences XML declares these keys as checkboxes; a missing key
		// would leave the field null and fail on the next call.
		mStatEnablePreference = (CheckBoxPreference) findPreference(PREF_TM_STAT_ENABLED);
		mStatEnablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean isChecked = (Boolean) newValue;
						changeStatusIcon(PreferencesActivity.this, isChecked);
		            // Returning true lets the preference store the new value after the icon has
		            // already been updated to match it.
		            return true;
		          }
		        });
		
		// Re-syncs the notification with the stored checkbox state each time the screen is
		// created.
		changeStatusIcon(this, mStatEnablePreference.isChecked());
		
		mAutoStartPreference = (CheckBoxPreference) findPreference(PREF_TM_AUTO_START);
		mAutoStartPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		          @Override
		          public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	boolean isAutoStart = (Boolean) newValue;
		        	enableAutoStart(PreferencesActivity.this, isAutoStart);
		            return true;
		          }
		        });

        Preference helpPref = findPreference(PREF_HELP);
        helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_HELP);
                // Returning false leaves the click unhandled, so any default handling of the
                // preference still runs after the dialog is shown.
                return false;
            }
        });

    }
	public static void changeStatusIcon(Context context, boolean locked) {
		NotificationManager mNotificationMgr = (NotificationManager) context
		        .getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancelling first means a false argument simply removes the icon, and a true one reposts
		// it fresh with the current time.
		mNotificationMgr.cancel(STATUS_NOTIFICATION_ID);

		if (locked) {
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_lock_power_off;
			notification.flags |= Notification.FLAG_INSISTENT;
			// FLAG_ONGOING_EVENT keeps the user from clearing it along with the other
			// notifications.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent("android.intent.action.SHAKE_OFF");
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			PendingIntent pintent = PendingIntent.getActivity(context, 0,
			        intent, 0);
			notification.setLatestEventInfo(context, context.getText(R.string.app_name),
			    context.getText(R.string.shake_off_notification_text), pintent);
			notification.when = System.currentTimeMillis();
			mNotificationMgr.notify(STATUS_NOTIFICATION_ID, notification);
		}
	}
	
	public static void enableAutoStart(Context context, boolean enabled) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, AutoStartReceiver.class);
		if(enabled) {
			// DEFAULT returns the receiver to its manifest-declared state rather than forcing it
			// enabled; DONT_KILL_APP keeps the running process alive across the change.
			packageManager.setComponentEnabledSetting(componentName,
			PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
			PackageManager.DONT_KILL_APP);
		} else {
			packageManager.setComponentEnabledSetting(componentName,
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
        case DIALOG_HELP:
            d = new AlertDialog.Builder(PreferencesActivity.this).setIcon(
                    android.R.drawable.ic_dialog_info).setTitle(
                    R.string.preference_help_title).setMessage(
                    R.string.preference_help_msg).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            break;
        default:
            d = null;
            break;
        }
        return d;
    }
}
