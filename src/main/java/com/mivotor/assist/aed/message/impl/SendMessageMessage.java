/*
 * Binds wire type 20100 to a send-message handler created once in the constructor around the
 * shared root topic.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.SendMessageMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class SendMessageMessage extends AbstractAEDMessage {
    /**
     * Matched against the first little-endian short of each incoming frame by the interpreter.
     */
    public static final int MESSAGE_ID = 20100;
    private final MessageHandler handler;

    protected SendMessageMessage(AEDRootTopic aed) {
        super(aed);
        this.handler = new SendMessageMessageHandler(aed);
    }

    protected int getMessageId() {
        return MESSAGE_ID;
    }

    protected MessageHandler getMessageHandler() {
        return this.handler;
    }
}
