package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;

/**
 * command holds the whole message, including the two type bytes.
 */
public interface Command {
	public void execute(byte[] command, AEDParticipant participant, AEDTopic topic);
}
