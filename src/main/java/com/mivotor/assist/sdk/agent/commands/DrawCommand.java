package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.parser.AnnotationXmlParser;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an annotation from the message's XML payload and draws it, labelled with the sending
 * agent's name.
 */
public final class DrawCommand implements Command {
	
	private static final String TAG = DrawCommand.class.getSimpleName();
	
	private AnnotationDrawableView annotationView;
	private AnnotationXmlParser annotationXmlParser;
	
	public DrawCommand(AnnotationDrawableView annotationView) {
		this.annotationView = annotationView;
		annotationXmlParser = new AnnotationXmlParser();
	}

	@Override
	public void execute(byte[] command, AEDParticipant participant, AEDTopic topic) {
		String agentName = getAgentName(participant);
		// Parsing runs on the calling thread and only drawing is posted. On an XML or IO failure
		// the error is logged and nothing is drawn.
		try {
			final Annotation annotation = parseAnnotationFromXml(command);
			
			postAnnotationDrawToLooper(annotation, agentName, topic.getId());
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Failed parsing Annotation XML", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed parsing Annotation XML", e);
		}
	}
	
	private Annotation parseAnnotationFromXml(byte[] command)
			throws XmlPullParserException, IOException {
		// The payload is every byte after the two type bytes, read as UTF-8.
		String messagePayload = MessageParser.parseMessagePayloadAsString(command);
		return annotationXmlParser.parse(messagePayload);
	}

	private void postAnnotationDrawToLooper(final Annotation annotation, final String annotationSource, final int topicId) {
		final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
		mainLooperHandler.post(new Runnable() {
			@Override
			public void run() {
				annotationView.drawNewAnnotation(annotation, annotationSource, topicId);
			}
		});
	}

	/**
	 * Returns null when the participant, its metadata or the "name" entry is absent.
	 */
	private String getAgentName(AEDParticipant particpant) {	
		String agentName = null;
		if (particpant != null) {
			Map metaData = particpant.getMetadata();
			if (metaData != null) {
				agentName = (String)metaData.get("name");
			}
		}
		return agentName;
	}
}
