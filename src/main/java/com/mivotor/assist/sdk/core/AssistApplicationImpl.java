package com.mivotor.assist.sdk.core;

import android.app.Application;

/**
 * An Application class that can be extended by an application that intends on using the Assist SDK. Provides
 * access to an {@link AssistCore} instance - from here you can access objects providing further functionality.
 */
public class AssistApplicationImpl extends Application implements AssistApplication {
    private AssistCore core;

    @Override
    public void onCreate() {
        super.onCreate();
        // The core exists only from onCreate, so getAssistCore returns null before then.
        this.core = new AssistCoreImpl(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The core is terminated and dropped, so getAssistCore returns null after this point.
        this.core.terminate();
        this.core = null;
    }

    @Override
    public AssistCore getAssistCore() {
        return this.core;
    }
}
