package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * Reports agent mouse-down messages as MOUSE_DOWN events. Parsing and dispatch live in
 * MouseCommand.
 */
public final class MouseDownCommand extends MouseCommand {

	private static final String TAG = MouseDownCommand.class.getSimpleName();

	public MouseDownCommand(OnMouseEventListener clickConsumer) {
		super(clickConsumer);
	}

	@Override
	MouseEventType getEventType() {
		return MouseEventType.MOUSE_DOWN;
	}
}
