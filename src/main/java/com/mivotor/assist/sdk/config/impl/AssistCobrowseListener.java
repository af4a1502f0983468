/*
 * Told when cobrowse switches between the active and inactive states.
 */
package com.mivotor.assist.sdk.config.impl;

public interface AssistCobrowseListener {

    void onCobrowseActive();
    void onCobrowseInactive();
}
