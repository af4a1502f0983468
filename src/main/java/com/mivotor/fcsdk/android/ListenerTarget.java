package com.mivotor.fcsdk.android;

/**
 * An object that reports its events to the listeners added to it.
 */
public interface ListenerTarget<L> {

	void addListener(L listener);

	void removeListener(L listener);
}
