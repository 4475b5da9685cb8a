/*
 * Static accessors over the default shared preferences, which are the single store that the
 * activity, the receiver and Shaker read for service, kill, animation and sensitivity settings.
 * Each getter supplies its own default when the key is absent, so an unset service, auto-kill or
 * auto-start flag reads as enabled.
 */
package com.vallavio.shake;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class ShakePreferences {

    public static boolean isFirstTimeInformed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so a fresh install counts as not yet informed until
        // setFirstTimeInformed stores false.
        return preferences.getBoolean("first_time_inform", true);
    }

    public static void setFirstTimeInformed(Context context, boolean first) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_time_inform", first);
        // commit writes synchronously, so the flag is stored before the caller goes on to show the
        // dialog.
        editor.commit();
    }

    public static void setServiceEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("start_service", enabled);
        editor.commit();
    }

    // battery saving mode is always off
    public static boolean isSaveBatteryMode(Context context) {
        return false;
    }

    public static boolean isServiceEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true means the service is treated as enabled on a fresh install, before
        // the user presses any button.
        return preferences.getBoolean("start_service", true);
    }

    public static boolean isAutoKillEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("kill_background", true);
    }

    public static boolean isAutoStartEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("auto_start", true);
    }

    public static boolean isStatEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("stat_enabled", false);
    }

    public static boolean isVibrateEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("vibrate", false);
    }

    /**
     * An unset value or "Disable" gives 0. Any other value is taken as the name of an anim
     * resource in this package; getIdentifier returns 0 for an unknown name, which callers cannot
     * tell apart from disabled.
     */
    public static int getCurrentAnimation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String decisionAnimation = preferences.getString("animation", "Disable");
        if (decisionAnimation.equals("Disable")) {
            return 0;
        } else {
            Resources res = context.getResources();
            return res.getIdentifier(decisionAnimation, "anim", context.getPackageName());
        }
    }

    public static int getThreshold(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The sensitivity from which Shaker derives its limit; higher values make smaller shakes
        // count, and the default 75 gives a limit of 2.5 g.
        return preferences.getInt("threshold", 75);
    }

}
