/*
 * Checks the settings screen under Robolectric in three cases. First, it opens from MainActivity,
 * and its checkbox choices show when MainActivity is built again. Second, unpaid users see the
 * timer and default-level preferences disabled, plus a buy entry that opens BuyPlusActivity.
 * Third, a paid user's daily start and stop times set repeating alarms that drive TimerService to
 * start and stop the filter. Robolectric only records service starts, so runTimerService takes the
 * next recorded start and runs it by hand.
 */
package com.dortatra.nightscreen.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.dortatra.nightscreen.Filter;
import com.dortatra.nightscreen.MainActivity;
import com.dortatra.nightscreen.ProStatus;
import com.dortatra.nightscreen.R;
import com.dortatra.nightscreen.ScreenService;
import com.dortatra.nightscreen.service.TimerService;
import com.dortatra.nightscreen.ui.plus.BuyPlusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Filter.reset();
    }

    /**
     * Finds the fragment by the layout id pref_fragment, so PrefActivity must place it under that
     * id.
     */
    private static PrefActivity.PrefFragment fragment(PrefActivity activity) {
        return (PrefActivity.PrefFragment) activity.getFragmentManager().findFragmentById(R.id.pref_fragment);
    }

    /** Runs the start of TimerService that the app or an alarm asked for last. */
    private void runTimerService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails unless the next recorded service start is for TimerService.
        assertEquals(TimerService.class.getName(), intent.getComponent().getClassName());
        // create() and then startCommand with flags 0 and start id 1 deliver the recorded intent,
        // as the system would after startService.
        Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void settingsOpenFromMainAndChangesShowInTheNextFilterStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imgBtnSettings).performClick();
        // The settings button's intent is read from MainActivity's shadow and used to build
        // PrefActivity, so it carries what the button put in it.
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PrefActivity.PrefFragment prefs = fragment(settings);
        // Ticking these boxes stores their values, which MainActivity reads when it is built again
        // below.
        for (String key : new String[]{"inverse_seekbar", "percent_view", "red_filter"}) {
            ((CheckBoxPreference) prefs.findPreference(key)).setChecked(true);
        }
        // Back finishes settings and starts MainActivity afresh; that new start is how the changes
        // reach the main screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.percent_view).getVisibility());
        again.<android.widget.SeekBar>findViewById(R.id.seekBar).setProgress(40);
        Filter.runStarted();
        assertEquals(40, ScreenService.getOpacity());
        // With red_filter on and opacity 40, the overlay keeps green and blue at 0.
        assertEquals(Color.argb(80, 85, 0, 0), Filter.overlayColor());
    }

    @Test
    public void unpaidUserSeesTimersDisabledAndBuyOpensPlus() {
        PrefActivity.PrefFragment prefs = fragment(Robolectric.buildActivity(PrefActivity.class).setup().get());
        // Without a recorded purchase, the timer and default-level preferences are present but
        // disabled.
        assertFalse(prefs.autoStartPref.isEnabled());
        assertFalse(prefs.autoStopPref.isEnabled());
        assertFalse(prefs.findPreference(app.getString(R.string.key_default_level)).isEnabled());
        Preference buy = prefs.findPreference(app.getString(R.string.key_buy_pro));
        // The click listener is called directly, as a tap on the entry would call it.
        buy.getOnPreferenceClickListener().onPreferenceClick(buy);
        assertEquals(BuyPlusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidUserTimesStartAndStopTheFilterDaily() throws Exception {
        ProStatus.recordPurchase(app);
        PrefActivity.PrefFragment prefs = fragment(Robolectric.buildActivity(PrefActivity.class).setup().get());
        // A paid user has no buy entry at all: it is absent, not just disabled.
        assertNull(prefs.findPreference(app.getString(R.string.key_buy_pro)));
        // Calls the change listener with true, as ticking the box would, then onTimeSet with
        // 22:30, as if the user picked that time in the dialog.
        prefs.autoStartPref.getOnPreferenceChangeListener().onPreferenceChange(prefs.autoStartPref, true);
        prefs.autoStartListener.onTimeSet(null, 22, 30);
        assertEquals(22, PreferenceManager.getDefaultSharedPreferences(app).getInt("autoStartHourAt", 0));
        assertTrue(prefs.autoStartPref.isChecked());
        // The summary shows a 12-hour clock, so 22:30 appears as 10:30.
        assertTrue(prefs.autoStartPref.getSummaryOn().toString().contains("10:30"));
        runTimerService();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm start = alarms.getNextScheduledAlarm();
        // Read in the default time zone, the trigger time must be 22:30 local, and the alarm must
        // repeat daily.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(start.triggerAtTime);
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, start.interval);
        // Firing the alarm's PendingIntent records another TimerService start, and running that
        // start turns the filter on.
        start.operation.send();
        runTimerService();
        Filter.runStarted();
        // The timed start opens the filter at opacity 50, though no level was set here.
        assertEquals(50, ScreenService.getOpacity());

        // Setting the stop time to 06:00 adds an alarm beside the start one. The loop therefore
        // picks the stop alarm by its saved intent's ACTION_STOP action rather than taking the
        // next alarm.
        prefs.autoStopListener.onTimeSet(null, 6, 0);
        runTimerService();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(TimerService.ACTION_STOP)) {
                alarm.operation.send();
            }
        }
        // Runs the start that the stop alarm recorded, which asks the filter to stop.
        runTimerService();
        assertTrue(Filter.stopAsked());
    }
}
