/*
 * Declares an overlay that shows string data, takes mouse events and reports view changes to a
 * listener.
 */
package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public interface AssistInteractiveOverlay extends AssistOverlay {
    void displayData(String data);
    void onMouseEvent(MouseEvent event);
    void setOnViewChangedListener(AssistOnViewChangedListener listener);
}
