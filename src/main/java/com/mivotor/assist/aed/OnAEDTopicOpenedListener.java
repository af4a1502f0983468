package com.mivotor.assist.aed;

/**
 * TopicType lets callers receive an AEDPrivateTopic without casting; check for null before use.
 */
public interface OnAEDTopicOpenedListener<TopicType extends AEDTopic> {
    //If topic is null, then the user was unsuccessful
    void onTopicOpened(TopicType topic);
}
