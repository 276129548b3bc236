/*
 * Any cancel of the dialog, such as by back, ends in the long permissions_denied toast and nothing
 * is requested; the dialog object itself is not used.
 */
package com.dortatra.nightscreen;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * A cancelled permission dialog tells the user the permissions are denied.
 */
public class PermissionDialogListener implements DialogInterface.OnCancelListener {
    private final MainActivity activity;

    public PermissionDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
    }
}
