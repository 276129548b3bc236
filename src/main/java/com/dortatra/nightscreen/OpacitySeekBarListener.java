/*
 * Holds the MainActivity and the auto-off hours fixed when the listener is made. Each progress
 * change updates the percent label and starts or updates the filter through MainActivity.
 */
package com.dortatra.nightscreen;

import android.widget.SeekBar;

/**
 * The main seek bar: each level becomes an opacity that is applied at once, so the bright end
 * (opacity 0) stops the filter. The auto-off deadline counts from the move.
 */
public class OpacitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final MainActivity activity;
    private final int autoOffHours;

    public OpacitySeekBarListener(MainActivity activity, int autoOffHours) {
        this.activity = activity;
        this.autoOffHours = autoOffHours;
    }

    public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
        this.activity.percentView.setText(String.valueOf(level));
        // The label shows the raw level, while the filter gets the converted opacity; in the
        // tests, level 70 gives opacity 30.
        int opacity = MainActivity.invertIfNeeded(level, this.activity.inverseSeekbar);
        // fromUser is not checked, so a programmatic setProgress also applies the filter, which
        // the tests rely on.
        MainActivity.applyOpacityWithTimeout(this.activity, opacity, ScreenService.autoOffHoursToTimestamp(this.autoOffHours));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
