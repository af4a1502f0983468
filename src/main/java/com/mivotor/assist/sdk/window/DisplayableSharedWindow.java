package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;

/**
 * View interface with Assist specific shared content extensions for some subset
 * of open shared topics.
 *
 */
public interface DisplayableSharedWindow extends SharedWindow {
    /**
     * Method that hooks an openned window with an AssistOverlay that is used
     * for the rendering of a shared file or image
     */
    public void linkWithOverlayAndSendImage(final AssistOverlay overlay,
            final boolean isLocalLinkage);

    /**
     * Byte-based variant for image overlays. AbstractImageDocument.update uses it when the current
     * overlay is an AssistImageOverlay and uses linkWithOverlayAndSendImage otherwise.
     */
    void linkWithOverlayAndSendImageBytes(final AssistImageOverlay overlay,
            final boolean isLocalLinkage);
}
