package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public class PushDocumentExpression extends AbstractExpression {

	private static final String TAG = PushDocumentExpression.class.getSimpleName();
	/**
	 * Appears in the log in decimal as 4001.
	 */
	private static int PUSH_DOCUMENT_TYPE = 0xfa1;
	
	public PushDocumentExpression(Command command) {
		super(command);
	}

	public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
		Message message = parseMessage(command);
		boolean msgInterpreted = false;
		
		// Any other type returns false, so the interpreter tries the next expression.
		if (message.getType() == PUSH_DOCUMENT_TYPE) {
			msgInterpreted = true;
			Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_TYPE + "] - delegating to command object...");
			this.execute(command, participant, topic);
		}

		return msgInterpreted;
	}

	@Override
	public boolean equals(final Object obj) {
		// Compares simple names, so a subclass with a different name is never equal to this class.
		return TAG.equals(obj.getClass().getSimpleName());
	}

	@Override
	public int hashCode() {
		return TAG.hashCode();
	}
}
