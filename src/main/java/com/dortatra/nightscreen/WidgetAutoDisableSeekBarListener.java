/*
 * On the widget configure screen, each move of the hours bar stores the hours on the activity. It
 * also rewrites the check box label, formatting widget_disable with those hours.
 */
package com.dortatra.nightscreen;

import android.widget.SeekBar;

public class WidgetAutoDisableSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final OneClickWidgetConfigureActivity activity;

    public WidgetAutoDisableSeekBarListener(OneClickWidgetConfigureActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int hours, boolean fromUser) {
        // Programmatic changes are stored too, since fromUser is not checked.
        this.activity.autoDisableLevel = hours;
        this.activity.autoDisableCheckBox.setText(this.activity.getString(R.string.widget_disable, hours));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
