package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;
import android.util.SparseArray;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This Commands agent is responsible for managing and updating a 
 * {@link PushDocumentOverWebsocketExpression.PushedDocumentReadyListener} once
 * an entire serialised image has been streamed to the client.
 * 
 */
public class PushDocumentOverWebsocketExpression extends AbstractExpression {
    /** The defined tag for this class. */
    private static final String TAG = PushDocumentOverWebsocketExpression.class.getSimpleName();

    /** Defines the 'start to process an image' command number. */
    private static int PUSH_DOCUMENT_START = 4003;
    /** Defines the 'chunk to append to existing' command number. */
    private static int PUSH_DOCUMENT_CHUNK = 4004;
    /** Defines the 'end of an image' command number. */
    private static int PUSH_DOCUMENT_END = 4005;

    /** Length of the type and id header preceding the payload of a message. */
    private static final int HEADER_LENGTH = 4;

    /**
     * Used to track which documents have had their callbacks triggered.
     */
    private final SparseArray<Container> documents = new SparseArray<Container>();

    /**
     * Handles the start message. Bytes 2-3 carry the document id, and everything from byte 4 on is
     * the content type, decoded with the platform default charset. An id already in use has its
     * old stream released and its entry replaced.
     */
    private Command startCommand = new Command() {
        @Override
        public void execute(final byte[] data, AEDParticipant participant, AEDTopic topic) {
            // A message shorter than the four-byte header is logged and ignored, so no entry is
            // created and later chunks for that id are dropped.
            if (data == null || data.length < HEADER_LENGTH) {
                Log.e(TAG, "Start command too short");
                return;
            }
            byte[] idBytes = Arrays.copyOfRange(data, 2, HEADER_LENGTH);
            byte[] contentTypeBytes = Arrays.copyOfRange(data, HEADER_LENGTH, data.length);

            int id = getId(idBytes);
            String contentType = new String(contentTypeBytes);
            Log.i(TAG, "id: " + id);
            Log.i(TAG, "ct: " + contentType);

            // Cleanup any existing streams. This shouldn't happen very often.
            Container container = documents.get(id);
            if (container != null && container.getStream() != null) {
                container.cleanupStream();
            }

            /* Building up all the relevant structures necessary to handle and return the pushed document */
            /* 1. Create a stream for the document */
            Log.i(TAG, "contenttype for pushed content: " + contentType);
            ByteArrayOutputStream documentBytes = new ByteArrayOutputStream();

            /* 2. Prepare the SharedItem that we pass back to the consumer */
            SharedItem item = new SharedItem(id, contentType);

            /* 3. Put it all together ready for other messages */
            documents.put(id, new Container(item, documentBytes));

            /* 4. Notify the consumer that a pushed document is being requested */
            listener.documentPushRequested(item);

        }
    };

    /**
     * Appends a chunk's payload, from byte 4 onward, to the buffered document. Synchronized locks
     * only this command object; the start and end commands do not take the same lock.
     */
    private Command chunkCommand = new Command() {
        @Override
        public synchronized void execute(final byte[] data, AEDParticipant participant, AEDTopic topic) {
            if (data == null || data.length < HEADER_LENGTH) {
                Log.e(TAG, "Chunk command too short");
                return;
            }
            /* Fetch ID and bytes out */
            byte[] idBytes = Arrays.copyOfRange(data, 2, HEADER_LENGTH);
            byte[] bytes = Arrays.copyOfRange(data, HEADER_LENGTH, data.length);
            int id = getId(idBytes);

            Container container = documents.get(id);
            if (container == null) {
                Log.e(TAG, "Chunk received for null container");
            } else {
                SharedItem item = container.getSharedItem();
                ByteArrayOutputStream documentBytes;

                // Acceptance is checked on every chunk and nothing is held back, so chunks
                // arriving before the item is accepted are lost for good.
                if (item == null || !item.isAccepted()) {
                    // just drop it on the floor - we weren't listening for this document
                } else {
                    /* We want to accept this document so establish the container */
                    documentBytes = container.getStream();

                    /* Append bytes to currently held bytes */
                    try {
                        documentBytes.write(bytes);
                    } catch (Exception e) {
                        // After a failed write the entry is removed, so later chunks and the end
                        // message for this id find no container and only log.
                        Log.e(TAG, "Could not write bytes to stream for document push");
                        // don't put this in the documents map
                        documents.remove(id);
                        container.cleanupStream();
                    }
                }
            }
        }
    };

    /**
     * Allows listern classes to be notified once an entire pushed document image has been received.
     */
    private Command endCommand = new Command() {
        // Completes a document. The buffered bytes reach the listener only if the item was
        // accepted. In every case the stream is released and the id removed, so a new start
        // message can reuse the id.
        @Override
        public void execute(final byte[] data, AEDParticipant participant, AEDTopic topic) {
            if (data == null || data.length < 2) {
                Log.e(TAG, "End command too short");
                return;
            }
            byte[] idBytes = Arrays.copyOfRange(data, 2, HEADER_LENGTH);

            int id = getId(idBytes);

            /* 1. Retrieve the serialised image and its shared item from the map */
            Container container = documents.get(id);
            if (container == null) {
                Log.e(TAG, "End command for null container");
            } else {
                SharedItem item = container.getSharedItem();

                try {
                    if (item == null || !item.isAccepted()) {
                        // just drop it on the floor - we weren't listening for this document
                    } else {
                        /* 2. Getting the stream and read the bytes into a byte array */
                        ByteArrayOutputStream byteBuffer = container.getStream();
                        byteBuffer.flush();
                        byte[] bytes = byteBuffer.toByteArray();

                        /* 3. Pass that bad boy back to the consumer */
                        listener.documentReady(id, bytes);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't get byte data from content buffer", e);
                } finally {
                    // Cleanup runs after documentReady has returned, so the listener gets the
                    // whole array first. toByteArray returns a copy, which stays valid after the
                    // stream is dropped.
                    container.cleanupStream();
                    // finally ensure this is a fresh approach next time, remove this *after* sending in
                    // pushed document
                    documents.remove(id);
                }
            }
        }
    };
    
    /**
     * Notified when a pushed document is requested and when its data is ready.
     */
    private final PushedDocumentReadyListener listener;
    
    /**
     * No command is passed to the base class; interpret dispatches to its own start, chunk and end
     * commands instead.
     */
    public PushDocumentOverWebsocketExpression(final PushedDocumentReadyListener listener) {
        super(null);
        this.listener = listener;
    }

    /**
     * Reads a 16-bit little-endian unsigned id, low byte first. Example: {0x01, 0x02} gives 1 + (2
     * << 8) = 513, and {0xFF, 0xFF} gives 65535 rather than a negative value.
     */
    private int getId(byte[] idBytes) {
        //convert to unsigned value to cope with 2 bytes being used
        return (0xFF & idBytes[0]) + ((0xFF & idBytes[1]) << Byte.SIZE);
    }

    /**
     * Returns true only for the three push-document types; any other type returns false and
     * nothing is executed.
     */
    @Override
    public boolean interpret(final byte[] command, AEDParticipant participant, AEDTopic topic) {
        boolean status = false;
        Message m = parseMessage(command);
        /* Delegate to appropriate command object */
        if (m.getType() == PUSH_DOCUMENT_START) {
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_START + "] - " + "delegating to command object...");
            this.startCommand.execute(command, participant, topic);
            status = true;
        } else if (m.getType() == PUSH_DOCUMENT_CHUNK) {
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_CHUNK + "] - " + "delegating to command object...");
            this.chunkCommand.execute(command, participant, topic);
            status = true;
        } else if (m.getType() == PUSH_DOCUMENT_END) {
            Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_END + "] - " + "delegating to command object...");
            this.endCommand.execute(command, participant, topic);
            status = true;
        }
        return status;
    }

    /**
     * Equality compares the simple class name only, so all instances are equal to each other,
     * matching hashCode on the same name.
     */
    @Override
    public boolean equals(Object other) {
        String clazz = other.getClass().getSimpleName();
        return TAG.equals(clazz);
    }

    @Override
    public int hashCode() {
        return TAG.hashCode();
    }

    /**
     * Implemented by listeners of this agent in order to be notified as and when a pushed document becomes
     * available.
     * 
     */
    public interface PushedDocumentReadyListener {
        void documentPushRequested(final SharedItem item);

        /**
         * Notification as to when said document is ready.
         */
        void documentReady(int id, final byte[] data);

    }

    /* Simple container inner class to ensure retrieveal of the streams and the shared items ocurr on the same object */
    private class Container {
        
        private final SharedItem item;
        private ByteArrayOutputStream documentBytes;

        Container(SharedItem item, ByteArrayOutputStream documentBytes) {
            this.item = item;
            this.documentBytes = documentBytes;
        }

        public SharedItem getSharedItem() {
            return this.item;
        }

        public ByteArrayOutputStream getStream() {
            return this.documentBytes;
        }

        /**
         * Closes and cleansup the document bytes stream.
         */
        public void cleanupStream() {
            // The reference is nulled even if flush or close fails, so a second call does nothing.
            if (this.documentBytes != null) {
                try {
                    this.documentBytes.flush();
                    this.documentBytes.close();
                } catch (IOException e) {
                    // nothing we can do.
                } finally {
                    this.documentBytes = null;
                }
            }
        }
    }

}
