/*
 * The base window with no move, display, resize or close capability, passing its arguments
 * straight to AbstractSharedWindow. The builder returns it whenever moveable is unset.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

public class SharedWindowImpl extends AbstractSharedWindow {
    public SharedWindowImpl(AEDTopic parentTopic,
                            AssistCore core,
                            AssistConfig config,
                            boolean isInteractive) {
        super(parentTopic, core, config, isInteractive);
    }
}
