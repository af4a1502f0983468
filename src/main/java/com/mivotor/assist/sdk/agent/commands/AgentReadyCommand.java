package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.core.AssistCore;

/**
 * Handles the agent-ready message. The message bytes, participant and topic are not read.
 */
public final class AgentReadyCommand implements Command {
	private final static String TAG = AgentReadyCommand.class.getSimpleName();
	
	private final AssistCore core;
	
	public AgentReadyCommand(AssistCore core) {
		this.core = core;
	}

	@Override
	public void execute(byte[] command, AEDParticipant participant, final AEDTopic topic) {
		Log.i(TAG, "Executing Agent Ready command..."); 
		
		// A new handler bound to the main looper makes the posted task run on the UI thread.
		final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {

			}
		});
	}
}
