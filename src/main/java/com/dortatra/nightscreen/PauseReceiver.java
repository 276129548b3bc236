/*
 * Bound to one ScreenService when made; every broadcast it receives flips that service's pause
 * state, whatever the intent holds.
 */
package com.dortatra.nightscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notification's pause action: pauses or resumes the running filter.
 */
public class PauseReceiver extends BroadcastReceiver {
    private final ScreenService service;

    public PauseReceiver(ScreenService service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        this.service.togglePause();
    }
}
