/*
 * Implements every callback of the shared-window opened listener, including the topic and
 * permission callbacks it inherits, with an empty body. An instance therefore accepts and ignores
 * every event, and a subclass can override only the callbacks it needs.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

public class AssistAEDListenerWrapper implements OnSharedWindowOpenedListener {

    @Override
    public void onMessageReceived(byte[] message, AEDParticipant aedParticipant, AEDTopic aedTopic) {

    }

    @Override
    public void onParticipantJoined(AEDParticipant aedParticipant, AEDTopic aedTopic) {

    }

    @Override
    public void onParticipantLeft(AEDParticipant aedParticipant, AEDTopic aedTopic) {

    }

    @Override
    public void onSubtopicClosed(AEDTopic aedTopic) {

    }

    @Override
    public void onSubtopicOpened(AEDTopic aedTopic) {

    }

    @Override
    public void onOpened(SharedWindow sharedWindow) {

    }

    @Override
    public void onTopicReconnected(AEDTopic topic) {

    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic topic) {

    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission permission,
                                                AEDParticipant participant) {

    }
}
