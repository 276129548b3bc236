/*
 * Both alarms target this same service, so one class schedules them and acts on them. A start with
 * no recognised action rereads the settings and re-arms or cancels each alarm, while the two alarm
 * actions apply an opacity through MainActivity. Every start stops itself after its one command.
 */
package com.dortatra.nightscreen.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dortatra.nightscreen.MainActivity;
import com.dortatra.nightscreen.R;

import java.util.Calendar;

/**
 * Started without an action, it sets or cancels the daily auto start and auto stop alarms from the
 * stored check boxes and times. The alarms start it again with ACTION_START, which starts the
 * filter at the default level, or ACTION_STOP, which stops it.
 */
public class TimerService extends Service {
    public static final String ACTION_START = "com.dortatra.nightscreen.AUTO_START";
    public static final String ACTION_STOP = "com.dortatra.nightscreen.AUTO_STOP";

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A null intent is treated like a start without an action, so it reschedules.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            // The opacity falls back to 50 when no default level has been stored.
            MainActivity.applyOpacity(this, prefs.getInt(getString(R.string.key_default_level), 50));
        } else if (ACTION_STOP.equals(action)) {
            MainActivity.applyOpacity(this, 0);
        } else {
            // Times that were never stored read as 0:00, so an enabled check box with no stored
            // time fires at midnight.
            schedule(ACTION_START, prefs.getBoolean(getString(R.string.key_auto_start), false),
                    prefs.getInt("autoStartHourAt", 0), prefs.getInt("autoStartMinAt", 0));
            schedule(ACTION_STOP, prefs.getBoolean(getString(R.string.key_auto_stop), false),
                    prefs.getInt("autoStopHourAt", 0), prefs.getInt("autoStopMinAt", 0));
        }
        // stopSelf(startId) stops the service only if no later start has arrived. START_NOT_STICKY
        // means Android does not recreate it after a kill; the next alarm starts it afresh.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Sets the alarm for the next hour:minute to come, repeating daily, or cancels it.
     */
    private void schedule(String action, boolean enabled, int hour, int minute) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Both actions use request code 0, but the intents differ in action. So the start and stop
        // alarms stay separate, and cancel finds the one made for the same action.
        PendingIntent pIntent = PendingIntent.getService(this, 0, new Intent(this, TimerService.class).setAction(action), 0);
        if (!enabled) {
            alarmManager.cancel(pIntent);
            return;
        }
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // For example, at 22:30 with 07:00 set, today's 07:00 has passed, so the first alarm is
        // tomorrow at 07:00; at 06:00 it is today. A time equal to now also moves to tomorrow.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
    }
}
