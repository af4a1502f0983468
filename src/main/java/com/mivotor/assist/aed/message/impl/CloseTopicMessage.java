/*
 * Binds wire type 10400 to a close-topic handler created once in the constructor around the shared
 * root topic.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.CloseTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class CloseTopicMessage extends AbstractAEDMessage {
    /**
     * Matched against the first little-endian short of each incoming frame by the interpreter.
     */
    public static final int MESSAGE_ID = 10400;
    private final MessageHandler handler;

    protected CloseTopicMessage(AEDRootTopic aed) {
        super(aed);
        this.handler = new CloseTopicMessageHandler(aed);
    }

    protected int getMessageId() {
        return MESSAGE_ID;
    }

    protected MessageHandler getMessageHandler() {
        return this.handler;
    }
}
