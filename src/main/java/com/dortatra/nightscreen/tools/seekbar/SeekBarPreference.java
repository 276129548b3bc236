/*
 * Persists the bar's position as an int each time the user moves it. onSetInitialValue fills the
 * kept value from storage or the XML default, and onBindView sets the bar from that value every
 * time the row view is bound.
 */
package com.dortatra.nightscreen.tools.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.dortatra.nightscreen.R;

/**
 * Stores an int from 0 to android:max (100 when not given), chosen on a seek bar.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android-namespace max attribute on the preference element; when the
        // attribute is absent, the value is 100.
        this.max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With stored data, the stored int wins, falling back to the current field. Otherwise the
        // XML default is taken and written at once, so later reads find it.
        this.value = restorePersistedValue ? getPersistedInt(this.value) : (Integer) defaultValue;
        if (!restorePersistedValue) {
            persistInt(this.value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        seekBar.setMax(this.max);
        seekBar.setProgress(this.value);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser stops the setProgress in onBindView from writing anything; a change listener
        // that returns false leaves both the field and storage unchanged.
        if (fromUser && callChangeListener(progress)) {
            this.value = progress;
            persistInt(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
