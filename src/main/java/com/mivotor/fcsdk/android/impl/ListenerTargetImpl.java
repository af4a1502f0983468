/*
 * Keeps a set of listeners for subclasses to notify; add and remove ignore null, and the set holds
 * each listener only once.
 */
package com.mivotor.fcsdk.android.impl;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.Collection;
import java.util.HashSet;

/**
 * Abstract class that provides an implementation for maintaining references to listeners.
 */
public abstract class ListenerTargetImpl<ListenerType> implements
		ListenerTarget<ListenerType> {

	private final Collection<ListenerType> listeners = new HashSet<ListenerType>();
	
	@Override
    public void addListener(ListenerType listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
    public void removeListener(ListenerType listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns the backing set itself, not a copy, so later additions and removals show through it.
	 */
	public Iterable<ListenerType> listeners() {
		return listeners;
	}
}
