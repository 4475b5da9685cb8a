/*
 * Only logs load requests under the AdController tag; the context and setAsynchTask's argument go
 * unused.
 */
package com.Leadbolt;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Leadbolt ad SDK, which no registry serves: it shows no ads and makes no network
 * call, it only logs what was asked.
 */
public class AdController {
    private final String sectionId;

    public AdController(Context context, String sectionId) {
        this.sectionId = sectionId;
    }

    public void setAsynchTask(boolean asynch) {
    }

    public void loadNotification() {
        Log.i("AdController", "stand-in asked for notification ad " + sectionId);
    }

    public void loadIcon() {
        Log.i("AdController", "stand-in asked for icon ad " + sectionId);
    }
}
