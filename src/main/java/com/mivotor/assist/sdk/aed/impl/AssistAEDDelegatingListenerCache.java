/*
 * Fans topic events out to a list of registered topic listeners. setTopic makes this cache the
 * topic's listener. After that, each callback walks a copy of the list and forwards the same
 * arguments to every listener in the order they were added. Permission changes reach only
 * listeners that also implement the private-topic interface. Private subtopic openings are passed
 * to no one.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of AEDTopicListener to cache listeners then delegate events onto these listeners
 *
 */
public class AssistAEDDelegatingListenerCache implements AEDPrivateTopicListener {

    private static final String TAG = AssistAEDDelegatingListenerCache.class.getSimpleName();

    /**
     * A synchronized list, so adds and clears from several threads stay consistent. Duplicates are
     * kept, so a listener added twice gets each event twice.
     */
    private final List<AEDTopicListener> listeners;

    public AssistAEDDelegatingListenerCache() {
        this.listeners = Collections.synchronizedList(new ArrayList<AEDTopicListener>());
    }

    public void addListener(AEDTopicListener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public void onMessageReceived(byte[] message, AEDParticipant participant, AEDTopic topic) {
        // The loop runs over a copy taken under the list's lock. A listener may therefore add
        // listeners or clear the list during a callback without a ConcurrentModificationException,
        // and the change applies from the next event.
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            listener.onMessageReceived(message, participant, topic);
        }
    }

    public void onParticipantJoined(final AEDParticipant participant, final AEDTopic topic) {
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            listener.onParticipantJoined(participant, topic);
        }
    }

    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            listener.onParticipantLeft(participant, topic);
        }
    }

    public void onSubtopicClosed(AEDTopic subtopic) {
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            listener.onSubtopicClosed(subtopic);
        }
    }

    public void onSubtopicOpened(AEDTopic subtopic) {
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            listener.onSubtopicOpened(subtopic);
        }
    }

    public void setTopic(AEDTopic subtopic) {
        // After this, events on the given topic reach the cached listeners through the methods
        // below.
        subtopic.setListener(this);
    }

    @Override
    public void onTopicReconnected(AEDTopic topic) {
        Log.v(TAG, "onTopicReconnected:");
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            listener.onTopicReconnected(topic);
        }
    }

    @Override
    public void onPrivateSubtopicOpened(AEDTopic topic) {
    }

    @Override
    public void permissionChangedForParticipant(AEDTopicPermission permission,
                                                AEDParticipant participant) {
        Log.v(TAG, "permissionChangedForParticipant:" +
                " permission: " + permission.name() +
                ", participant ID=" + participant.getId());
        for(AEDTopicListener listener : new ArrayList<AEDTopicListener>(listeners)) {
            // Plain topic listeners have no permission callback, so they are skipped.
            if (listener instanceof AEDPrivateTopicListener) {
                ((AEDPrivateTopicListener) listener).permissionChangedForParticipant(permission, participant);
            }
        }
    }
}
