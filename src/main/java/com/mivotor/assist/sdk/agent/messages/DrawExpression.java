package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class DrawExpression extends AbstractExpression {
	
	private static final String TAG = DrawExpression.class.getSimpleName();
	/**
	 * Appears in the log in decimal as 2002.
	 */
	public static int DRAW_TYPE = 0x07d2;
	
	public DrawExpression(Command command) {
		super(command);
	}

	public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
		// Needs at least two bytes. MessageInterpreter checks this before calling.
		Message message = parseMessage(command);
		boolean msgInterpreted = false;
		if(message.getType() == DRAW_TYPE) {
			msgInterpreted = true;
			Log.i(TAG, "Recognised agent command [" + DRAW_TYPE + "] - delegating to command object...");
			this.execute(command, participant, topic);
		}
		return msgInterpreted;
	}

	@Override
	public boolean equals(final Object obj) {
		// Matches on simple class name alone, so any two DrawExpressions are equal whatever
		// command they hold.
		return TAG.equals(obj.getClass().getSimpleName());
	}

	@Override
	public int hashCode() {
		return TAG.hashCode();
	}

}
