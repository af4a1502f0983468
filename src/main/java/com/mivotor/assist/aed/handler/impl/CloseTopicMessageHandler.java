/*
 * Handles a topic close notice. A parentless topic ends the session through disconnect. Any other
 * topic is detached from its parent, dropped from the root registry and then reported to the
 * parent's listener, if one is set. Ids not in the registry are ignored.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

public class CloseTopicMessageHandler extends AEDMessageHandler {

    public CloseTopicMessageHandler(final AEDRootTopic aed) {
        super(aed);
    }

    public void onMessageReceived(final int topicId, final int sourceId, final byte[] payload) {
    	System.out.println("CloseTopicMessageHandler onMessageReceived: topicId=" + topicId);
        AEDRootTopic rootTopic = getRootTopic();

        AbstractAEDTopic closedTopic = rootTopic.getTopic(topicId);
        if (closedTopic == null) {
        	return;
        }

        // Remove closed topic from subtopic list
        AbstractAEDTopic parentTopic = (AbstractAEDTopic) closedTopic.getParent();
        // A topic without a parent is the root topic, so closing it means disconnecting
        if(parentTopic == null) {
        	System.out.println("Disconnected rootTopic");
        	// Disconnect replaces the subtopic handling, so nothing is removed from any registry
        	// on this path.
        	rootTopic.disconnect();
        } else {
        	System.out.println("removing subtopic - closedTopic" + closedTopic.getId());
        	parentTopic.removeSubtopic(closedTopic);
        	// Both the parent link and the registry entry go before the listener runs.
        	rootTopic.removeTopic(closedTopic.getId());
        	if (parentTopic.getListener() != null){
        		System.out.println("alerting listener subtopic closed: "+ closedTopic.getId());
        		parentTopic.getListener().onSubtopicClosed(closedTopic);
        	}

        }
    }
}
