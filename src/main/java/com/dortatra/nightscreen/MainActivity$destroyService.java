package com.dortatra.nightscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of both the notification's stop action and the auto-off alarm in ScreenService. Does
 * nothing if the service is not running.
 */
public class MainActivity$destroyService extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (ScreenService.isRunning()) {
            context.stopService(new Intent(context, ScreenService.class));
        }
    }
}
