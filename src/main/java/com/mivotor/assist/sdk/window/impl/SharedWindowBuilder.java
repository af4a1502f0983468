/*
 * Collects window capability flags through chained setters and turns them into one of five window
 * classes in create. createScreenShareWindow ignores every flag and always builds a
 * ScreenShareWindowImpl from the managers it is given.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.SharedWindow;

public class SharedWindowBuilder {

    /**
     * All capabilities start off and interactivity starts on, so create with no setter calls
     * returns a plain interactive SharedWindowImpl.
     */
    private boolean isMoveable = false;
    private boolean isDisplayable = false;
    private boolean isResizeable = false;
    private boolean isCloseable = false;
    private boolean isInteractive = true;

    /**
     * Each setter returns this so calls chain; calling one twice keeps the last value.
     */
    public SharedWindowBuilder setMoveable(boolean moveable) {
        isMoveable = moveable;
        return this;
    }

    public SharedWindowBuilder setDisplayable(boolean displayable) {
        isDisplayable = displayable;
        return this;
    }

    public SharedWindowBuilder setResizeable(boolean resizeable) {
        isResizeable = resizeable;
        return this;
    }

    public SharedWindowBuilder setCloseable(boolean closeable) {
        isCloseable = closeable;
        return this;
    }

    public SharedWindowBuilder setInteractive(boolean interactive) {
        isInteractive = interactive;
        return this;
    }

    /**
     * isInteractive plays no part in choosing the class and is passed unchanged to whichever
     * window is built.
     */
    public SharedWindow create(AEDTopic parent, AssistCore core, AssistConfig config) {
        // Flags combine in the order moveable, displayable, then resizeable or closeable; a flag
        // counts only if moveable (and, for the last two, displayable) is set. For example,
        // displayable without moveable gives a plain SharedWindowImpl. The only closeable window
        // is also resizeable, so closeable alone gives that class too.
        return isMoveable
                ? isDisplayable ? isResizeable || isCloseable ? isCloseable
                ? new DisplayableResizeableMoveableCloseableSharedWindowImpl(parent, core, config, isInteractive)
                : new DisplayableResizeableMoveableSharedWindowImpl(parent, core, config, isInteractive)
                : new DisplayableMoveableSharedWindowImpl(parent, core, config, isInteractive)
                : new MoveableSharedWindowImpl(parent, core, config, isInteractive)
                : new SharedWindowImpl(parent, core, config, isInteractive);
    }

    /**
     * Builder flags are not consulted here; the screen share window fixes its own interactivity in
     * its constructor.
     */
    public ScreenShareWindow createScreenShareWindow(AEDTopic parent,
                                                            AssistCore core,
                                                            AssistConfig config,
                                                            AssistAEDScreenManager screenManager,
                                                            AssistAEDInputManager inputManager) {
        return new ScreenShareWindowImpl(parent, core, config, screenManager, inputManager);
    }
}
