package com.mivotor.assist.sdk.agent;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.messages.Expression;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes each raw agent message to the registered expressions until one of them claims it.
 */
public final class MessageInterpreter {
	
	private static final String TAG = MessageInterpreter.class.getSimpleName();

	/**
	 * A HashSet, so expressions are tried in no fixed order, and only one per class is kept
	 * because equals compares class names.
	 */
	final Set<Expression> agentMessageExpressions;
	
	public MessageInterpreter() {
		agentMessageExpressions = new HashSet<Expression>();
	}

	public void addMessageExpression(Expression expression) {
		this.agentMessageExpressions.add(expression);
	}

	public void interpretAgentCommand(byte[] command, AEDParticipant participant, AEDTopic topic) {
		// The first two bytes hold the message type, so shorter input is logged and dropped before
		// any expression reads it.
		if(command.length >= 2) {
			boolean msgInterpreted = false;
			for(Expression expression : agentMessageExpressions) {
				msgInterpreted = expression.interpret(command, participant, topic);
				if(msgInterpreted) {
					break;
				}
			}
			if(!msgInterpreted) {
				Log.w(TAG, "Interpreter failed to recognise agent command/I've been lazy and not implemented it yet! - Ignoring: " + UnsignedShort.asInteger(command[0], command[1]));
			}
		}
		else {
			Log.e(TAG, "Message received is < 2 bytes size - not a valid Assist command - ignoring.");
		}
	}

}
