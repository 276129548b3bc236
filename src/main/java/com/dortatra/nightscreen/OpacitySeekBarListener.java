package com.dortatra.nightscreen;

import android.widget.SeekBar;

/**
 * The main seek bar: each level becomes an opacity that is applied at once, so the bright end
 * (opacity 0) stops the filter.
 */
public class OpacitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final MainActivity activity;
    private final long autoOffTimestamp;

    public OpacitySeekBarListener(MainActivity activity, long autoOffTimestamp) {
        this.activity = activity;
        this.autoOffTimestamp = autoOffTimestamp;
    }

    public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
        this.activity.percentView.setText(String.valueOf(level));
        int opacity = MainActivity.invertIfNeeded(level, this.activity.inverseSeekbar);
        MainActivity.applyOpacityWithTimeout(this.activity, opacity, this.autoOffTimestamp);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
