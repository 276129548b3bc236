/*
 * Checks the Plus purchase screen against the billing processor c, whose static paid and
 * availability settings the tests change directly. It covers the three plans' labels and prices
 * from c's listings, the selected card moving with a tap, a purchase answered first unpaid and
 * then paid, and the view shown when the store is unavailable. Filter state is reset after each
 * test.
 */
package com.dortatra.nightscreen.ui.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dortatra.nightscreen.Filter;
import com.dortatra.nightscreen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlusPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Filter.reset();
    }

    /**
     * Reads the given TextView's text as a plain String so labels can be joined and compared.
     */
    private static String text(BuyPlusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void plansShowPricesMonthsSavingAndTheSelection() {
        BuyPlusActivity plus = Robolectric.buildActivity(BuyPlusActivity.class).setup().get();
        // Plan 1 matches the monthly listing: $1.99 comes from US-dollar formatting of 1.99, and a
        // one-month plan shows no saving.
        assertEquals("1 month $1.99", text(plus, R.id.sku_length_1) + " " + text(plus, R.id.sku_length_desc_1) + " " + text(plus, R.id.sku_price_1));
        assertEquals(View.GONE, plus.findViewById(R.id.sku_save_1).getVisibility());
        // Twelve months at the monthly $1.99 would cost $23.88, and $11.99 is 50.2% of that, which
        // is shown rounded as Save 50%.
        assertEquals("12 months $11.99 Save 50%", text(plus, R.id.sku_length_2) + " " + text(plus, R.id.sku_length_desc_2) + " " + text(plus, R.id.sku_price_2) + " " + text(plus, R.id.sku_save_2));
        // The forever listing has 0 months and shows ∞ as its length.
        assertEquals("∞ forever $24.99", text(plus, R.id.sku_length_3) + " " + text(plus, R.id.sku_length_desc_3) + " " + text(plus, R.id.sku_price_3));
        // The selected plan is the card with a background. The yearly card starts selected, and
        // tapping card 3 moves the background there.
        assertNotNull(plus.findViewById(R.id.plan2_card).getBackground());
        plus.findViewById(R.id.plan3_card).performClick();
        assertNotNull(plus.findViewById(R.id.plan3_card).getBackground());
        assertNull(plus.findViewById(R.id.plan2_card).getBackground());
    }

    @Test
    public void unpaidPurchaseTellsTheUserAndPaidOneUnlocksPlus() {
        BuyPlusActivity plus = Robolectric.buildActivity(BuyPlusActivity.class).setup().get();
        plus.findViewById(R.id.purchase_button).performClick();
        // Nothing is paid yet, so c answers with its unpaid error. The screen shows the
        // buy_pro_problem toast and hides the processing view again.
        assertEquals(app.getString(R.string.buy_pro_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, plus.findViewById(R.id.processing_view).getVisibility());

        // Only plus_yearly becomes paid. The purchase succeeds because the yearly plan is still
        // the selected one.
        com.anjlab.android.iab.v3.c.setPaid("plus_yearly", true);
        plus.findViewById(R.id.purchase_button).performClick();
        assertEquals(View.VISIBLE, plus.findViewById(R.id.processing_view).getVisibility());
        // A fresh PlusManager reports Plus, so the purchase is kept where other objects can read
        // it, not only inside the activity.
        assertTrue(new PlusManager(app).isPlus());
    }

    @Test
    public void unavailableStoreShowsTheUnavailableView() {
        // Set before the activity is built, because c reads availability in its constructor and
        // again whenever a listing is asked for.
        com.anjlab.android.iab.v3.c.setAvailable(false);
        BuyPlusActivity plus = Robolectric.buildActivity(BuyPlusActivity.class).setup().get();
        assertEquals(View.VISIBLE, plus.findViewById(R.id.unavailable_view).getVisibility());
        assertEquals(View.GONE, plus.findViewById(R.id.plans_container).getVisibility());
    }
}
