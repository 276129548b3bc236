/*
 * Walks the Pro purchase from MainActivity through BuyProActivity and back, calling c.setPaid or
 * c.setAvailable before the screen is built. Filter.reset puts both back after each test.
 */
package com.dortatra.nightscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Filter.reset();
    }

    private BuyProActivity openProFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ad shows before any purchase, which gives the paid test its baseline.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        main.findViewById(R.id.imgBtnPro).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The Pro screen is built from the very intent MainActivity started.
        return Robolectric.buildActivity(BuyProActivity.class, intent).setup().get();
    }

    @Test
    public void unpaidBuyTellsTheUserAndBackReturnsToMain() {
        BuyProActivity pro = openProFromMain();
        // Unpaid, the buy click ends in the buy_pro_problem toast and sets no paid flag.
        pro.findViewById(R.id.buy_button).performClick();
        assertEquals(app.getString(R.string.buy_pro_problem), ShadowToast.getTextOfLatestToast());
        assertFalse(ProStatus.isPro(app));
        // Back starts MainActivity again and finishes the Pro screen.
        pro.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pro.isFinishing());
    }

    @Test
    public void paidBuyUnlocksProAndHidesTheAd() {
        // Set before the screen is built, so that the buy click completes the purchase.
        com.anjlab.android.iab.v3.c.setPaid(ProStatus.getProductId(), true);
        BuyProActivity pro = openProFromMain();
        pro.findViewById(R.id.buy_button).performClick();
        assertTrue(ProStatus.isPro(app));
        assertEquals(app.getString(R.string.buy_pro_done), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(pro).getNextStartedActivity();
        // A MainActivity rebuilt from the intent the Pro screen started must hide both the Pro
        // button and the ad.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.imgBtnPro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void unavailableStoreKeepsBuyDisabled() {
        // With c.setAvailable(false), opening the screen already shows buy_pro_problem, and a buy
        // click gives buy_pro_billing instead of a purchase.
        com.anjlab.android.iab.v3.c.setAvailable(false);
        BuyProActivity pro = Robolectric.buildActivity(BuyProActivity.class).setup().get();
        assertEquals(app.getString(R.string.buy_pro_problem), ShadowToast.getTextOfLatestToast());
        pro.findViewById(R.id.buy_button).performClick();
        assertEquals(app.getString(R.string.buy_pro_billing), ShadowToast.getTextOfLatestToast());
    }
}
