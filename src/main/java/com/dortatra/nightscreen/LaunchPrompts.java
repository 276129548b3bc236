/*
 * Keeps static state across activity instances. registerLaunch must run before showIfNeeded for
 * each new MainActivity; otherwise a flag left from an earlier launch would hide the dialog.
 */
package com.dortatra.nightscreen;

import java.lang.ref.WeakReference;

/**
 * Decides what MainActivity asks for when it starts. The permission dialog shows once a launch: a
 * new MainActivity is a new launch, while onStart of the same one, such as on the way back from
 * the system's permission screens, is not.
 */
public class LaunchPrompts {
    /**
     * A weak reference, so a finished activity is not kept alive; once it is collected, get()
     * returns null and any later activity counts as new.
     */
    private static WeakReference<MainActivity> launched = new WeakReference<>(null);
    private static boolean prompted = false;

    public static void registerLaunch(MainActivity activity) {
        if (launched.get() != activity) {
            launched = new WeakReference<>(activity);
            prompted = false;
        }
    }

    public static void showIfNeeded(MainActivity activity) {
        // prompted is set only when permissions are missing; with them granted it stays false, and
        // later calls check again.
        if (!prompted && !MainActivity.hasPermissions(activity)) {
            prompted = true;
            activity.showPermissionDialog();
        }
    }
}
