package com.zennomex;

import android.app.Application;

/** The app's Application: the start-up its parts need. */
public class CiscoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
