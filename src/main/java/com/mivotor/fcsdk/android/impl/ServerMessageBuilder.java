/*
 * Builds the JSON objects sent as server messages. Each message has a "type" field plus key/value
 * pairs, and large messages are wrapped as numbered multipart chunks.
 */
package com.mivotor.fcsdk.android.impl;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerMessageBuilder {
	
	public static final String MESSAGE_FIELD_TYPE = "type";
	public static final String MESSAGE_FIELD_FINAL_MUTIPART_ID = "finalMultipartID";
	public static final String MESSAGE_FIELD_MUTIPART_ID = "multipartID";
	public static final String MESSAGE_FIELD_MULTIPART_CONTENT = "content";
	
	public static final String MESSAGE_TYPE_MULTIPART = "MULTIPART";
	public static final String MESSAGE_TYPE_SYSTEM_FAILURE = "SYSTEM_FAILURE";
	
	protected static JSONObject createMessageWithType(String type) {
		return createMessageWithType(type, new Object[0]);
	}
	
	/**
	 * Args alternate key, value, and each key goes through toString and may not repeat, including
	 * "type". So createMessageWithType("X", "a", 1) gives {"type":"X","a":1}, while passing "type"
	 * as a key throws.
	 */
	protected static JSONObject createMessageWithType(String type, Object... args) {
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException("Type must not be empty or null.");
		}
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException(
					String.format("Must be an even number of args - found %d.",
								   args.length));
		}
		
		try {
			JSONObject json = new JSONObject();
			json.put(MESSAGE_FIELD_TYPE, type);
			
			for (int i = 0; i < args.length; i += 2) {
				Object key = args[i];
				Object value = args[i+1];
				
				if (key == null) {
					throw new IllegalArgumentException("Keys cannot be null.");
				}
				
				String keyString = key.toString();
				
				if (json.has(keyString)) {
					throw new IllegalArgumentException(
							String.format("Multiple values found for key - %s.", keyString));
				}
				
				json.put(keyString, value);
			}
			return json;
		} catch (JSONException ex) {
			// JSON errors raised by put become IllegalArgumentException, so callers see one
			// exception type for bad input.
			throw new IllegalArgumentException(ex);
		}
	}
	
	/**
	 * chunkId counts from 1 and totalChunks is the id of the last chunk, so the second of three
	 * chunks carries multipartID 2 and finalMultipartID 3.
	 */
	public static JSONObject createMultipartMessage(int chunkId,
 													int totalChunks,
												   	String chunkContent) {
		return createMessageWithType(MESSAGE_TYPE_MULTIPART, 
									 MESSAGE_FIELD_MUTIPART_ID, chunkId,
								     MESSAGE_FIELD_FINAL_MUTIPART_ID, totalChunks,
								     MESSAGE_FIELD_MULTIPART_CONTENT, chunkContent);
	}
	
}
