/*
 * Keeps the paid flag under the key "paid" in a private preferences file of its own, set by
 * recordPurchase and read by isPro. The product id is matched against purchase results, and the
 * null key and merchant id go to the c built in BillingManager.
 */
package com.dortatra.nightscreen;

import android.content.Context;

/**
 * The paid status. It is true only once the store has reported a paid purchase of Pro, or of a
 * Plus plan, which is the same upgrade in another version of the app.
 */
public class ProStatus {
    private static final String PREFS_NAME = "com.dortatra.nightscreen.ProStatus";

    public static boolean isPro(Context context) {
        // The flag defaults to false, so isPro is false until recordPurchase has run.
        return context.getSharedPreferences(PREFS_NAME, 0).getBoolean("paid", false);
    }

    /**
     * Called only by the purchase handlers, for a purchase the store reported paid.
     */
    public static void recordPurchase(Context context) {
        // commit writes the file before returning, and only true is ever written; nothing here
        // clears the flag.
        context.getSharedPreferences(PREFS_NAME, 0).edit().putBoolean("paid", true).commit();
    }

    public static String getProductId() {
        return "pro_upgrade";
    }

    /**
     * The publisher's store key is not in this source: null says there is none.
     */
    public static String getLicenseKey() {
        return null;
    }

    /**
     * The merchant id is not in this source either.
     */
    public static String getMerchantId() {
        return null;
    }
}
