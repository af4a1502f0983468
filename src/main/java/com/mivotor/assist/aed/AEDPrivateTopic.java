package com.mivotor.assist.aed;

/**
 * A topic with per-participant access as AEDTopicPermission values. The generic bound means its
 * listener must be an AEDPrivateTopicListener, which adds permission-change callbacks.
 */
public interface AEDPrivateTopic extends AEDTopic<AEDPrivateTopicListener> {

    /**
     * Retrieve the permission associated with the specified participant.
     *
     * @return An AEDTopicPermission representing the specified participant's
     * access permissions.
     */
    AEDTopicPermission getPermissionForParticipant(AEDParticipant participant);

    /**
     * Update the local application's access permissions of this topic.
     *
     * @param permission The new access permissions
     */
    void updatePermission(AEDTopicPermission permission);

    /**
     * Update a remote participant's access permissions of this topic.
     *
     * @param permission  The new access permissions.
     * @param participant An AEDParticipant instance representing the remote
     *                    participant whose permissions will be changed.
     */
    void updatePermissionForParticipant(AEDTopicPermission permission,
                                        AEDParticipant participant);

}
