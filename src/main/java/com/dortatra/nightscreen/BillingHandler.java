/*
 * Turns purchase results into actions on BuyProActivity: a purchase of the Pro product is recorded
 * and leads back to MainActivity, and any error gives one toast.
 */
package com.dortatra.nightscreen;

import android.content.Intent;

/**
 * The billing library's events on the Pro purchase screen.
 */
public class BillingHandler implements com.anjlab.android.iab.v3.c.Handler {
    private final BuyProActivity activity;

    public BillingHandler(BuyProActivity activity) {
        this.activity = activity;
    }

    /**
     * Billing is ready, so the buy control may start a purchase.
     */
    public void onBillingInitialized() {
        this.activity.purchased = true;
    }

    /**
     * Other product ids are ignored. For the match, recordPurchase runs before MainActivity is
     * started, so the new screen sees the paid status.
     */
    public void onProductPurchased(String productId) {
        if (ProStatus.getProductId().equals(productId)) {
            ProStatus.recordPurchase(this.activity);
            this.activity.showToast(this.activity.getResources().getString(R.string.buy_pro_done));
            this.activity.startActivity(new Intent(this.activity, MainActivity.class));
            this.activity.finish();
        }
    }

    /**
     * Neither the code nor the throwable is looked at; every error shows the same message.
     */
    public void onBillingError(int errorCode, Throwable error) {
        this.activity.showToast(this.activity.getResources().getString(R.string.buy_pro_problem));
    }
}
