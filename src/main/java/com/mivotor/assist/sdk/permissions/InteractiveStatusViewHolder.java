/*
 * Immutable pairing of a view with a flag saying whether it is interactive.
 */
package com.mivotor.assist.sdk.permissions;

import android.view.View;

public class InteractiveStatusViewHolder {

	private final boolean interactive;

	private final View view;

	public InteractiveStatusViewHolder(View view, boolean interactive) {
		this.view = view;
		this.interactive = interactive;
	}

	public View getView() {
		return view;
	}

	public boolean getInteractive() {
		return interactive;
	}
}
