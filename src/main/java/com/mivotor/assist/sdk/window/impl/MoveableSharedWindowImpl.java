/*
 * Shared window that can be moved. move encodes a position into a six-byte message on the topic.
 * Incoming window-moved messages are decoded with the same byte offsets and passed to each moved
 * listener. getMetadata marks the window as moveable.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowMovedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.MoveableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoveableSharedWindowImpl extends AbstractSharedWindow
                                      implements MoveableSharedWindow {

    private static String TAG = MoveableSharedWindowImpl.class.getSimpleName();

    /**
     * Two-byte message code placed at the start of every outgoing move message.
     */
    private static final byte[] WINDOW_MOVED_MESSAGE_TYPE =
            UnsignedShort.asBytes(1002);

    private List<OnSharedWindowMovedListener> onMovedListeners =
            new ArrayList<OnSharedWindowMovedListener>();

    public MoveableSharedWindowImpl(AEDTopic topic, AssistCore core, AssistConfig assistConfig,
                                    boolean agentInitiated) {
        super(topic, core, assistConfig, agentInitiated);

        addSupportedMessage(
                new WindowMovedExpression(
                        new Command() {
                            @Override
                            public void execute(byte[] bytes, AEDParticipant participant,
                                                AEDTopic topic) {
                                int x = UnsignedShort.asInteger(bytes[2], bytes[3]);
                                int y = UnsignedShort.asInteger(bytes[4], bytes[5]);

                                // Listeners run in the order they were added, on the thread that
                                // executes this command.
                                for (OnSharedWindowMovedListener listener : onMovedListeners) {
                                    listener.onSharedWindowMoved(x, y);
                                }
                            }
                        }
                ));
    }

    @Override
    public void addOnMovedListener(OnSharedWindowMovedListener listener) {
        onMovedListeners.add(listener);
    }

    /**
     * Layout: bytes 0-1 hold the type, 2-3 hold x and 4-5 hold y, each written as two bytes by
     * UnsignedShort.asBytes.
     */
    @Override
    public void move(int x, int y) {
        byte[] message = new byte[6];
        message[0] = WINDOW_MOVED_MESSAGE_TYPE[0];
        message[1] = WINDOW_MOVED_MESSAGE_TYPE[1];

        byte[] xPos = UnsignedShort.asBytes(x);
        message[2] = xPos[0];
        message[3] = xPos[1];

        byte[] yPos = UnsignedShort.asBytes(y);
        message[4] = yPos[0];
        message[5] = yPos[1];

        getTopic().sendMessage(message);
    }

    @Override
    public Map getMetadata() {
        Map metaData = super.getMetadata();
        // Adds to the map from the parent class rather than building a new one.
        metaData.put("moveable", "true");
        return metaData;
    }
}
