/*
 * Handles a permission change on a private topic. The payload carries a target participant id and
 * a permission code, each read from two bytes. The change is applied to the known participant, or
 * stored against the bare id when that participant is not registered yet. Unknown topics and
 * non-private topics are ignored.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDPrivateTopicImpl;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;

public class SetTopicPermissionMessageHandler extends AEDMessageHandler {

	public SetTopicPermissionMessageHandler(final AEDRootTopic aed) {
		super(aed);
	}

	@Override
	public void onMessageReceived(int topicId, int sourceId, byte[] payload) {
		// first 2 bytes determine the targetID
		// second two bytes determine the permission code
		int targetID = UnsignedShort.asInteger(payload[0], payload[1]);
		// The payload must hold at least four bytes, or the indexing throws
		// ArrayIndexOutOfBoundsException.
		int permissionCode = UnsignedShort.asInteger(payload[2],payload[3]);

		AEDRootTopic rootTopic = getRootTopic();
		AbstractAEDTopic topic = rootTopic.getTopic(topicId);
		AEDParticipant participant = rootTopic.getParticipant(targetID);
		AEDTopicPermission permission = AEDTopicPermission.getPermissionByCode(permissionCode);
		
		// The runtime class is checked against the AEDPrivateTopic interface, and the cast below
		// then relies on the topic being an AEDPrivateTopicImpl.
		if(topic != null && AEDPrivateTopic.class.isAssignableFrom(topic.getClass())) {
			AEDPrivateTopicImpl privateTopic = (AEDPrivateTopicImpl) topic;
			
			if(participant != null){
				privateTopic.permissionUpdatedForParticipant(permission, participant);
			} else {
				// try to store it for later use - it means we have received this event before the join topic message
				System.out.println("Permission update received for unknown participant: " + targetID);
				privateTopic.permissionUpdatedForUnknownParticipant(permission, targetID);
			}
		}
	}

}
