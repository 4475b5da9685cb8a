/*
 * Turns accelerometer readings into shake start, continue and stop events for a Callback. Each
 * reading's squared magnitude is compared with a limit derived from the sensitivity preference.
 * Readings above the limit start or continue a shake, and the shake ends at the first reading
 * below it that comes more than gap ms after the last strong one. init registers the listener
 * once, and close unregisters it and clears the callback.
 */
package com.vallavio.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class Shaker {
    private SensorManager mgr = null;
    /**
     * 0 means no shake is in progress; any other value is the uptime of the last reading above the
     * limit.
     */
    private long lastShakeTimestamp = 0; // in ms
    /**
     * Quiet time in ms that must pass after the last strong reading before a shake counts as
     * stopped.
     */
    private long gap = 100;
    private Callback cb = null;
    private boolean mInited = false;
    private SensorEventListener listener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The squared magnitude avoids a square root and is compared with the squared
                // limit from getThreshold; at rest it is about 1 g squared.
                double g = e.values[0] * e.values[0] + (double) (e.values[1] * e.values[1])
                        + (double) (e.values[2] * e.values[2]);

                if (getThreshold() < g) {
                    isShaking();
                } else {
                    isNotShaking();
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private Context mContext;

    public Shaker(Context ctx) {
        mContext = ctx;
        mgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    // squared acceleration limit derived from the sensitivity preference
    public double getThreshold() {
        // Example: sensitivity 75 gives (100 - 75) / 10.0 = 2.5, so the limit is 2.5 squared times
        // g squared, about 601, meaning readings over 2.5 g. A sensitivity of 100 gives 0, so
        // every reading counts as shaking.
        double threshold = (100 - ShakePreferences.getThreshold(mContext)) / 10.0;
        return threshold * threshold * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH;
    }

    public void unregisterCallback() {
        cb = null;
    }

    public void registerCallback(Callback cb) {
        this.cb = cb;
    }

    /**
     * Initializes shaker
     */
    public void init(Callback cb) {
        // A repeated init without close is ignored, including the new callback; call close first
        // to switch listeners.
        if (!mInited) {
            try {
                mgr.registerListener(listener, mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            } catch (Exception e) {
            }
            registerCallback(cb);
            mInited = true;
        }
    }

    public void close() {
        if (mInited) {
            try {
                mgr.unregisterListener(listener);
                cb = null;
            } catch (Exception e) {
            }
            mInited = false;
        }
    }

    /**
     * Shake started or continuing
     */
    private void isShaking() {
        long now = SystemClock.uptimeMillis();

        // The first strong reading after a quiet period reports a start; later ones report
        // continuing and push the timestamp forward, so the quiet window restarts.
        if (lastShakeTimestamp == 0) {
            lastShakeTimestamp = now;
            if (cb != null)
                cb.onShakeStarted();
        } else {
            if (cb != null)
                cb.onShakeContinuing();
            lastShakeTimestamp = now;
        }
    }

    /**
     * Shake stopped
     */
    private void isNotShaking() {
        long now = SystemClock.uptimeMillis();

        if (lastShakeTimestamp > 0) {
            // Example: with strong readings ending at 1000 ms, a weak reading at 1050 ms does
            // nothing (50 is not over 100), and one at 1120 ms resets the timestamp and reports
            // stopped.
            if ((now - lastShakeTimestamp) > gap) {
                lastShakeTimestamp = 0;
                if (cb != null)
                    cb.onShakeStopped();
            }
        }
    }

    public interface Callback {
        public void onShakeStarted();

        public void onShakeContinuing();

        public void onShakeStopped();
    }
}
