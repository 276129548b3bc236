/*
 * Checks the one-click home-screen widget under Robolectric. Its configure activity sends unpaid
 * users to BuyProActivity. For paid users it saves an opacity and an auto-disable setting under
 * the widget id. Tapping the widget's button starts the filter, and tapping it again stops it.
 * Deleting the widget clears its settings. Filter state is reset after each test, so one test's
 * filter cannot leak into the next.
 */
package com.dortatra.nightscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void tearDown() {
        Filter.reset();
    }

    /**
     * Builds the configure activity from the configure action, with the widget id in the
     * appWidgetId extra, the way a host hands it over.
     */
    private OneClickWidgetConfigureActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra("appWidgetId", widgetId);
        return Robolectric.buildActivity(OneClickWidgetConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void paidUserAddsAWidgetWhoseTapStartsAndStopsTheFilter() {
        ProStatus.recordPurchase(app);
        int widgetId = widgets.createWidget(OneClickWidget.class, R.layout.one_click_widget);
        OneClickWidgetConfigureActivity activity = configure(widgetId);
        ((SeekBar) activity.findViewById(R.id.seekBarOpacity)).setProgress(60);
        ((SeekBar) activity.findViewById(R.id.seekBarAutoDisable)).setProgress(2);
        // The checkbox label follows the auto-disable bar, here 2.
        assertEquals(app.getString(R.string.widget_disable, 2), ((CheckBox) activity.findViewById(R.id.checkBoxAutoDisable)).getText().toString());
        activity.findViewById(R.id.add_button).performClick();
        // The opacity bar at 60 is saved as 40, which is the opacity the filter later runs at. The
        // auto-disable bar's 2 is saved unchanged.
        assertArrayEquals(new int[]{40, 2}, OneClickWidgetConfigureActivity.loadWidgetSettings(app, widgetId));
        // -1 is Activity.RESULT_OK, and the result must carry the same widget id for the host to
        // keep the widget.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", 0));
        assertTrue(activity.isFinishing());

        long before = System.currentTimeMillis();
        widgets.getViewFor(widgetId).findViewById(R.id.widget_button).performClick();
        // Runs the work the click posted to the main looper before the filter is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Filter.runStarted();
        assertEquals(40, ScreenService.getOpacity());
        // The auto-disable alarm must fall 2 hours (7,200,000 ms) after the tap. That means
        // between 2 hours after the time taken just before the click and 2 hours after now, which
        // allows for the time the test itself took.
        long at = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 7200000 && at <= System.currentTimeMillis() + 7200000);
        // A second tap on the same widget, while the filter runs, asks it to stop.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Filter.stopAsked());
    }

    @Test
    public void unpaidUserIsSentToBuyPro() {
        // No purchase is recorded here, so configuring widget 7 opens BuyProActivity and finishes
        // without saving anything.
        OneClickWidgetConfigureActivity activity = configure(7);
        assertEquals(BuyProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removingTheWidgetDropsItsSettings() {
        OneClickWidgetConfigureActivity.saveWidgetSettings(app, 9, 40, 2);
        // Deletion arrives through onReceive with the deleted id, as a broadcast would, and the
        // settings read back as {0, 0}.
        new OneClickWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra("appWidgetId", 9));
        assertArrayEquals(new int[]{0, 0}, OneClickWidgetConfigureActivity.loadWidgetSettings(app, 9));
    }
}
