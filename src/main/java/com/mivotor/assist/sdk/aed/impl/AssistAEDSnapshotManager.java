/*
 * Sends a bitmap as a JPEG over a snapshot subtopic of the root topic. The message sequence is a
 * start message, the JPEG bytes in chunk messages each prefixed with a two-byte chunk type, then
 * an end message. The subtopic opens asynchronously from initialise, and sendSnapshot needs
 * snapshotTopic to be set by that callback first.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.graphics.Bitmap;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

public class AssistAEDSnapshotManager {

    /**
     * Limits each chunk message to at most 1024 payload bytes plus the 2-byte header.
     */
    private static final int CHUNK_BYTE_SIZE = 1024;

    /**
     * Only the first two bytes of each array are used as a message header.
     */
    private static final byte[] SNAPSHOT_START_MESSAGE_TYPE = UnsignedShort.asBytes(5001);
    private static final byte[] SNAPSHOT_CHUNK_MESSAGE_TYPE = UnsignedShort.asBytes(5002);
    private static final byte[] SNAPSHOT_END_MESSAGE_TYPE = UnsignedShort.asBytes(5003);

    private AEDTopic snapshotTopic;
    private AEDTopic rootTopic;

    public AssistAEDSnapshotManager(final AEDTopic rootTopic) {
        this.rootTopic = rootTopic;
    }

    public void initialise() {
        openSnapshotTopic();
    }

    public void sendSnapshot(final Bitmap bitmap) {
        sendStartMessage();
        sendBitmapData(bitmap, CHUNK_BYTE_SIZE);
        sendEndMessage();
    }

    /**
     * Compresses at JPEG quality 100. Example: a 2500-byte JPEG is sent as chunks of 1024, 1024
     * and 452 bytes. An empty result sends no chunks, so the end message follows the start message
     * directly.
     */
    private void sendBitmapData(final Bitmap bitmap, final int chunkByteSize) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        final byte[] byteArray = stream.toByteArray();
        final int size = byteArray.length;
        int numberOfBytesToSend;

        int bytesSent = 0;
        while (bytesSent < size) {
            if (bytesSent + chunkByteSize <= size) {
                numberOfBytesToSend = chunkByteSize;
            } else {
                numberOfBytesToSend = size - bytesSent;
            }

            final byte[] bytesToSend = Arrays.copyOfRange(byteArray, bytesSent,
                bytesSent + numberOfBytesToSend);
            sendChunk(bytesToSend);

            bytesSent += numberOfBytesToSend;
        }
    }

    private void sendChunk(byte[] chunkData) {
        sendMessageWithPayload(SNAPSHOT_CHUNK_MESSAGE_TYPE, chunkData);
    }

    private void sendStartMessage() {
        sendMessage(SNAPSHOT_START_MESSAGE_TYPE);
    }

    private void sendEndMessage() {
        sendMessage(SNAPSHOT_END_MESSAGE_TYPE);
    }

    /**
     * Sends a header-only message with no payload.
     */
    private void sendMessage(final byte[] messageTypes) {
        final byte[] message = {messageTypes[0], messageTypes[1]};
        snapshotTopic.sendMessage(message);
    }

    /**
     * Builds the two-byte header followed by the payload in one array.
     */
    private void sendMessageWithPayload(final byte[] messageTypes, final byte[] messagePayload) {
        final byte[] header = new byte[]{messageTypes[0], messageTypes[1]};
        final byte[] message = new byte[header.length + messagePayload.length];

        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(messagePayload, 0, message, header.length, messagePayload.length);
        snapshotTopic.sendMessage(message);
    }

    /**
     * Tags the subtopic with type=snapshot. Each call opens another subtopic, and its callback
     * replaces snapshotTopic.
     */
    public void openSnapshotTopic() {
        this.rootTopic.openSubtopic(Collections.<String, String>singletonMap("type", "snapshot"),
            new OnAEDTopicOpenedListener() {
                @Override
                public void onTopicOpened(AEDTopic subtopic) {
                    snapshotTopic = subtopic;
                }
            });
    }

    /**
     * Null until the subtopic's open callback has fired.
     */
    public AEDTopic getTopic() {
        return snapshotTopic;
    }
}
