/*
 * Gives a bound client the AssistService instance through a weak reference, so getService returns
 * null once the service has been collected.
 */
package com.mivotor.assist.sdk.core;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class AssistServiceBinder extends Binder {

    private WeakReference<AssistService> assistServiceWeakRef;

    public AssistServiceBinder(AssistService service) {
        assistServiceWeakRef = new WeakReference<AssistService>(service);
    }

    AssistService getService() {
        return assistServiceWeakRef.get();
    }

}
