package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * Reports agent mouse-up messages as MOUSE_UP events. Parsing and dispatch live in MouseCommand.
 */
public final class MouseUpCommand extends MouseCommand {
	
	private static final String TAG = MouseUpCommand.class.getSimpleName();
	
	public MouseUpCommand(OnMouseEventListener clickConsumer) {
		super(clickConsumer);
	}
	
	@Override
	MouseEventType getEventType() {
		return MouseEventType.MOUSE_UP;
	}

}
