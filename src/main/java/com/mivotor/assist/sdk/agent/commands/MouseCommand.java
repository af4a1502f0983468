package com.mivotor.assist.sdk.agent.commands;

import android.os.SystemClock;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.mouse.impl.MouseEventImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns a positioned agent message into a MouseEvent for listeners. Subclasses give the event
 * type.
 */
public abstract class MouseCommand implements Command {
	
	private static final String TAG = MouseCommand.class.getSimpleName();

	private List<OnMouseEventListener> mouseEventListeners;
	
	public MouseCommand(OnMouseEventListener... clickConsumer) {
		this.mouseEventListeners = new ArrayList<OnMouseEventListener>(Arrays.asList(clickConsumer));
	}

	@Override
	public synchronized void execute(byte[] command, AEDParticipant participant, AEDTopic topic) {
		
		// Layout is bytes 0-1 for the type, 2-3 for x and 4-5 for y. Anything after byte 5 is
		// ignored.
		if (command == null || command.length < 6) {
			Log.e(TAG, "Mouse message received is < 6 bytes size - ignoring.");
			return;
		}
		
		// These are little-endian signed shorts, so bytes 0x2C,0x01 give x=300.
		short x = MessageParser.bytesToShort(command[2], command[3]); 
		short y = MessageParser.bytesToShort(command[4], command[5]); 
		
		Log.i(TAG, "MOUSE: " + x + "," + y);
		
		// participant must be non-null.
		MouseEvent event = new MouseEventImpl(x, y, getEventType(), participant.getId(), SystemClock.uptimeMillis());
		// Stop at the first listener that consumes the event
		for(OnMouseEventListener listener : mouseEventListeners) {
			if (listener != null && listener.onMouseEvent(event)) {
				break;
			}
		}
	}
	
	abstract MouseEventType getEventType();
	
	public void addMouseEventListener(OnMouseEventListener listener) {
		// Inserted at the front, so the newest listener gets the first chance to consume.
		this.mouseEventListeners.add(0, listener);
	}
}
