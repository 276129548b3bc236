/*
 * Keeps the configure screen's opacity in step with its seek bar, converting the level as the main
 * screen does; unlike the main bar, it never applies anything to the filter.
 */
package com.dortatra.nightscreen;

import android.widget.SeekBar;

public class WidgetOpacitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final OneClickWidgetConfigureActivity activity;

    public WidgetOpacitySeekBarListener(OneClickWidgetConfigureActivity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
        this.activity.opacity = MainActivity.invertIfNeeded(level, this.activity.inverseSeekbar);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
