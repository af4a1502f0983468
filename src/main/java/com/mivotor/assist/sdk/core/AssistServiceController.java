/*
 * Declares the operations for starting and stopping the background service and for feeding it
 * messengers and refresh requests; the listener is told when the started service becomes
 * available.
 */
package com.mivotor.assist.sdk.core;

import android.os.Messenger;

public interface AssistServiceController {

    public void startService(Messenger messengerService, OnServiceStartedListener listener);

    public void startService(OnServiceStartedListener listener);

    public void stopService();

    public void addMessenger(Messenger messenger);

    public void removeMessenger(Messenger messenger);

    public void forceRefreshScreenData();

    interface OnServiceStartedListener {
        void onServiceStarted();
    }
}
