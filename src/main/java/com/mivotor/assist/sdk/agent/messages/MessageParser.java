package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.util.UnsignedShort;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class MessageParser {

	private MessageParser() { }
	
	public static Message parseMessage(byte[] message) {
		int header = parseMessageHeader(message);
		byte[] payload = parseMessagePayload(message);
		return new Message(header, payload);
	}
	
	public static int parseMessageHeader(byte[] message) {
		// Reads bytes 0 and 1, so the message needs at least two bytes.
		return UnsignedShort.asInteger(message[0], message[1]);
	}
	
	public static byte[] parseMessagePayload(byte[] message) {
		// Empty when the message is exactly two bytes long.
		return Arrays.copyOfRange(message, 2, message.length);
	}
	
	public static String parseMessagePayloadAsString(byte[] message) {
		try {
			return new String(parseMessagePayload(message), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Exception encoding as UTF-8", e);
		}
	}
	
	public static short bytesToShort(byte b1, byte b2) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		// b1 is the low byte. 0xFF,0x7F gives 32767, and 0xFF,0xFF gives -1.
		bb.order(ByteOrder.LITTLE_ENDIAN);
	    bb.put(b1);
	    bb.put(b2);
	    return bb.getShort(0);
	}
}
