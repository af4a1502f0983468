package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;

public interface Expression {
	/**
	 * Returns true when it handled the message. The interpreter then stops trying others.
	 */
	public boolean interpret(byte[] command, AEDParticipant participant, AEDTopic topic);
}
