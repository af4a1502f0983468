package com.mivotor.assist.sdk.core;

import android.app.Activity;

/**
 * A listener interface for handling internal events.
 */
public interface AssistInternalListener {
    /**
     * This method is invoked when the Application is left.
     */
    void onApplicationLeft();

    /**
     * This method is invoked when the Application is returned.
     */
    void onApplicationReturned();

    /**
     * This method is invoked when the Activity being displayed by the application changes.
     *
     * @param current the newly displayed Activity.
     */
    void onActivityChanged(Activity current);
}
