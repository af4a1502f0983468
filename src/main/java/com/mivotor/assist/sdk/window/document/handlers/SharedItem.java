/*
 * Tracks one offered document by content type and optional agent id, and reports its outcome on a
 * topic. Each report is four bytes: the status code then the id, both low byte first, so accepting
 * id 300 sends A6 0F 2C 01. A null id sends nothing, yet accept and reject still set the accepted
 * flag.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;

public class SharedItem {

    private static final int REJECT = 4007;
    private static final int FAILED = 4009;
    private static final int ACCEPT = 4006;
    private static final int SUCCESS = 4008;
    private final String contentType;
    private final Integer id;
    private boolean accepted = false;

    public SharedItem(Integer id, final String contentType) {
        this.contentType = contentType;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Accepts any image subtype, plus exact application/pdf or url; unlike the factory's lookup,
     * this match is case-sensitive.
     */
    public boolean isValidType() {
        return
                contentType.startsWith("image/") ||
                        contentType.equals("application/pdf") ||
                        contentType.equals("url");
    }

    public String getContentType() {
        return contentType;
    }

    public void accept(final AEDTopic topic) {
        if (id != null) {
            topic.sendMessage(getWithIdBytes(new byte[]{(byte) (ACCEPT & 0xFF), (byte) ((ACCEPT >> 8) & 0xFF)}));
        }
        accepted = true;
    }

    public void reject(final AEDTopic topic) {
        if (id != null) {
            topic.sendMessage(getWithIdBytes(new byte[]{(byte) (REJECT & 0xFF), (byte) ((REJECT >> 8) & 0xFF)}));
        }
        accepted = false;
    }

    public void error(final AEDTopic topic) {
        if (id != null) {
            topic.sendMessage(getWithIdBytes(new byte[]{(byte) (FAILED & 0xFF), (byte) ((FAILED >> 8) & 0xFF)}));
        }
    }

    public void success(final AEDTopic topic) {
        if (id != null) {
            topic.sendMessage(getWithIdBytes(new byte[]{(byte) (SUCCESS & 0xFF), (byte) ((SUCCESS >> 8) & 0xFF)}));
        }
    }

    /**
     * Copies the code bytes, then appends the id's low and high bytes; only the low 16 bits of the
     * id survive.
     */
    private byte[] getWithIdBytes(byte[] prependedBytes) {
        byte[] withId = new byte[prependedBytes.length + 2];
        for (int i = 0; i < prependedBytes.length; i++) {
            withId[i] = prependedBytes[i];
        }

        withId[withId.length - 2] = (byte) (id & 0xFF);
        withId[withId.length - 1] = (byte) ((id >> 8) & 0xFF);

        return withId;
    }
}
