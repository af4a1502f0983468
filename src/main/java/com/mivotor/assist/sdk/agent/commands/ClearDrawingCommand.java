package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;

/**
 * Removes the annotations drawn for the message's topic.
 */
public final class ClearDrawingCommand implements Command {
	private final static String TAG = ClearDrawingCommand.class.getSimpleName();
	
	private AssistAnnotationOverlay annotationOverlay;
	
	public ClearDrawingCommand(AssistAnnotationOverlay annotationOverlay) {
		this.annotationOverlay = annotationOverlay;
	}

	@Override
	public void execute(byte[] command, AEDParticipant participant, final AEDTopic topic) {
		Log.i(TAG, "Executing agent cleared drawing command...");
		
		final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
		// Clearing is posted to the main thread. The topic is final so the posted task can capture
		// it, and it must be non-null.
		mainLooperHandler.post(new Runnable() {
			
			@Override
			public void run() {
				annotationOverlay.clearAnnotationForTopic(topic.getId());
			}
		});
	}

}
