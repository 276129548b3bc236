/*
 * Foreground service that draws a screen-filling translucent view over other apps, with alpha at
 * twice the opacity level and an optional red tint. onCreate registers the pause receiver, changes
 * the system brightness and posts the notification. onStartCommand takes the level from the
 * intent, where it is saved, or from preferences if the intent is null, adds the view once and may
 * set an auto-off alarm. onDestroy undoes each of these steps. Static fields are shared with other
 * classes without an instance: instance backs isRunning and getInstance, and currentOpacity,
 * paused and autoOffTimestamp hold the filter state.
 */
package com.dortatra.nightscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class ScreenService extends Service {
    /**
     * Set in onCreate and cleared first in onDestroy, so other classes see the service as stopped
     * once teardown begins.
     */
    private static ScreenService instance = null;
    /**
     * True while the overlay view is detached from the window; onDestroy resets it so a new
     * service starts unpaused.
     */
    private static boolean paused = false;
    private static boolean redFilter = false;
    /**
     * Lets scheduleAutoOff(0) cancel only when an alarm is pending.
     */
    private static boolean autoOffScheduled = false;
    private static int currentOpacity = 0;
    /**
     * Wall-clock milliseconds of the scheduled stop, or 0 for none.
     */
    private static long autoOffTimestamp = 0;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    View overlayView;
    WindowManager.LayoutParams overlayParams;
    WindowManager windowManager;
    /**
     * Registered for the set_night_pause action from onCreate to onDestroy; the notification's
     * pause button sends that action.
     */
    private final BroadcastReceiver pauseReceiver;

    public ScreenService() {
        this.pauseReceiver = new PauseReceiver(this);
    }

    public static int getOpacity() {
        return currentOpacity;
    }

    public static void setAutoOffTimestamp(long timestamp) {
        autoOffTimestamp = timestamp;
    }

    /**
     * apply() writes in the background. onStartCommand reads this key back when the service is
     * restarted with a null intent.
     */
    public static void saveOpacity(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("opacity", value);
        editor.apply();
        DebugLog.log("Dim level " + value + " saved into SharedPreferences");
    }

    public static long getAutoOffTimestamp() {
        return autoOffTimestamp;
    }

    /**
     * The product is computed in int before widening, so it is exact up to 596 hours. For example,
     * 2 hours gives now + 7,200,000 ms.
     */
    public static long autoOffHoursToTimestamp(int hours) {
        DebugLog.log("autoOffHoursToTimestamp: auto off in " + hours + " hours");
        if (hours == 0) {
            return 0;
        }
        return Calendar.getInstance().getTimeInMillis() + ((long) (hours * 60 * 60 * 1000));
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static ScreenService getInstance() {
        return instance;
    }

    public void setOpacity(int value) {
        ScreenService.currentOpacity = value;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Saves only when SYSTEM_BRIGHTNESS_STATE_BOOLEAN is false, so a second call before a restore
     * keeps the first values instead of the lowered ones. If either setting is missing, nothing is
     * saved and the flag stays false.
     */
    public void saveSystemBrightness(ContentResolver cr) {
        if (!this.prefs.getBoolean("SYSTEM_BRIGHTNESS_STATE_BOOLEAN", false)) {
            try {
                int currentMode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
                int currentLevel = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
                this.editor = this.prefs.edit();
                this.editor.putInt("SYSTEM_BRIGHTNESS_INT", currentLevel);
                this.editor.putInt("SYSTEM_BRIGHTNESS_MODE_INT", currentMode);
                this.editor.putBoolean("SYSTEM_BRIGHTNESS_STATE_BOOLEAN", true);
                this.editor.apply();
            } catch (Settings.SettingNotFoundException e) {
                DebugLog.log("Brightness settings not found");
            }
        }
    }

    // Restores the saved system brightness, or saves it and drops the brightness to the minimum in manual mode.
    public void applySystemBrightness(boolean restore) {
        // Nothing is saved or written when the system_brightness preference is off or the app may
        // not write settings.
        if (this.prefs.getBoolean("system_brightness", true) && MainActivity.canWriteSettings(this)) {
            int restoredBrightness = 0;
            int restoredBrightnessMode = 0;
            ContentResolver cr = getContentResolver();
            if (restore) {
                // 133 and automatic mode are used if no brightness was saved.
                restoredBrightness = this.prefs.getInt("SYSTEM_BRIGHTNESS_INT", 133);
                restoredBrightnessMode = this.prefs.getInt("SYSTEM_BRIGHTNESS_MODE_INT", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                // Clearing the flag lets the next saveSystemBrightness capture fresh values.
                this.editor = this.prefs.edit();
                this.editor.putBoolean("SYSTEM_BRIGHTNESS_STATE_BOOLEAN", false);
                this.editor.commit();
            } else {
                saveSystemBrightness(cr);
            }
            // Mode is written before level. On the dimming path the initial zeros become manual
            // mode (value 0) with brightness 0.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, toBrightnessMode(restoredBrightnessMode));
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, restoredBrightness);
        }
    }

    /**
     * Every call builds the same broadcast with request code 0, so a new set() replaces an earlier
     * alarm and cancel() finds it. A timestamp of 0 cancels a pending alarm or does nothing if
     * none is pending. A nonzero time sets or moves the alarm, which wakes the device to fire
     * MainActivity.destroyService.
     */
    public void scheduleAutoOff(long timestamp) {
        setAutoOffTimestamp(timestamp);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, MainActivity.destroyService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        DebugLog.log("ScreenService auto-off: is set earlier=" + autoOffScheduled + "; timestamp=" + timestamp);
        if (autoOffScheduled && timestamp == 0) {
            alarmManager.cancel(pIntent);
            autoOffScheduled = false;
        } else if (timestamp != 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pIntent);
            autoOffScheduled = true;
        }
    }

    /**
     * A paused service is resumed first so that the view is in the window for updateViewLayout.
     * With the red filter on, red is 125 minus the opacity, so 40 gives alpha 80 and red 85.
     * Without it, the color is black with alpha of twice the opacity.
     */
    public void applyOverlayOpacity(int opacity) {
        if (paused) {
            togglePause();
        }
        int filter = 0;
        if (redFilter) {
            filter = (100 - opacity) + 25;
        }
        setOpacity(opacity);
        this.overlayView.findViewById(R.id.background).setBackgroundColor(Color.argb(opacity * 2, filter, 0, 0));
        this.windowManager.updateViewLayout(this.overlayView, this.overlayParams);
    }

    /**
     * Only manual mode is kept; any other stored mode becomes automatic.
     */
    public int toBrightnessMode(int mode) {
        switch (mode) {
            case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
                return Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            default:
                return Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
    }

    /**
     * Runs only while overlayView is null and replaces the window manager, view and params fields.
     */
    public void addOverlayView() {
        int flags;
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        this.overlayView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_screen, null);
        Display display = this.windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the system bars; older versions only offer getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        // The overlay is a square somewhat larger than the longest screen side, so it covers the screen in any orientation.
        int maxWidth = size.x > size.y ? size.x : size.y;
        // Both flag sets include NOT_TOUCHABLE and NOT_FOCUSABLE, so touches and key input pass to
        // the apps below. From KitKat the window lies under translucent status and navigation
        // bars; earlier versions get no layout limits instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (this.prefs.getBoolean("screen_on", false)) {
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        // Example: a 1080 × 2340 screen gives sides of 2340 × 1.15 = 2691 px. TYPE_SYSTEM_OVERLAY
        // needs the draw-over-apps permission that MainActivity requests.
        this.overlayParams = new WindowManager.LayoutParams((int) (maxWidth * 1.15d), (int) (maxWidth * 1.15d), WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        this.windowManager.addView(this.overlayView, this.overlayParams);
    }

    /**
     * Each call posts with id 1 through startForeground, so a call from togglePause replaces the
     * notification and switches the pause/start icon. Stop sends a broadcast to
     * MainActivity.destroyService, and pause sends set_night_pause.
     */
    public void showNotification() {
        int pauseIcon;
        Intent openSettingsIntent = new Intent(this, MainActivity.class);
        openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent openSettings = PendingIntent.getActivity(getApplicationContext(), 0, openSettingsIntent, 0);
        PendingIntent stopFilterAction = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(this, MainActivity.destroyService.class), 0);
        PendingIntent pauseFilterAction = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("set_night_pause"), 0);
        if (paused) {
            pauseIcon = R.drawable.ic_start;
        } else {
            pauseIcon = R.drawable.ic_pause;
        }
        long when = System.currentTimeMillis();
        Bitmap notificationIconLarge = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);
        startForeground(1, new NotificationCompat.Builder(this).setContentIntent(openSettings).setSmallIcon(R.drawable.notification).setLargeIcon(notificationIconLarge).setTicker(getString(R.string.filter_enabled)).setWhen(when).setAutoCancel(false).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.filter_enabled)).addAction(R.drawable.ic_stop, getString(R.string.filter_disable), stopFilterAction).addAction(pauseIcon, getString(R.string.filter_pause), pauseFilterAction).build());
    }

    /**
     * Pausing detaches the view but keeps it and its params, so resuming re-adds the same view
     * with its last color.
     */
    public void togglePause() {
        if (paused) {
            paused = false;
            if (this.overlayView != null) {
                this.windowManager.addView(this.overlayView, this.overlayParams);
            }
        } else {
            paused = true;
            if (this.overlayView != null) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(this.overlayView);
            }
        }
        showNotification();
    }

    public void onCreate() {
        super.onCreate();
        // Set first so isRunning is true as soon as the service exists. Brightness is lowered once
        // per service life, not on every start command.
        instance = this;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        registerReceiver(this.pauseReceiver, new IntentFilter("set_night_pause"));
        applySystemBrightness(false);
        showNotification();
    }

    public void onDestroy() {
        // Cleared before teardown so callers stop routing level changes to this instance.
        instance = null;
        unregisterReceiver(this.pauseReceiver);
        setOpacity(0);
        // Cancels any pending auto-off alarm and resets the timestamp to 0.
        scheduleAutoOff(0);
        applySystemBrightness(true);
        // A paused view was already removed in togglePause, so it is not removed again.
        if (this.overlayView != null && !paused) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(this.overlayView);
            this.overlayView = null;
        }
        paused = false;
        stopForeground(true);
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int opacity;
        // A null intent comes from a system restart. The last saved level, or 99, is used, and no
        // auto-off is set again.
        if (intent == null) {
            opacity = this.prefs.getInt("opacity", 99);
        } else {
            opacity = intent.getIntExtra("opacity", 99);
            saveOpacity(getApplicationContext(), opacity);
            // Each start with an intent replaces the auto-off: a missing extra gives 0, which
            // cancels a pending alarm.
            scheduleAutoOff(intent.getLongExtra("auto_disable", 0));
        }
        // A later start reuses the overlay; while paused, applyOverlayOpacity adds it back.
        if (this.overlayView == null) {
            addOverlayView();
        }
        // Read on each start, so a change to red_filter applies from the next start command.
        redFilter = this.prefs.getBoolean("red_filter", false);
        applyOverlayOpacity(opacity);
        return super.onStartCommand(intent, flags, startId);
    }
}
