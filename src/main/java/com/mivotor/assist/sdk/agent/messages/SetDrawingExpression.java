package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Represents the set drawing command message.
 * 
 */
public final class SetDrawingExpression extends AbstractExpression {
	
	/** The message packet type defined for this command. */
    public static final int SET_DRAWING_TYPE = 2001;
	
	/** Logging tag. */
	private static final String TAG = SetDrawingExpression.class.getSimpleName();
	
	/**
	 * Constructor that injects the Command implementaiton necessary to actually
	 * process the receipt of this message.
	 * 
	 * @param command
	 *            Execution strategy.
	 */
	public SetDrawingExpression(final Command command) {
		super(command);
	}

	/**
	 * Dispatches only type 2001 messages to the injected command and returns true for them. Every
	 * other type returns false and is left for another expression.
	 */
	@Override
	public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic) {
		boolean status = false;
		Message m = parseMessage(command);
		
		/* Delegate to appropriate command object */
		if (m.getType() == SET_DRAWING_TYPE) {
			Log.i(TAG, "Recognised agent command [" + SET_DRAWING_TYPE + "] - delegating to command object...");
			this.execute(command, participant, topic);
			status = true;
		}
		return status;
	}

	/**
	 * Any two instances are equal because only the simple class name is compared, consistent with
	 * hashCode using the same name.
	 */
	@Override
	public boolean equals(Object other) {
		String clazz = other.getClass().getSimpleName();
		return TAG.equals(clazz);
	}
	
	@Override
	public int hashCode() {
		return TAG.hashCode();
	}
	
}
