/*
 * Shows the app's settings screen: a fragment built from XML preferences turns the auto-start,
 * auto-stop and default-level options on or off depending on PlusManager.isPlus(). For plus users,
 * ticking auto start or auto stop opens a time picker. The chosen hour and minute are saved to the
 * default SharedPreferences, the checkbox and its summary are updated, and TimerService is
 * started. For other users, a buy button opens BuyPlusActivity. The fragment sets all of this up
 * again in each onResume, so the screen reflects the latest plus status.
 */
package com.dortatra.nightscreen.ui.settings;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.dortatra.nightscreen.MainActivity;
import com.dortatra.nightscreen.R;
import com.dortatra.nightscreen.service.TimerService;
import com.dortatra.nightscreen.tools.seekbar.SeekBarPreference;
import com.dortatra.nightscreen.ui.plus.BuyPlusActivity;
import com.dortatra.nightscreen.ui.plus.PlusManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrefActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
    }

    /**
     * MainActivity finished itself before opening this screen, so it is started again on the way
     * back.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    public static class PrefFragment extends PreferenceFragment {
        CheckBoxPreference autoStartPref, autoStopPref;
        private PlusManager plusManager;

        /**
         * Saves the picked time under autoStartHourAt and autoStartMinAt, then ticks the checkbox
         * itself, because the change listener refused the tick. Any exception is printed and
         * swallowed, and steps that already ran are not undone.
         */
        TimePickerDialog.OnTimeSetListener autoStartListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                try {
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putInt("autoStartHourAt", hour)
                            .putInt("autoStartMinAt", min)
                            .apply();

                    autoStartPref.setChecked(true);
                    autoStartPref.setSummaryOn(getString(
                            R.string.autostart_enabled, formatTime(hour, min)));
                    startTimerService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        TimePickerDialog.OnTimeSetListener autoStopListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                try {
                    // Same flow as autoStartListener with the stop keys. apply() writes to disk in
                    // the background, but later reads of these preferences already see the new
                    // values.
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    prefs.putInt("autoStopHourAt", hour);
                    prefs.putInt("autoStopMinAt", min);
                    prefs.apply();

                    autoStopPref.setChecked(true);
                    autoStopPref.setSummaryOn(getString(
                            R.string.autostop_enabled, formatTime(hour, min)));
                    startTimerService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * Parses "hour:minute" with the HH:mm pattern, then formats it in the device's short time
         * style. For example, (7, 5) becomes "7:5", which parses as 07:05 and prints as "07:05" or
         * "7:05 AM" depending on locale. If parsing fails, the raw unpadded "7:5" is returned.
         */
        private String formatTime(int hour, int minute) {
            String formattedTime;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
                Date date = sdf.parse(hour + ":" + minute);
                formattedTime =
                        SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault())
                                .format(date);
            } catch (ParseException e) {
                formattedTime = hour + ":" + minute;
            }

            return formattedTime;
        }

        private void initPreferences() {
            autoStartPref = (CheckBoxPreference) findPreference(getString(R.string.key_auto_start));
            autoStopPref = (CheckBoxPreference) findPreference(getString(R.string.key_auto_stop));
            Preference btnBuyPro = findPreference(getString(R.string.key_buy_pro));
            SeekBarPreference defaultLevelPref = (SeekBarPreference) findPreference(getString(R.string.key_default_level));

            // Without plus, the three options are disabled and no change listeners or summaries
            // are set up. Only the buy button responds.
            if (!plusManager.isPlus()) {
                autoStartPref.setEnabled(false);
                autoStopPref.setEnabled(false);
                defaultLevelPref.setEnabled(false);
                btnBuyPro.setEnabled(true);

                //buy pro
                btnBuyPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        final Intent i = new Intent(getActivity(), BuyPlusActivity.class);
                        startActivity(i);
                        // Returning false reports the click as not handled, so the preference's
                        // default click handling still runs after the activity starts.
                        return false;
                    }
                });

            } else {
                defaultLevelPref.setEnabled(true);
                autoStartPref.setEnabled(true);
                autoStopPref.setEnabled(true);

                // findPreference can return null if plus_category is missing, and the exception
                // that follows is only logged. On a later resume, removing a button that is
                // already gone is harmless.
                try {
                    PreferenceCategory catPlus = (PreferenceCategory) findPreference("plus_category");
                    catPlus.removePreference(btnBuyPro);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs on every resume. Each call replaces the listeners set by the previous call.
                setupListeners();
            }
        }

        private void showTimePicker(boolean isStart) {
            // The picker always opens at 00:00, not at the saved time. 12- or 24-hour mode follows
            // the device setting.
            TimePickerDialog dlg = new TimePickerDialog(getActivity(),
                    isStart ? autoStartListener : autoStopListener, 0, 0, DateFormat.is24HourFormat(getActivity()));
            dlg.show();
        }

        private void startTimerService() {
            // Sends a plain start intent with no extras after every schedule change.
            getActivity().startService(new Intent(getActivity(), TimerService.class));
        }

        private void setupListeners() {
            autoStartPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is a Boolean, so equals(true) compares it with the autoboxed TRUE.
                    // Returning false in both branches blocks the automatic change. A tick only
                    // takes effect once onTimeSet runs, so cancelling the picker leaves the box
                    // unticked.
                    if (newValue.equals(true)) {
                        showTimePicker(true);
                    } else {
                        // Unticking has to be done by hand because of the false return. The saved
                        // hour and minute are kept.
                        autoStartPref.setChecked(false);
                        startTimerService();
                    }
                    return false;
                }
            });

            autoStopPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.equals(true)) {
                        showTimePicker(false);
                    } else {
                        autoStopPref.setChecked(false);
                        startTimerService();
                    }
                    return false;
                }
            });
            // Restores the summaries of ticked boxes from the saved times. A missing key reads as
            // 0, which shows as midnight.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (autoStartPref.isChecked()) {
                int hAutostartAt = prefs.getInt("autoStartHourAt", 0);
                int mAutostartAt = prefs.getInt("autoStartMinAt", 0);
                autoStartPref.setSummaryOn(getString(
                        R.string.autostart_enabled, formatTime(hAutostartAt, mAutostartAt)));
            }
            if (autoStopPref.isChecked()) {
                int hAutostopAt = prefs.getInt("autoStopHourAt", 0);
                int mAutostopAt = prefs.getInt("autoStopMinAt", 0);
                autoStopPref.setSummaryOn(getString(
                        R.string.autostop_enabled, formatTime(hAutostopAt, mAutostopAt)));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated here, before onResume's findPreference calls.
            // Otherwise those lookups return null and the casts fail.
            addPreferencesFromResource(R.xml.preferences);

            plusManager = new PlusManager(getActivity());
        }

        @Override
        public void onResume() {
            // Runs before super.onResume() and rereads the plus status each time, so coming back
            // from BuyPlusActivity refreshes what is enabled.
            initPreferences();
            super.onResume();
        }
    }
}
