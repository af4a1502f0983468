/*
 * Shared item for app-supplied documents: id -1 and empty accept, reject, success and error, so
 * nothing reaches the agent and the accepted flag never changes.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;

public class LocalSharedItem extends SharedItem {

    public LocalSharedItem(final String contentType) {
        super(-1, contentType);
    }

    @Override
    public void error(final AEDTopic topic) {
        //ignore
    }

    @Override
    public void success(final AEDTopic topic) {
        //ignore
    }

    @Override
    public void reject(final AEDTopic topic) {
        //ignore
    }

    @Override
    public void accept(final AEDTopic topic) {
        //ignore
    }
}
