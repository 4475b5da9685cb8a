/*
 * Static helpers that set window dimming and transition animations for dialogs and activities, and
 * play a short vibration.
 */
package com.vallavio.shake.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

public class Util {
    /**
     * Sets the dim amount and turns on FLAG_DIM_BEHIND so the dimming takes effect. It then
     * re-reads the attributes, adds the dialog animation and writes them back.
     */
    public static void setTransitionAnimation(Dialog d, float dimAmount) {
        Window win = d.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.dimAmount = dimAmount;
        win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params = win.getAttributes();
        params.windowAnimations = android.R.style.Animation_Dialog;
        win.setAttributes(params);
    }

    /**
     * Same steps for an activity window, but with the translucent animation.
     */
    public static void setTransitionAnimation(Activity d, float dimAmount) {
        Window win = d.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.dimAmount = dimAmount;
        win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params = win.getAttributes();
        params.windowAnimations = android.R.style.Animation_Translucent;
        win.setAttributes(params);
    }
    
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern in milliseconds: wait 200, vibrate 150, pause 100, vibrate 300; the -1 plays it
        // once without repeating.
        long[] pattern = { 200, 150, 100, 300 };
        vibrator.vibrate(pattern, -1);
    }
}
