/*
 * Configuration screen for a newly added one-click widget. It sends users without pro to
 * BuyProActivity and reads the widget id from the launching intent. It attaches listeners that
 * receive this activity to the opacity and auto-disable seek bars. On the add button it stores the
 * opacity and autoDisableLevel fields under that widget id and updates the widget. The static
 * save, load and remove helpers share one private preference file whose keys end in the widget id.
 */
package com.dortatra.nightscreen;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class OneClickWidgetConfigureActivity extends AppCompatActivity {
    static boolean initialized = false;
    boolean inverseSeekbar;
    int opacity;
    int autoDisableLevel;
    CheckBox autoDisableCheckBox;
    /**
     * Stays INVALID_APPWIDGET_ID unless the intent carries EXTRA_APPWIDGET_ID, and in that case
     * onCreate finishes the activity.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    static void saveWidgetSettings(Context context, int appWidgetId, int opacity, int autoDisableLevel) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.dortatra.nightscreen.OneClickWidget", Context.MODE_PRIVATE).edit();
        prefs.putInt("appwidget_opacity_" + appWidgetId, opacity);
        prefs.putInt("appwidget_disable_" + appWidgetId, autoDisableLevel);
        // commit() writes synchronously, so the values are stored before onClick goes on to
        // updateAppWidget.
        prefs.commit();
    }

    static int[] loadWidgetSettings(Context context, int appWidgetId) {
        SharedPreferences sp = context.getSharedPreferences("com.dortatra.nightscreen.OneClickWidget", Context.MODE_PRIVATE);
        // Index 0 is the opacity and index 1 the auto-disable level; a widget with nothing saved
        // gets {0, 0}.
        return new int[]{sp.getInt("appwidget_opacity_" + appWidgetId, 0), sp.getInt("appwidget_disable_" + appWidgetId, 0)};
    }

    static void removeWidgetSettings(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.dortatra.nightscreen.OneClickWidget", Context.MODE_PRIVATE).edit();
        // Only this widget's two keys are removed; entries for other widget ids stay.
        prefs.remove("appwidget_opacity_" + appWidgetId);
        prefs.remove("appwidget_disable_" + appWidgetId);
        prefs.commit();
    }

    public void onClick(View v) {
        // Any other view ends with the RESULT_CANCELED set in onCreate, so the host does not keep
        // the widget.
        if (v.getId() == R.id.add_button) {
            saveWidgetSettings(this, this.widgetId, this.opacity, this.autoDisableLevel);
            OneClickWidget.updateAppWidget(this, AppWidgetManager.getInstance(this), this.widgetId);
            Intent resultValue = new Intent();
            // The result must carry the widget id for the host to accept the configuration.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId);
            setResult(RESULT_OK, resultValue);
        }
        finish();
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set first so that every early finish below, and pressing back, reports a cancel to the
        // widget host.
        setResult(RESULT_CANCELED);
        if (!ProStatus.isPro(this)) {
            startActivity(new Intent(this, BuyProActivity.class));
            // finish() does not end onCreate, so the layout below is still set up before the
            // activity closes.
            finish();
        }
        setContentView(R.layout.one_click_widget_configure);
        SeekBar opacitySeekbar = findViewById(R.id.seekBarOpacity);
        this.inverseSeekbar = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("inverse_seekbar", false);
        // The start position corresponds to opacity 0: position 100 normally, or 0 with inverse
        // set.
        opacitySeekbar.setProgress(MainActivity.invertIfNeeded(0, this.inverseSeekbar));
        opacitySeekbar.setOnSeekBarChangeListener(new WidgetOpacitySeekBarListener(this));
        this.autoDisableCheckBox = findViewById(R.id.checkBoxAutoDisable);
        this.autoDisableCheckBox.setText(getString(R.string.widget_disable, 0));
        ((SeekBar) findViewById(R.id.seekBarAutoDisable)).setOnSeekBarChangeListener(new WidgetAutoDisableSeekBarListener(this));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }
}
