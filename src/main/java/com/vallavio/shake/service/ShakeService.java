/*
 * Runs as a background service that turns the screen off when the device is shaken. onCreate
 * builds and starts a Shaker that reports shakes back through the Shaker.Callback methods. A
 * receiver for screen-on and screen-off broadcasts restarts or closes that Shaker, so shakes are
 * acted on only while the screen is on. Each screen-on can also kill other apps' background
 * processes. A shake calls screenOff, which skips during calls, may vibrate, and locks the device
 * through DevicePolicyManager when the app is an active device admin; onDestroy tears this down
 * and may start the service again.
 */
package com.vallavio.shake.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vallavio.shake.ShakePreferences;
import com.vallavio.shake.Shaker;
import com.vallavio.shake.utils.ROMInfo;
import com.vallavio.shake.utils.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ShakeService extends Service implements Shaker.Callback {

    private static final String LOG_TAG = "ShakeOff";
    private static final boolean DBG = false;
    /**
     * Screen-off timeout in milliseconds, read in onCreate; values under 1000, including the 0
     * returned when the setting is missing, become 30000.
     */
    private static int mTimeOut = 0;
    private TelephonyManager telMgr;
    private Shaker mShaker = null;

    /**
     * Parameter types (int, Notification) used to look up startForeground by reflection.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
        int.class, Notification.class};

    private Method mStartForeground;
    /**
     * Reused argument array that is refilled on each startForegroundCompat call.
     */
    private Object[] mStartForegroundArgs = new Object[2];

    private int NOTIFY_ID = 1010101010;

    /**
     * Closes any earlier Shaker before building a new one; the device policy objects exist only on
     * API 8 and later, and screenOff checks the same version before using them.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        if (mShaker != null) {
            mShaker.close();
        }
        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mShaker = new Shaker(this);
        mShaker.init(this);
        mTimeOut = getScreenOffTimeout(this);
        if (mTimeOut < 1000) {
            mTimeOut = 30000;
        }
        if (ROMInfo.sdkVersion() >= 8) {
            mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDeviceAdminSample = new ComponentName(this, DeviceAdminForScreenOff.class);
        }
        registerIntentReceivers(this);
    }

    /**
     * Looks up startForeground once and caches the Method. When it exists, it is invoked and the
     * method returns, even if the call throws. Only when the lookup finds nothing does it fall
     * back to setForeground(true).
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground == null) {
            try {
                mStartForeground = getClass().getMethod("startForeground",
                        mStartForegroundSignature);
            } catch (NoSuchMethodException e) {
            }
        }
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
            return;
        }
        // Fall back on the old API.
        setForeground(true);
    }

    /**
     * Reads Settings.System.SCREEN_OFF_TIMEOUT in milliseconds, returning 0 when the setting does
     * not exist.
     */
    public static int getScreenOffTimeout(Context ctx) {
        int defaultVal = 0;
        try {
            defaultVal = Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return defaultVal;
    }

    /**
     * Screen on and off broadcasts are only delivered to receivers registered at runtime, so the
     * receiver goes on the application context here and comes off in onDestroy.
     */
    protected void registerIntentReceivers(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * Any exception, such as the receiver not being registered, is ignored so onDestroy can carry
     * on.
     */
    protected void unregisterIntentReceivers(Context context) {
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds a fresh Shaker if it was cleared.
            if (mShaker == null) {
                mShaker = new Shaker(ShakeService.this);
                mShaker.init(ShakeService.this);
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mScreenOn = true;
                // Screen on: re-initialises the Shaker so shakes are detected again, then
                // optionally kills other apps.
                mShaker.init(ShakeService.this);
                if (ShakePreferences.isAutoKillEnabled(context)) {
                    killAll(context);
                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mScreenOn = false;
                // Screen off: closes the Shaker, and onShakeStarted also checks mScreenOn before
                // acting.
                mShaker.close();
            }
        }
    };

    /**
     * Walks the running processes and asks the system to kill background processes for each one
     * whose name is an installed package, skipping android.process.acore and this app's own
     * package.
     */
    public static void killAll(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo ti : procList) {
            if (ti.processName != null) {
                if ("android.process.acore".equals(ti.processName)) {
                    continue;
                }
                String app = isValidApp(context, ti);
                if (app != null && !context.getPackageName().equals(app)) {
                    stopApp(context, app);
                }
            }
        }
    }

    public static void stopApp(Context context, String pkgName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(pkgName);
    }

    /**
     * Treats the process name as a package name; a process named like com.example:remote is not a
     * package, so the lookup throws and null is returned, leaving it alone.
     */
    private static String isValidApp(Context context,
            ActivityManager.RunningAppProcessInfo runinfo) {
        try {
            ApplicationInfo appinfo = context.getPackageManager()
                    .getApplicationInfo(runinfo.processName, 0);
            if (appinfo != null) {
                return appinfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }
    

    /**
     * Static and shared by the receiver and the shake callback; starts as true.
     */
    protected static boolean mScreenOn = true;

    /**
     * Returns at once while a call is ringing or in progress, so a shake cannot lock the device
     * mid-call.
     */
    public void screenOff() {
        if (telMgr != null) {
            if (telMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING
                || telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                return;
            }
        }
        // Vibrates only while the screen is still on, before the lock.
        if (mScreenOn && ShakePreferences.isVibrateEnabled(this)) {
            Util.vibrate(this);
        }
        if (ROMInfo.sdkVersion() >= 8) {
            // Admin status is checked on every call, because lockNow can only lock the device
            // while this app is an active device admin.
            mAdminActive = mDPM.isAdminActive(mDeviceAdminSample);
            if (mAdminActive) {
                try{
                    mDPM.lockNow();
                } catch (Exception e) {
                }
                
                // On API 14 and later, a second lockNow runs 2000 ms later through mHandler.
                if (ROMInfo.getSDKIntVersion() >= 14) { // Android 4.0 and later
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mDPM != null) {
                                try{
                                    
                                    mDPM.lockNow();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }, 2000);
                }
            }
        }
    }

    private static boolean mAdminActive = false;
    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdminSample;
    /**
     * Created with the service on the main thread, so delayed runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onShakeStarted() {
        // Shakes are ignored when the service preference is off or the screen is already off.
        if (ShakePreferences.isServiceEnabled(this)) {
            synchronized (this) {
                if (mScreenOn) {
                    screenOff();
                }
            }
        }
    }

    @Override
    public void onShakeContinuing() {
    }

    @Override
    public void onShakeStopped() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // Passes an empty Notification with the fixed NOTIFY_ID as the foreground notification.
        startForegroundCompat(NOTIFY_ID, new Notification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterIntentReceivers(this);
        if (mShaker != null) {
            mShaker.close();
            mShaker = null;
        }
        // After cleanup the service starts itself again unless the screen is off and battery-save
        // mode is on; for example, screen off with battery save off still restarts it.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE); 
        boolean screen = pm.isScreenOn();
        if (screen || !ShakePreferences.isSaveBatteryMode(this)) {
            try {
                startService(new Intent().setClass(this, ShakeService.class));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }
}
