/*
 * Callback handed the opened SharedWindow; it also inherits the AEDPrivateTopicListener callbacks,
 * so implementers handle those too.
 */
package com.mivotor.assist.sdk.window.listener;

import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.sdk.window.SharedWindow;

public interface OnSharedWindowOpenedListener extends AEDPrivateTopicListener {
    void onOpened(SharedWindow window);
}
