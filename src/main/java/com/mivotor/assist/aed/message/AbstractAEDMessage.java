/*
 * Base class for message kinds: each subclass supplies its wire id and handler, and invoke
 * forwards a frame's topic, source and payload to that handler.
 */
package com.mivotor.assist.aed.message;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;

public abstract class AbstractAEDMessage implements AEDMessage {
    private AEDRootTopic aed;

    protected AbstractAEDMessage(AEDRootTopic aed) {
        this.aed = aed;
    }

    protected AEDRootTopic getAED() {
        return this.aed;
    }

    protected abstract int getMessageId();

    protected abstract MessageHandler getMessageHandler();

    /**
     * Returns false without touching the handler when the id differs, so one frame can be offered
     * to several messages and only the matching one reacts.
     */
    public boolean invoke(int messageId, int topicId, int sourceId, byte[] payload) {
        boolean invoked = false;
        if (messageId == this.getMessageId()) {
            this.getMessageHandler().onMessageReceived(topicId, sourceId, payload);
            invoked = true;
        }

        return invoked;
    }
}
