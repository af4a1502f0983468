/*
 * Subtopic with per-participant permissions kept in a local map. Local requests to change
 * permissions, and permission changes reported from the server, both update that map. Local
 * changes are sent to the server only in the cases the sender is allowed to make, such as the
 * owner changing someone else, or anyone requesting or dropping their own access. Server-reported
 * changes notify the private-topic listener when the value actually changed. Permissions for
 * participants not known locally are removed, or revoked on the server.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class AEDPrivateTopicImpl extends AbstractAEDTopic<AEDPrivateTopicListener>
        implements AEDPrivateTopic {
    
    /**
     * Keyed by participant id. A missing entry means NONE, because NONE is stored by removing the
     * key.
     */
    private final Map<Integer, AEDTopicPermission> permissionMap =
        new HashMap<Integer, AEDTopicPermission>();
    
    public AEDPrivateTopicImpl(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata,
            AEDOperations operations) {
        super(id, owner, parent, metadata, operations);
    }
    
    @Override
    public AEDTopicPermission getPermissionForParticipant(AEDParticipant participant) {
        AEDTopicPermission permission = permissionMap.get(participant.getId());
        if (permission == null) {
            permission = AEDTopicPermission.NONE;
        }
        
        return permission;
    }
    
    @Override
    public void updatePermissionForParticipant(AEDTopicPermission permission,
            AEDParticipant participant) {
        System.out.println("updatePermissionForParticipant: participant=" + participant);
        System.out.println("updatePermissionForParticipant: owner=" + getOwner());
        updatePermissionMap(permission, participant);
        // A message is sent in two cases. The first is a participant changing its own permission
        // to REQUESTED or NONE. The second is the owner changing another participant. In every
        // case the local map has already been updated, even when nothing is sent.
        if ((participant.isMe() &&
                (permission == AEDTopicPermission.REQUESTED ||
                permission == AEDTopicPermission.NONE)) ||
                (getOwner().isMe() && !participant.isMe())) {
            getAEDOperations().updatePermission(getId(), permission, participant);
        }
    }

	private void updatePermissionMap(AEDTopicPermission permission, AEDParticipant participant) {
		if (permission == AEDTopicPermission.NONE) {
			permissionMap.remove(participant.getId());// remove entry from map
		} else {
			permissionMap.put(participant.getId(), permission);
		}
	}

    @Override
    public void updatePermission(AEDTopicPermission permission) {
        // Only REQUESTED, or NONE from a non-owner, produce a message. The owner giving up NONE
        // and every other value is silently ignored, and the local map is not touched here.
        if (permission == AEDTopicPermission.REQUESTED ||
                (permission == AEDTopicPermission.NONE && !getOwner().isMe())) {
			getAEDOperations().updatePermission(getId(), permission);// request or give up
			// permission on this topic
		}
	}
    
	public synchronized AEDPrivateTopicListener getListener() {	    
		return (AEDPrivateTopicListener) super.getListener();
	}
    
	public void permissionUpdatedForParticipant(AEDTopicPermission permission,
			AEDParticipant participant) {
	    // The old value is read before the map is changed, so the listener fires only on a real
	    // transition. For example, NONE to REQUESTED notifies, while REQUESTED to REQUESTED does
	    // not.
	    AEDTopicPermission currentParticipant = getPermissionForParticipant(participant);
		updatePermissionMap(permission, participant);
		if (permission != currentParticipant) {
			AEDPrivateTopicListener listener = getListener();
			if (listener != null) {
				listener.permissionChangedForParticipant(permission, participant);
			}
		}
	}
	
	/**
	 * NONE only clears any stale local entry. Any other value makes this client send a NONE update
	 * for that id, without storing the reported value.
	 */
	public void permissionUpdatedForUnknownParticipant(AEDTopicPermission permission,
			int participantId) {
		if (permission == AEDTopicPermission.NONE) {
			System.out.println("Removing permisison for unknown participant: " + participantId);
			permissionMap.remove(participantId);
		} else {
			// Explicitly revoke permission for this unknown participant
			System.out.println("Setting permission to NONE for unknown participant: " + participantId +
					", permission: " + permission);
			getAEDOperations().updatePermission(getId(), AEDTopicPermission.NONE, participantId);
		}
	}
}
