package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class MouseMoveExpression extends AbstractExpression {

	private static final String TAG = MouseMoveExpression.class.getSimpleName();
	/**
	 * Appears in the log in decimal as 3004.
	 */
	private static int MOUSE_MOVE_TYPE = 0x0bbc;
	
	public MouseMoveExpression(Command command) {
		super(command);
	}

	public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
		Message message = parseMessage(command);
		boolean msgInterpreted = false;
		// Any other type returns false, so the interpreter tries the next expression.
		if (message.getType() == MOUSE_MOVE_TYPE) {
			msgInterpreted = true;
			Log.i(TAG, "Recognised agent command [" + MOUSE_MOVE_TYPE + "] - delegating to command object...");
			this.execute(command, participant, topic);
		}
		return msgInterpreted;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equal by simple class name only, so the interpreter's set keeps one per class.
		return TAG.equals(obj.getClass().getSimpleName());
	}

	@Override
	public int hashCode() {
		return TAG.hashCode();
	}
}
