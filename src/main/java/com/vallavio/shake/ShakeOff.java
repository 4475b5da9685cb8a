/*
 * Main screen of a shake-to-lock app. It shows whether the shake service is enabled, lets the user
 * enable, disable or configure it, and starts ShakeService. On API 8 and later it also asks for
 * the device-admin rights that locking needs. onCreate first checks for an installed key activity:
 * without it, ad SDKs start, a buy prompt may appear and a list of promoted apps that are not yet
 * installed may show; with it, a one-time thanks dialog appears instead. Launch counters in the
 * default shared preferences decide how often the prompt and list appear. A static screen on/off
 * receiver, shared by the whole process, can kill other apps' background processes.
 */
package com.vallavio.shake;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Leadbolt.AdController;
import com.airpush.android.Airpush;
import com.vallavio.shake.service.DeviceAdminForScreenOff;
import com.vallavio.shake.service.ShakeService;
import com.vallavio.shake.utils.ROMInfo;

import java.util.ArrayList;
import java.util.List;

public class ShakeOff extends Activity implements View.OnClickListener {
    /**
     * Request code for the device-admin screen. It has the same value as DIALOG_CONFIRM_EXIT, but
     * request codes and dialog ids travel through separate callbacks, so the two values never
     * meet.
     */
    private static final int START_ADMIN = 100;
    private static final int DIALOG_CONFIRM_EXIT = 100;
    private static final int DIALOG_THANKS_FOR_BUY = 800;
    private static final int DIALOG_BUY_APP = 900;
    /**
     * Written only by receiver, so it tracks the screen state only once the receiver has been
     * registered; until then it stays at its initial true.
     */
    protected static boolean mScreenOn = true;
    /**
     * Static so that registerIntentReceivers and unregisterIntentReceivers always act on the same
     * instance through the application context, whichever Context calls them.
     */
    public static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On screen on, the service is restarted in battery saving mode and other apps may be
            // killed; on screen off, the only action is stopping the service in that mode.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mScreenOn = true;
                if (ShakePreferences.isSaveBatteryMode(context)) {
                    if (ShakePreferences.isServiceEnabled(context)) {
                        context.startService(new Intent(context, ShakeService.class));
                    }
                }
                // kill_background defaults to true, so every screen-on runs killAll unless the
                // user has turned it off.
                if (ShakePreferences.isAutoKillEnabled(context)) {
                    killAll(context);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mScreenOn = false;
                if (ShakePreferences.isSaveBatteryMode(context)) {
                    if (ShakePreferences.isServiceEnabled(context)) {
                        context.stopService(new Intent(context, ShakeService.class));
                    }
                }
            }
        }
    };
    public static boolean isProVersion = false;

    protected static void registerIntentReceivers(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context so the registration is not tied to the lifetime of
        // whichever activity or service passed the context.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    protected static void unregisterIntentReceivers(Context context) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; swallowing it lets this run twice, or before any registration, without
            // throwing.
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            // Keep going regardless. We're going down anyway...
        }
    }

    public static boolean proKeyInstalled(Context ctx) {
        // Pro status is decided only by intent resolution: it is true when some installed activity
        // handles the custom key action with the default category.
        return (ctx.getPackageManager().resolveActivity(new Intent("android.intent.action.SHAKE_OFF_KEY"),
                PackageManager.MATCH_DEFAULT_ONLY) != null);
    }

    /**
     * Reads and advances the notify_to_buy launch counter. It returns true when the count before
     * this call is a multiple of ADS_LAUNCH_DELAY, so with 2 the prompt shows on calls 1, 3 and 5
     * (counts 0, 2 and 4) and is skipped on the others.
     */
    public boolean shouldNotifyToBuyPro() {
        boolean should = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int launch_count = preferences.getInt("notify_to_buy", 0);
        if (launch_count % ADS_LAUNCH_DELAY == 0) {
            should = true;
        }

        // The counter is written back on every call, whether or not the prompt is due, with a
        // synchronous commit.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notify_to_buy", launch_count + 1);
        editor.commit();
        return should;
    }

    /**
     * Opens the market details page for the given package; when no activity handles the market
     * scheme, the exception is swallowed and nothing happens.
     */
    private void findApplication(final String pks) {
        Intent viewIntent = new Intent(
                "android.intent.action.VIEW",
                Uri.parse("market://details?id=" + pks));

        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    private static final int ADS_LAUNCH_DELAY = 2;
    private static final long PONTIFLEX_ADS_INSTALL_DELAY = 14 * 24 * 60 * 60 * 1000; // 14 days
    private static final int PONTIFLEX_ADS_LAUNCH_DELAY = 2;
    private static boolean mUsePontiflexAds = true;
    private TextView mTitleView;

    /**
     * Uses the same every-other-call counter as shouldNotifyToBuyPro, under the separate key
     * ads_launch_count. When mUsePontiflexAds is false, the counter is left alone and false is
     * returned.
     */
    public boolean shouldLaunchPontiflexAds() {
        boolean res = false;
        if (mUsePontiflexAds) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int launch_count = preferences.getInt("ads_launch_count", 0);
            if (launch_count % PONTIFLEX_ADS_LAUNCH_DELAY == 0) {
                res = true; // show ads on every other launch
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ads_launch_count", launch_count + 1);
            editor.commit();
        }

        return res;
    }

    /**
     * One promoted app: an icon resource, display texts, and a market URI whose package name
     * follows the last '='.
     */
    public static class AppDetail {
        int icon_id;
        String title;
        String description;
        String url;

        AppDetail(int id, String title, String description, String url) {
            this.icon_id = id;
            this.title = title;
            this.description = description;
            this.url = url;
        }
    }

    /**
     * Fixed list of promoted apps; onCreate shows only the entries whose package is not installed.
     */
    private AppDetail[] apps = {
            new AppDetail(R.drawable.scanner_icon, "HandyShopping Barcode Scanner",
                    "Most popular barcode scanner on Market! Support 1d barcode and QR barcode!",
                    "market://details?id=com.barcode_scanner"),
            new AppDetail(R.drawable.note_icon, "Lovely Tiny Notes",
                    "Very sweet and handy note editor! Support folder and sync with your google account.",
                    "market://details?id=com.jetho.notes"),
            new AppDetail(R.drawable.explorer_icon, "SD Card File Explorer",
                    "A local file manager and also a FTP server, manage your sdcard by a FTP client in PC.",
                    "market://details?id=me.jetho.fileexplorer"),
            new AppDetail(R.drawable.ringdroid, "Make Ringtones Tool",
                    "Record or choose a song to edit and make as your contact ringtone.",
                    "market://details?id=me.jetho.ringdroid"),
            new AppDetail(R.drawable.switch_icon, "Quick Switch Widget",
                    "A power widget toggler which contains more than 20 setting options, completely free!",
                    "market://details?id=codecore.widget"),
    };

    public boolean isAppInstalled(AppDetail appDetail) {
        String pkgName = appDetail.url.substring(appDetail.url.lastIndexOf('=') + 1);
        boolean installed = false;
        try {
            if (getPackageManager().getPackageInfo(pkgName, 0) != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything before setContentView depends on the key check: ads and the buy prompt on the
        // free path, the thanks dialog and a receiver change on the pro path.
        boolean pro = proKeyInstalled(this);
        if (!pro) {
            SharedPreferences settings = getSharedPreferences("toastPrefs", 0);
            // Runs only on the first free launch: showToast is stored as false and first is
            // cleared, so this block never runs again.
            if (settings.getBoolean("first", true)) {
                settings.edit().putBoolean("showToast", false).putBoolean(
                        "first", false).commit();
            }
            new Airpush(getApplicationContext(), "YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", false, true, true);
            // Build.VERSION.SDK is the API level as a string; the AdController notification and
            // icon ads are loaded only on API 7 and later.
            if (Integer.parseInt(Build.VERSION.SDK) >= 7) {
                AdController myController = new AdController(getApplicationContext(), "YOUR_LEADBOLT_NOTIFICATION_ID");
                myController.setAsynchTask(true);
                myController.loadNotification();
                AdController myController2 = new AdController(getApplicationContext(), "YOUR_LEADBOLT_ICON_ID");
                myController2.setAsynchTask(true);
                myController2.loadIcon();
            }
            // On every other launch, as counted by shouldNotifyToBuyPro, the paid key is offered.
            if (shouldNotifyToBuyPro()) {
                showDialog(DIALOG_BUY_APP);
            }
        } else {
            // first_time_inform defaults to true, so the thanks dialog shows on the first pro
            // launch, and storing false keeps it from repeating.
            if (ShakePreferences.isFirstTimeInformed(this)) {
                ShakePreferences.setFirstTimeInformed(this, false);
                showDialog(DIALOG_THANKS_FOR_BUY);
            }
            PackageManager pm = getPackageManager();
            ComponentName cn = new ComponentName(this, BootReceiver.class);
            // Disables the BootReceiver component on the pro path; DONT_KILL_APP keeps the running
            // process alive while the component state changes.
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }

        setContentView(R.layout.main);

        Button disable = (Button) findViewById(R.id.disable);
        Button enable = (Button) findViewById(R.id.enable);
        Button config = (Button) findViewById(R.id.configure);

        disable.setOnClickListener(this);
        enable.setOnClickListener(this);
        config.setOnClickListener(this);

        // mTitleView must be assigned before updateButtonStatus, which writes the status text into
        // it.
        mTitleView = (TextView) findViewById(R.id.title);

        Typeface face = Typeface.DEFAULT_BOLD;
        mTitleView.setTypeface(face);
        disable.setTypeface(face);
        enable.setTypeface(face);
        config.setTypeface(face);

        updateButtonStatus();

        // When the service is enabled but admin rights are not active, this can open the
        // device-admin request screen right at launch.
        if (ShakePreferences.isServiceEnabled(this)) {
            startScreenOffService();
        }

        ArrayList<AppDetail> notInstalledApps = new ArrayList<AppDetail>();
        for (AppDetail app : apps) {
            if (!isAppInstalled(app)) {
                notInstalledApps.add(app);
            }
        }

        // The && short-circuits, so the ads counter advances only on launches where at least one
        // promoted app is missing.
        if (notInstalledApps.size() > 0 && shouldLaunchPontiflexAds()) {
            ListView list = (ListView) findViewById(R.id.ads_list);
            list.setAdapter(new AppListAdapter(this, notInstalledApps));
            list.setVisibility(View.VISIBLE);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // position indexes notInstalledApps directly because the adapter was built
                        // on that same list.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notInstalledApps.get(position).url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                    }
                }

            });
        }
    }

    /**
     * Renders AppDetail rows into list_item_view and reuses recycled rows.
     */
    public static class AppListAdapter extends ArrayAdapter<AppDetail> {
        private LayoutInflater mInflater;

        public AppListAdapter(Context context, ArrayList<AppDetail> ads) {
            // Layout resource 0 is passed because getView inflates its own layout, so the base
            // class never builds a view from it.
            super(context, 0, ads);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when there is none to recycle. Its child views are cached
            // in a ViewHolder tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_view, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.description = (TextView) convertView.findViewById(R.id.description);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AppDetail ad = getItem(position);
            holder.icon.setImageResource(ad.icon_id);
            holder.label.setText(ad.title);
            holder.description.setText(ad.description);

            return convertView;
        }

        private static class ViewHolder {
            ImageView icon;
            TextView label;
            TextView description;
        }
    }

    /**
     * On API 8 and later, asks the user to activate DeviceAdminForScreenOff when it is not active;
     * the answer arrives in onActivityResult under START_ADMIN. The service is then started if the
     * enabled flag is set, without waiting for that answer.
     */
    void startScreenOffService() {
        if (ROMInfo.sdkVersion() >= 8) {
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mDeviceAdminSample = new ComponentName(this, DeviceAdminForScreenOff.class);

            if (!mDPM.isAdminActive(mDeviceAdminSample)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.device_admin_description2));
                startActivityForResult(intent, START_ADMIN);
            }
        }

        if (ShakePreferences.isServiceEnabled(this)) {
            Intent intent = new Intent(ShakeOff.this, ShakeService.class);
            startService(intent);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case START_ADMIN:
                // Any result other than RESULT_OK undoes the enable: the flag is turned off, the
                // service is stopped and the buttons are refreshed. An accepted request changes
                // nothing here.
                if (resultCode != Activity.RESULT_OK) {
                    ShakePreferences.setServiceEnabled(this, false);
                    Intent i = new Intent(this, ShakeService.class);
                    stopService(i);
                    updateButtonStatus();
                }
                break;
        }
    }

    /**
     * Keeps exactly one of enable and disable clickable, and keeps the title in step with the
     * start_service flag.
     */
    void updateButtonStatus() {
        if (ShakePreferences.isServiceEnabled(this)) {
            findViewById(R.id.disable).setEnabled(true);
            findViewById(R.id.enable).setEnabled(false);
            mTitleView.setText(R.string.status_enable);
        } else {
            findViewById(R.id.disable).setEnabled(false);
            findViewById(R.id.enable).setEnabled(true);
            mTitleView.setText(R.string.status_disable);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable:
                // startScreenOffService runs before the flag is set, so on a first enable it only
                // raises the admin request and the explicit startService below does the starting.
                // A refusal then reverses this in onActivityResult.
                startScreenOffService();
                ShakePreferences.setServiceEnabled(ShakeOff.this, true);
                Intent starter = new Intent(this, ShakeService.class);
                startService(starter);
                break;
            case R.id.disable:
                ShakePreferences.setServiceEnabled(ShakeOff.this, false);
                Intent stopper = new Intent(this, ShakeService.class);
                stopService(stopper);
                break;
            case R.id.configure:
                Intent i = new Intent(this, PreferencesActivity.class);
                startActivity(i);
                break;
        }

        // Runs after every click, configure included, so the buttons match the flag just stored.
        updateButtonStatus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CONFIRM_EXIT:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                        .setTitle(R.string.app_name).setMessage(R.string.exit_confirm_msg)
                        .setPositiveButton(
                                R.string.menu_rate,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // jump to the Market to rate, then leave
                                        findApplication(getPackageName());
                                        finish();
                                    }
                                })
                        .setNeutralButton(R.string.leave, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // User clicked Cancel. Do nothing.
                            }
                        }).create();
                break;

            case DIALOG_THANKS_FOR_BUY:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                        .setTitle(R.string.thanks_for_buying_title)
                        .setMessage(R.string.thanks_for_buying_msg).setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
                break;

            case DIALOG_BUY_APP:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
                        .setTitle(R.string.notify_to_buy_title)
                        .setMessage(R.string.notify_to_buy_msg)
                        .setPositiveButton(R.string.install_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Sends the user to the market page of the paid key
                                        // package; the dialog closes either way.
                                        findApplication("com.vallavio.unlocker_shakeoff");
                                    }
                                })
                        .setNegativeButton(R.string.install_later,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * For each running process whose name matches an installed package, asks the system to kill
     * that package's background processes.
     */
    public static void killAll(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
        int killedAppNum = 0;
        for (ActivityManager.RunningAppProcessInfo ti : processList) {
            if (ti.processName != null) {
                String app = isValidApp(context, ti);
                if (app != null) {
                    // This app's own package is skipped, so killAll never stops the caller's own
                    // process.
                    if (context.getPackageName().equals(app)) {
                        killedAppNum++;
                    } else {
                        stopApp(context, app);
                        killedAppNum++;
                    }
                }
            }
        }
        // System.gc only requests a collection, and the runtime may ignore it.
        System.gc();
    }

    /**
     * killBackgroundProcesses affects only the package's background processes and needs the
     * KILL_BACKGROUND_PROCESSES permission.
     */
    public static void stopApp(Context context, String pkgName) {
        ActivityManager activityManager = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(pkgName);
    }

    /**
     * Returns a package name, or null, by treating the process name as a package name. A process
     * named like com.example:remote finds no package and yields null, so killAll skips it.
     */
    private static String isValidApp(Context context, ActivityManager.RunningAppProcessInfo runinfo) {
        PackageManager pkgmanager = context.getPackageManager();
        String pkg = null;

        try {
            ApplicationInfo appinfo =
                    pkgmanager.getApplicationInfo(runinfo.processName, 0);
            if (appinfo != null) {
                pkg = appinfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pkg;
    }

    /**
     * Only the down event of the back key is consumed, so back never reaches the default finish.
     * Leaving goes through the confirmation dialog's rate or leave buttons.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // the back key asks for confirmation before leaving
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    showDialog(DIALOG_CONFIRM_EXIT);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
