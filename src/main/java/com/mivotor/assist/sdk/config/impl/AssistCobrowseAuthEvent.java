/*
 * Lets the receiver accept or reject a pending cobrowse request.
 */
package com.mivotor.assist.sdk.config.impl;

public interface AssistCobrowseAuthEvent {
    
    public void acceptCobrowse();
    
    public void rejectCobrowse();
}
