/*
 * The constructor only logs the app id and ignores the other arguments.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Airpush notification-ad SDK, which no registry serves: it shows no ads and
 * makes no network call, it only logs what was asked.
 */
public class Airpush {
    public Airpush(Context context, String appId, String apiKey, boolean test, boolean enableDialog,
            boolean enableIcon) {
        Log.i("Airpush", "stand-in started for app " + appId);
    }
}
