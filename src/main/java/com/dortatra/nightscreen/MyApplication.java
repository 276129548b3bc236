package com.dortatra.nightscreen;

import android.app.Application;

public class MyApplication extends Application {
    /**
     * Only calls through to the base class; no app-wide setup happens here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
