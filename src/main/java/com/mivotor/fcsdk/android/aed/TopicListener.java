package com.mivotor.fcsdk.android.aed;

import java.util.Map;

/**
 * Events of a topic.
 */
public interface TopicListener {

	void onTopicConnected(Topic topic, Map<String, Object> data);

	void onTopicNotConnected(Topic topic, String reason);

	void onTopicDeleted(Topic topic, String reason);

	void onTopicDeletedRemotely(Topic topic);

	void onTopicNotDeleted(Topic topic, String reason);

	void onTopicSubmitted(Topic topic, String key, String value, int version);

	void onTopicNotSubmitted(Topic topic, String key, String value, String reason);

	void onDataDeleted(Topic topic, String key, int version);

	void onDataNotDeleted(Topic topic, String key, String reason);

	void onTopicUpdated(Topic topic, String key, String value, int version, boolean deleted);

	void onTopicSent(Topic topic, String message);

	void onTopicNotSent(Topic topic, String message, String reason);

	void onMessageReceived(Topic topic, String message);
}
