package com.mivotor.fcsdk.android.aed;

/**
 * Topics shared over the UC session.
 */
public interface AED {

	Topic createTopic(String topicName, TopicListener listener);

	/** @param expiry seconds until the server drops the topic; 0 for none. */
	Topic createTopic(String topicName, int expiry, TopicListener listener);
}
