package com.mivotor.assist.sdk.core;

/**
 * Represents a Shared Document being rendered on client
 * <p>
 * Each document will have a unique identifier and should support at least the
 * ability to close.
 */
public interface AssistSharedDocument {

    /**
     * Get this Shared Document's identifier
     *
     * @return The Shared Document's identifier
     */
    int getId();

    /**
     * Close this Shared Document,i.e. close or hide any UI component being
     * displayed
     */
    void close();

}
