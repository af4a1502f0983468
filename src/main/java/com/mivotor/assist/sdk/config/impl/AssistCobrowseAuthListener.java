/*
 * Called with an accept or reject handle when cobrowse is requested.
 */
package com.mivotor.assist.sdk.config.impl;

public interface AssistCobrowseAuthListener {

    void onCobrowseRequested(AssistCobrowseAuthEvent assistCobrowseAuthEvent);
    
}
