package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Pairs a type check, left to subclasses, with the command to run on a match.
 */
public abstract class AbstractExpression implements Expression {
	
	private Command command;
	
	public AbstractExpression(Command command) {
		this.command = command;
	}
	
	protected Message parseMessage(byte[] message) {
		return MessageParser.parseMessage(message);
	}
	
	/**
	 * Passes the whole message on, type bytes included.
	 */
	protected void execute(byte[] command, AEDParticipant participant, AEDTopic topic) {
		this.command.execute(command, participant, topic);
	}

	public abstract boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic);
}
