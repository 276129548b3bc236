/*
 * Sends every message to the Android log at debug level under one fixed tag.
 */
package com.dortatra.nightscreen;

import android.util.Log;

/**
 * The app's log line.
 */
public class DebugLog {
    public static void log(String message) {
        Log.d("NightScreen", message);
    }
}
