/*
 * Declares the operations the rest of the SDK uses to drive an assist session: starting support or
 * screen sharing, ending and tearing it down, pausing, resuming and granting cobrowse per agent,
 * and reaching the shared overlay, window, activity and document services. It also exposes
 * application state (active, stopping, keyboard pan offset) that components read while a session
 * runs.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.List;

public interface AssistCore {

    void startSupport(AssistConfig assistConfig, AssistListener listener);

    void startScreenSharing(AssistConfig config, List<SharedWindowController> sharedWindowControllers);

    void addInternalListener(AssistInternalListener iListener);

    AssistOverlayManager getOverlayManager();

    WindowManager getWindowManager();

    Activity getCurrentActivity();

    Context getApplicationContext();

    Class getAssistServiceClass();

    AssistDocumentShareManager getDocumentShareManager();

    void stopAssist();

    void terminate();

    boolean isApplicationActive();

    int getKeyboardAdjustPanYOffset();

    boolean isApplicationStopping();

    void endSupport();

    void allowCobrowseForAgent(Agent agent);

    void disallowCobrowseForAgent(Agent agent);

    void pauseCobrowse();

    void resumeCobrowse();

    void sendConsumerEndSupport();
}
