/*
 * Drives MainActivity, ScreenService and their helpers under Robolectric, checking results through
 * Filter and the shadows of dialogs, toasts, alarms and windows. Service starts are only recorded,
 * so each test runs the recorded start itself with Filter.runStarted. tearDown resets the static
 * service state and the flags set on c, so tests do not leak into one another.
 */
package com.dortatra.nightscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Filter.reset();
    }

    @Test
    public void seekBarStartsUpdatesAndStopsTheFilter() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the seek bar's default direction, level 70 gives opacity 30; the start stays only
        // recorded until runStarted runs it.
        main.seekBar.setProgress(70);
        Filter.runStarted();
        assertEquals(30, ScreenService.getOpacity());
        // Level 40 maps to opacity 60, and the running overlay must then be black with alpha 120,
        // without another runStarted.
        main.seekBar.setProgress(40);
        assertEquals(60, ScreenService.getOpacity());
        assertEquals(Color.argb(120, 0, 0, 0), Filter.overlayColor());
        // Level 100 maps to opacity 0, which must ask for the service to stop.
        main.seekBar.setProgress(100);
        assertTrue(Filter.stopAsked());
    }

    @Test
    public void permissionDialogShowsOnceALaunchAndLeadsToTheSystemScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The dialog is already showing after setup, since overlay access has not been granted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the work posted to the main looper, so the click's effects have happened
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        ShadowDialog.reset();
        // Stopping and restarting the same activity is not a new launch, so no dialog may appear.
        controller.pause().stop().restart().start().resume();
        assertNull(ShadowDialog.getLatestDialog());
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay access now granted, its result opens no further screen here; the
        // write-settings result then ends in the permissions_granted toast.
        main.onActivityResult(MainActivity.overlayRequestCode, 0, null);
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onActivityResult(MainActivity.settingsRequestCode, 0, null);
        assertEquals(app.getString(R.string.permissions_granted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPermissionDialogSaysDenied() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cancelling the first dialog must end in the permissions_denied toast.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPausesResumesAndStops() throws Exception {
        MainActivity.applyOpacity(app, 50);
        ScreenService service = Filter.runStarted();
        // The first set_night_pause broadcast pauses: the second notification action turns to
        // ic_start, and the overlay leaves the window manager.
        app.sendBroadcast(new Intent("set_night_pause"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_start, notification.actions[1].icon);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.overlayView));
        // A second broadcast resumes, bringing back ic_pause and the overlay.
        app.sendBroadcast(new Intent("set_night_pause"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_pause, shadowOf(service).getLastForegroundNotification().actions[1].icon);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.overlayView));
        // Sending the first action's PendingIntent must ask for the stop.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Filter.stopAsked());
    }

    @Test
    public void screenOnAndSystemBrightnessApply() {
        // screen_on must set bit 128 in the overlay's window flags; brightness 200 with mode 1 is
        // stored first, so the service's changes can be checked against it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screen_on", true).commit();
        Settings.System.putInt(app.getContentResolver(), "screen_brightness", 200);
        Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 1);
        MainActivity.applyOpacity(app, 40);
        ScreenService service = Filter.runStarted();
        assertTrue((service.overlayParams.flags & 128) != 0);
        // While the filter runs, the system brightness reads 0; onDestroy must put back both the
        // level 200 and mode 1.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
        service.onDestroy();
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), "screen_brightness", -1));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode", -1));
    }

    @Test
    public void autoOffIsForPaidUsersOnly() throws Exception {
        // The deadline is two hours ahead, from ScreenService's own conversion.
        long at = ScreenService.autoOffHoursToTimestamp(2);
        MainActivity.applyOpacityWithTimeout(app, 50, at);
        // Unpaid, the recorded start carries no auto_disable extra.
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("auto_disable"));

        ProStatus.recordPurchase(app);
        // Paid, the started service sets an alarm for exactly that deadline, and firing the alarm
        // asks for the stop.
        MainActivity.applyOpacityWithTimeout(app, 50, at);
        Filter.runStarted();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Filter.stopAsked());
    }

    @Test
    public void seekBarCountsAutoOffFromTheMove() throws Exception {
        ProStatus.recordPurchase(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("auto_off", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 50 ms sleep separates the move from the activity's creation, so a deadline counted
        // from creation would fall below moved plus one hour (3600000 ms).
        Thread.sleep(50);
        long moved = System.currentTimeMillis();
        main.seekBar.setProgress(50);
        Filter.runStarted();
        assertTrue(ScreenService.getAutoOffTimestamp() >= moved + 3600000);
    }

    @Test
    public void aNewStartKeepsOneOverlayAlsoWhenPaused() {
        MainActivity.applyOpacity(app, 50);
        ScreenService service = Filter.runStarted();
        ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
        // A second start while running must still leave exactly one overlay view.
        service.onStartCommand(new Intent(app, ScreenService.class).putExtra("opacity", 60), 0, 2);
        assertEquals(1, windows.getViews().size());
        service.togglePause();
        // Pausing removes the overlay, as the pause test shows, so this start must add it back
        // just once; onDestroy then leaves no view.
        service.onStartCommand(new Intent(app, ScreenService.class).putExtra("opacity", 70), 0, 3);
        assertEquals(1, windows.getViews().size());
        service.onDestroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void systemRestartUsesTheSavedOpacity() {
        MainActivity.applyOpacity(app, 45);
        // The first run saves 45, and the service is destroyed so that the next instance starts
        // fresh.
        Filter.runStarted().onDestroy();
        ScreenService restarted = Robolectric.buildService(ScreenService.class).create().get();
        // A null intent carries no opacity, so 45 must come from what the earlier start saved.
        restarted.onStartCommand(null, 0, 2);
        assertEquals(45, ScreenService.getOpacity());
    }

    @Test
    public void buttonsExitAndOpenSettingsAndPro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settings opens PrefActivity by class name and Pro opens BuyProActivity; each started
        // intent is taken off the queue as it is checked.
        main.findViewById(R.id.imgBtnSettings).performClick();
        assertEquals("com.dortatra.nightscreen.ui.settings.PrefActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.imgBtnPro).performClick();
        assertEquals(BuyProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Exit is checked on a separate activity, which must be finishing after the click.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.findViewById(R.id.exit).performClick();
        assertTrue(other.isFinishing());
    }
}
