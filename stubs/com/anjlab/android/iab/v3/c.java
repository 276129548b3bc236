/*
 * Listings, paid products and availability are static, so every instance and every later caller in
 * the run shares them.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the in-app billing library's processor, under the name the app calls. The real
 * library talks to the store app, which no machine here has. This one reports itself ready,
 * answers every purchase unpaid through the handler's error, and prices the products from the
 * store listing below. Only a test's own call (setPaid, setAvailable) marks a product paid or
 * makes the store unavailable.
 */
public class c {
    public static final int ERROR_BILLING_UNAVAILABLE = 3;
    public static final int ERROR_UNPAID = 6;

    /**
     * Told of the processor's events.
     */
    public interface Handler {
        void onBillingInitialized();

        void onProductPurchased(String productId);

        void onBillingError(int errorCode, Throwable error);
    }

    /**
     * A product as the store lists it: its price in US dollars, and its billing period in months,
     * 0 for a one-time product.
     */
    public static class Listing {
        public final double price;
        public final int months;

        Listing(double price, int months) {
            this.price = price;
            this.months = months;
        }

        public String formatted() {
            return NumberFormat.getCurrencyInstance(Locale.US).format(this.price);
        }
    }

    /** The store's listing of the app's products, as a publisher enters it in the store. */
    private static final Map<String, Listing> listings = new HashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static boolean available = true;

    static {
        listings.put("plus_monthly", new Listing(1.99, 1));
        listings.put("plus_yearly", new Listing(11.99, 12));
        listings.put("plus_forever", new Listing(24.99, 0));
    }

    private final Handler handler;

    public c(Context context, String licenseKey, String merchantId, Handler handler) {
        this.handler = handler;
        // The handler hears onBillingInitialized or the error before this constructor returns; the
        // library reports it only once its store connection is made.
        if (available) {
            handler.onBillingInitialized();
        } else {
            handler.onBillingError(ERROR_BILLING_UNAVAILABLE, null);
        }
    }

    /** For tests only: the store answers purchases of this product paid, or unpaid again. */
    public static void setPaid(String productId, boolean isPaid) {
        if (isPaid) {
            paid.add(productId);
        } else {
            paid.remove(productId);
        }
    }

    /** For tests only: makes the store unavailable, or available again. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** Whether the store can be reached. */
    public static boolean a(Context context) {
        return available;
    }

    /** The purchase answers do not come as activity results here, so none is handled. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the processor; it holds nothing. */
    public void c() {
    }

    /** Buys the product and tells the handler the answer. */
    public boolean a(Activity activity, String productId) {
        if (available && paid.contains(productId)) {
            this.handler.onProductPurchased(productId);
        } else {
            this.handler.onBillingError(ERROR_UNPAID, null);
        }
        return true;
    }

    /** The store's listing of the product, or null when the store does not list it. */
    public Listing getListing(String productId) {
        return available ? listings.get(productId) : null;
    }
}
