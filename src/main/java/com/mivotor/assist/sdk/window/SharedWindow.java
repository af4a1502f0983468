package com.mivotor.assist.sdk.window;

import android.graphics.Bitmap;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

import java.util.Map;

/**
 * View interface which is used to interact with a Assist shared topic.
 *
 */
public interface SharedWindow {
    /**
     * Sets the underlying AED topic listener for callbacks on particpants joining
     * and leaving the open topic
     */
    void setAEDTopicListener(AEDTopicListener listener);

    /**
     * Returns the metadata for the underlying AED topic which can be used to
     * store meta information for the topic
     */
    public Map getMetadata();

    /**
     * Opens the topic for the window.  This is not a blocking call.
     */
    public void open(OnSharedWindowOpenedListener listener);

    /**
     * Like open, but also passes a map of Integer keys to topic permissions, which are applied to
     * the topic being opened.
     */
    void openPrivateTopic(OnSharedWindowOpenedListener listener,
            Map<Integer, AEDTopicPermission> updatePermissions);

    /**
     * Closes and releases resources associated with the window.
     */
    public void close();

    /**
     * Add a listener for agent mouse events on the window.
     */
    public void addOnAgentMouseEventListener(OnMouseEventListener listener);

    /**
     * Clear the window's annotation layer.
     */
    public void clearAnnotations();

    /**
     * Provide a reference into the underlying topic.
     */
    public AEDTopic getTopic();

    /**
     * Send a byte array of image data as a frame to the agent.
     */
    public void sendImageData(final byte[] imageData, final int width, final int height,
            final int activeScreenWidth, final int activeScreenHeight, WindowImageType type);

    /**
     * Send a bitmap as a frame to the agent.
     */
    public void sendImageData(final Bitmap image, final int width, final int height,
                              final int activeScreenWidth, final int activeScreenHeight, WindowImageType type);

    /**
     * Send the bytes of a bitmap to the agent in chunks.
     */
    public void sendImageChunked(final Bitmap image, final boolean forceClear);

    /**
     * Send the bytes of a bitmap to the agent in chunks.
     */
    public void sendImageChunked(final Bitmap image);

    /**
     * Scale factor for later chunked image sends. Image documents set 1 and PDF documents set 2
     * before their first frame is linked and sent.
     */
    public void setChunkedImageScaleFactor(final int scaleFactor);

    public int getWidth();

    public int getHeight();

    /**
     * The join handler sets this to the snapshot bitmap's width and height just before a forced
     * chunked send, so size and frame stay in step.
     */
    public void setSize(final int width, final int height);
}
