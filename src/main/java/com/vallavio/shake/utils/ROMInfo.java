/*
 * Both static methods return Build.VERSION.SDK_INT; getSDKIntVersion delegates to sdkVersion, so
 * the two always agree.
 */
package com.vallavio.shake.utils;

import android.os.Build;

/**
 * The platform's API level, under the two names the callers use.
 */
public class ROMInfo {
    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSDKIntVersion() {
        return sdkVersion();
    }
}
