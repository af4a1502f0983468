package com.mivotor.assist.sdk.agent.messages;

/**
 * An agent message split into its type (the little-endian unsigned 16-bit value of bytes 0-1)
 * and its payload (the bytes after the type).
 */
public final class Message {

	private final int type;
	private final byte[] payload;

	public Message(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	public int getType() {
		return type;
	}

	public byte[] getPayload() {
		return payload;
	}
}
