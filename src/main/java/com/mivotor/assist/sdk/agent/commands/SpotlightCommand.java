package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;

public class SpotlightCommand implements Command {

	private static final String TAG = SpotlightCommand.class.getSimpleName();
	
	private AssistSpotlightOverlay spotlightOverlay;
	private final Handler drawHandler;

	public SpotlightCommand(AssistSpotlightOverlay spotlightOverlay) {
		this.spotlightOverlay = spotlightOverlay;
		// Created once and bound to the main looper, so every spotlight is drawn on the UI thread.
		this.drawHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
		public void execute(byte[] command, AEDParticipant participant, AEDTopic topic) {
			
			// Same layout as mouse messages: the type, then little-endian x and y at bytes 2-5.
			if (command == null || command.length < 6) {
				Log.e(TAG, "Spotlight message received is < 6 bytes size - ignoring.");
				return;
			}
			
			// Final so the posted task can capture them. Each ranges from -32768 to 32767.
			final short x = MessageParser.bytesToShort(command[2], command[3]); 
			final short y = MessageParser.bytesToShort(command[4], command[5]);
			
			Log.i(TAG, "Spotlight Received: x=" + x + ", y=" + y); 
			
			drawHandler.post(new Runnable() {
				@Override
				public void run() {
					spotlightOverlay.showSpotlight(x, y);
				}
			});
		}

}
