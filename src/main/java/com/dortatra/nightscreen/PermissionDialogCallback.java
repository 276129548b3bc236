/*
 * The dialog's positive button sends the user to whichever system permission screen comes next.
 */
package com.dortatra.nightscreen;

import android.content.DialogInterface;

/**
 * The permission dialog's positive answer: overlay access is asked for first, and
 * onActivityResult then asks for write-settings.
 */
public class PermissionDialogCallback implements DialogInterface.OnClickListener {
    private final MainActivity activity;

    public PermissionDialogCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is not checked; with overlay access already granted, the overlay step is skipped
        // and write-settings is asked for at once.
        if (MainActivity.canDrawOverlays(this.activity)) {
            this.activity.requestWriteSettingsPermission();
        } else {
            this.activity.requestOverlayPermission();
        }
    }
}
