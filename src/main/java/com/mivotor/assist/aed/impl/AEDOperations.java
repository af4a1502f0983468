/*
 * Builds and sends the binary client-to-server messages for topics over a single transport, on
 * behalf of one participant. Every message goes through send, which writes a six-byte header
 * (message type, topic id, this participant's id, each as two bytes from UnsignedShort) followed
 * by an optional payload. Most operations use JSON metadata as the payload through sendWithJSON.
 * Private-topic opening and permission updates pack fixed-width binary records instead. Leaving
 * topic 0 closes the transport rather than sending a message.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.message.impl.JoinTopicMessage;
import com.mivotor.assist.aed.message.impl.LeaveTopicMessage;
import com.mivotor.assist.aed.message.impl.OpenPrivateTopicMessage;
import com.mivotor.assist.aed.message.impl.OpenTopicMessage;
import com.mivotor.assist.aed.message.impl.SendMessageMessage;
import com.mivotor.assist.aed.message.impl.SetTopicPermissionMessage;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.util.Map;

import org.json.simple.JSONObject;

public class AEDOperations {
    
    private AEDTransport transport;
    /**
     * Encoded once in the constructor and stamped into bytes 4 and 5 of every message header. It
     * therefore stays fixed for this instance's lifetime; a new participant id needs a new
     * AEDOperations.
     */
    private byte[] participantIdBytes;
    
    public AEDOperations(AEDTransport transport, int particpantId) {
        this.transport = transport;
        this.participantIdBytes = UnsignedShort.asBytes(particpantId);
    }
    
    public void openSubtopic(int topicId, JSONObject metadata) {
        sendWithJSON(topicId, metadata, OpenTopicMessage.MESSAGE_ID);
    }
    
    /**
     * Payload layout: a two-byte entry count, then four bytes per entry (two-byte participant id,
     * two-byte permission code), then the metadata JSON bytes, if any. With 3 entries the
     * permission block is 12 bytes, and the metadata starts at offset 14.
     */
    public void openPrivateSubtopic(int topicId, JSONObject metadata,
            Map<Integer, AEDTopicPermission> initialPermissions) {
        
        // Construct the message payload
        byte[] payload;
        int permissionBlockSize = initialPermissions.size() * 4;
        if (metadata != null) {
            byte[] metadataBytes = metadata.toString().getBytes();
            payload = new byte[metadataBytes.length + permissionBlockSize + 2];
            // Metadata is placed after the count and the permission block, which are filled in
            // below. The JSON text is encoded with the platform default charset.
            System.arraycopy(metadataBytes, 0, payload, permissionBlockSize + 2, metadataBytes.length);
        }
        else {
            payload = new byte[permissionBlockSize + 2];
        }
        
        // Add size of permission block
        byte[] permissionBlocks = UnsignedShort.asBytes(initialPermissions.size());
        payload[0] = permissionBlocks[0];
        payload[1] = permissionBlocks[1];
        
        int offset = 2;
        // Entries follow the map's iteration order. The count already written matches the number
        // of records, because both come from the same map.
        for (Integer participantId : initialPermissions.keySet()) {
            System.arraycopy(UnsignedShort.asBytes(participantId), 0, payload, offset, 2);
            System.arraycopy(
                    UnsignedShort.asBytes(initialPermissions.get(participantId).getPermissionCode()),
                    0, payload, offset + 2, 2);
            offset += 4;
        }
        
        send(topicId, payload, OpenPrivateTopicMessage.MESSAGE_ID);
    }
    
    public void joinTopic(int topicId, JSONObject metadata) {
        sendWithJSON(topicId, metadata, JoinTopicMessage.MESSAGE_ID);
    }
    
    public void leaveTopic(int topicId, JSONObject metadata) {
        // Topic 0 is the root topic. For it the transport is closed and no leave message or
        // metadata is sent.
        if (topicId == 0) {
            // Leaving the root topic closes the connection
            transport.close();
        } else {
            sendWithJSON(topicId, metadata, LeaveTopicMessage.MESSAGE_ID);
        }
    }
    
    public void sendMessage(int topicId, byte[] payload) {
        send(topicId, payload, SendMessageMessage.MESSAGE_ID);
    }
    
    /**
     * A null payload yields a header-only message of 6 bytes. A 10-byte payload yields 16 bytes,
     * with the payload copied from offset 6.
     */
    private void send(int topicId, byte[] payload, int messageType) {
        int payloadLength = 0;
        if (payload != null) {
            payloadLength = payload.length;
        }
        
        byte[] message = new byte[payloadLength + 6];
        byte[] messageTypeBytes = UnsignedShort.asBytes(messageType);
        message[0] = messageTypeBytes[0];
        message[1] = messageTypeBytes[1];
        
        byte[] topicIdBytes = UnsignedShort.asBytes(topicId);
        message[2] = topicIdBytes[0];
        message[3] = topicIdBytes[1];
        
        message[4] = participantIdBytes[0];
        message[5] = participantIdBytes[1];
        
        if (payload != null) {
            System.arraycopy(payload, 0, message, 6, payload.length);
        }

        transport.send(message);
    }
    
    /**
     * A null metadata object sends no payload at all, rather than an empty JSON object.
     */
    private void sendWithJSON(int topicId, JSONObject metadata, int messageType) {        
        byte[] payload = null;
        if (metadata != null) {
            payload = metadata.toString().getBytes();
        }
        send(topicId, payload, messageType);
    }
    
    public void updatePermission(int topicId, AEDTopicPermission permission,
            AEDParticipant participant) {
        sendUpdatePermission(topicId, permission, participant.getId());
    }

    /**
     * The payload is four bytes: the target participant's id, then the permission code, both two
     * bytes. The sender id in the header is still this instance's participant.
     */
    private void sendUpdatePermission(int topicId, AEDTopicPermission permission,
            int participantId) {
        byte[] participantIdBytes = UnsignedShort.asBytes(participantId);
        byte[] permissionBytes = UnsignedShort.asBytes(permission.getPermissionCode());
        byte[] message = new byte[] {
                participantIdBytes[0], participantIdBytes[1],
                permissionBytes[0], permissionBytes[1]
        };
        
        send(topicId, message, SetTopicPermissionMessage.MESSAGE_ID);
    }

	/**
	 * Same four-byte layout as sendUpdatePermission, but the target is this instance's own
	 * participant id. It is used when a participant changes its own permission.
	 */
	public void updatePermission(int topicId, AEDTopicPermission permission) {
		byte[] permissionBytes = UnsignedShort.asBytes(permission.getPermissionCode());
		byte[] message = new byte[] {
			this.participantIdBytes[0], this.participantIdBytes[1],
			permissionBytes[0], permissionBytes[1]
		};
		send(topicId, message, SetTopicPermissionMessage.MESSAGE_ID);
	}

	/**
	 * Used when only a raw id is known, such as for a participant not in the local participant
	 * map.
	 */
	public void updatePermission(int topicId, AEDTopicPermission permission, int participantId) {
		sendUpdatePermission(topicId, permission, participantId);
	}
}
