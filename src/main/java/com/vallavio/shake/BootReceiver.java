/*
 * On a received broadcast, starts the ad services unless a pro key is installed: one notification
 * ad object on SDK levels above 3, plus a notification ad controller and an icon ad controller on
 * level 7 and up.
 */
package com.vallavio.shake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.Leadbolt.AdController;
import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
              if (ShakeOff.proKeyInstalled(context)) {
            	  return;
              }
              if( Integer.parseInt(Build.VERSION.SDK) > 3) {
                	
                	// Starting notification ad service processing.
                	new Airpush(context, "YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", false, true, true);

			// Nested inside the level-above-3 check, so levels 4 to 6 get only the first ad
			// service and never these two controllers.
			if(Integer.parseInt(Build.VERSION.SDK) >= 7 ) {
				AdController myController = new AdController(context, "YOUR_LEADBOLT_NOTIFICATION_ID");
				myController.setAsynchTask(true);
				myController.loadNotification();	
				AdController myController1 = new AdController(context, "YOUR_LEADBOLT_ICON_ID");
				myController1.setAsynchTask(true);
				myController1.loadIcon();
			}		
                	
              }
      }
}
