package com.mivotor.fcsdk.android.aed;

import com.mivotor.fcsdk.android.ListenerTarget;

/**
 * One named topic: key/value data and messages shared by its subscribers.
 */
public interface Topic extends ListenerTarget<TopicListener> {

	String getName();

	boolean isConnected();

	void disconnect();

	void disconnect(boolean deleteTopic);

	void submitData(String key, String value);

	void deleteData(String key);

	void sendAedMessage(String message);
}
