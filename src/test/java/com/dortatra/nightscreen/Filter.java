/*
 * Test helpers built on Robolectric's shadows. There, the app's startService and stopService calls
 * are only recorded, so runStarted and stopAsked take those records off their queues. reset clears
 * what a test leaves in static state.
 */
package com.dortatra.nightscreen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs and ends the filter service for the tests, as Android would.
 */
public final class Filter {
    /** Runs the start of ScreenService that the app asked for last. */
    public static ScreenService runStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create and then startCommand(0, 1) follow Android's first start, with start id 1.
        return Robolectric.buildService(ScreenService.class, intent).create().startCommand(0, 1).get();
    }

    /** The colour of the running filter's overlay. */
    public static int overlayColor() {
        // Only meaningful while a service runs, and the background must be a ColorDrawable.
        return ((ColorDrawable) ScreenService.getInstance().overlayView.findViewById(R.id.background).getBackground()).getColor();
    }

    /** Whether the app asked Android to stop ScreenService since the last call. */
    public static boolean stopAsked() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        // Each call consumes one recorded stop, so a recorded stop of another service also gives
        // false.
        return intent != null && intent.getComponent().getClassName().equals(ScreenService.class.getName());
    }

    /** The service's state is static, so each test ends with none running and the store reset. */
    public static void reset() {
        if (ScreenService.isRunning()) {
            // onDestroy is called directly, without a controller, so the running instance's static
            // state goes away before the next test.
            ScreenService.getInstance().onDestroy();
        }
        com.anjlab.android.iab.v3.c.setAvailable(true);
        com.anjlab.android.iab.v3.c.setPaid(ProStatus.getProductId(), false);
        com.anjlab.android.iab.v3.c.setPaid("plus_yearly", false);
    }
}
