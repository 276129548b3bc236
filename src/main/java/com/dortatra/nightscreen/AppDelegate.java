/*
 * Gives the app one Dependencies holder, made on the first dependencies() call and kept for the
 * Application's life. The holder makes one BillingManager on first request and hands that same
 * instance to every later caller.
 */
package com.dortatra.nightscreen;

import android.app.Application;

import com.dortatra.nightscreen.manager.BillingManager;

public class AppDelegate extends Application {
    private Dependencies dependencies;

    /**
     * Only calls through to the base class; no app-wide setup happens here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Later calls return the first holder, so everything it made is shared by all screens.
     */
    public Dependencies dependencies() {
        if (this.dependencies == null) {
            this.dependencies = new Dependencies(this);
        }
        return this.dependencies;
    }

    /**
     * The objects the app shares between its screens, each made once on first use.
     */
    public static class Dependencies {
        /**
         * Holds the Application rather than an activity, so BillingManager gets a context that
         * lives as long as the app.
         */
        private final Application application;
        private BillingManager billingManager;

        Dependencies(Application application) {
            this.application = application;
        }

        public BillingManager billingManager() {
            if (this.billingManager == null) {
                this.billingManager = new BillingManager(this.application);
            }
            return this.billingManager;
        }
    }
}
