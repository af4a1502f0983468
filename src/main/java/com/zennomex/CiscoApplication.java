package com.zennomex;

import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.util.ToastUtils;
import com.mivotor.assist.sdk.core.AssistApplicationImpl;

/** The app's Application: the start-up its parts need. */
public class CiscoApplication extends AssistApplicationImpl {
    /** The Assist short code the agent is told; set on the main thread, cleared from the SDK's thread. */
    private volatile String shortCode;

    @Override
    public void onCreate() {
        super.onCreate();
        Rat.initilize(this);
        ToastUtils.init(this);
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getShortCode() {
        return shortCode;
    }
}
