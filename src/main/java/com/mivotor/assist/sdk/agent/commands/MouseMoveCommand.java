package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * Reports agent mouse-move messages as MOUSE_MOVE events. Parsing and dispatch live in
 * MouseCommand.
 */
public final class MouseMoveCommand extends MouseCommand {

	private static final String TAG = MouseMoveCommand.class.getSimpleName();

	public MouseMoveCommand(OnMouseEventListener clickConsumer) {
		super(clickConsumer);
	}

	@Override
	MouseEventType getEventType() {
		return MouseEventType.MOUSE_MOVE;
	}
}
