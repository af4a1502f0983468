/*
 * Adds close handling to the resizeable window. When a window-closed message arrives, the linked
 * overlay, if any, is closed, and then each registered close listener is called in the order it
 * was added. getMetadata adds a "closeable" entry to the map built by the parent classes.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowClosedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.CloseableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowClosedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DisplayableResizeableMoveableCloseableSharedWindowImpl
        extends DisplayableResizeableMoveableSharedWindowImpl
        implements CloseableSharedWindow {

    /**
     * This class only appends to the list; the close command iterates it on whichever thread
     * executes that command.
     */
    protected List<OnSharedWindowClosedListener> closedListeners =
            new ArrayList<OnSharedWindowClosedListener>();

    public DisplayableResizeableMoveableCloseableSharedWindowImpl(AEDTopic topic, AssistCore core,
                                                                  AssistConfig assistConfig,
                                                                  boolean agentInitiated) {
        super(topic, core, assistConfig, agentInitiated);

        addSupportedMessage(
            new WindowClosedExpression(
                new Command() {
                    @Override
                    public void execute(byte[] bytes, AEDParticipant participant, AEDTopic topic) {
                        if (linkedOverlay != null) {
                            // The overlay is closed before any close listener is called.
                            linkedOverlay.close(false);
                        }

                        for (OnSharedWindowClosedListener listener : closedListeners) {
                            listener.onSharedWindowClosed();
                        }
                    }
                }
            ));
    }

    @Override
    public void addOnClosedListener(OnSharedWindowClosedListener listener) {
        closedListeners.add(listener);
    }

    @Override
    public Map getMetadata() {
        Map metaData = super.getMetadata();
        // Added alongside the "moveable" and "resizeable" entries put in by the parent classes.
        metaData.put("closeable", "true");
        return metaData;
    }
}
