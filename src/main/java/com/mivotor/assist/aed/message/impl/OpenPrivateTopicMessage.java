/*
 * Binds wire type 10310 to a private-topic open handler created once in the constructor around the
 * shared root topic.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.OpenPrivateTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class OpenPrivateTopicMessage extends AbstractAEDMessage {
    /**
     * Matched against the first little-endian short of each incoming frame by the interpreter.
     */
    public static final int MESSAGE_ID = 10310;
    private final MessageHandler handler;

    protected OpenPrivateTopicMessage(AEDRootTopic aed) {
        super(aed);
        this.handler = new OpenPrivateTopicMessageHandler(aed);
    }

    protected int getMessageId() {
        return MESSAGE_ID;
    }

    protected MessageHandler getMessageHandler() {
        return this.handler;
    }
}
