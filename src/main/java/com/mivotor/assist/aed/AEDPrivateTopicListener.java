package com.mivotor.assist.aed;

/**
 * Extends the standard topic callbacks with permission-change notification for private topics.
 */
public interface AEDPrivateTopicListener extends AEDTopicListener {

    /**
     * @param permission  The new permission
     * @param participant An AEDParticipant instance whose permission has changed.
     */
    void permissionChangedForParticipant(AEDTopicPermission permission,
                                         AEDParticipant participant);

}
