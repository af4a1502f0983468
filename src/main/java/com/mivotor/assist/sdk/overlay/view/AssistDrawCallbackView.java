/*
 * Contract for views that take a change listener and report updates.
 */
package com.mivotor.assist.sdk.overlay.view;

public interface AssistDrawCallbackView {

	public void setOnViewChangedListener(AssistOnViewChangedListener onViewChangedListener);

	public void update();

}
