/*
 * Builds the document handlers around one ActiveDocumentManager so that each accepted document,
 * data or URL, closes the one before it. The data and URL handlers register their expressions with
 * the interpreter at construction. The third UrlHandler is not registered and serves only
 * displayWebPage, whose null id makes its SharedItem skip every agent message while still going
 * through the accept prompt.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

public class PushDocumentHandler {

    private static final String TAG = PushDocumentHandler.class.getSimpleName();

    private final DataUriHandler dataUriHandler;
    private final UrlHandler webLinkHandler;
    private final UrlHandler urlHandler;

    public interface TopicData {
        AEDTopic getTopic();
    }

    public PushDocumentHandler(MessageInterpreter messageInterpreter, AssistCore core,
                               AssistConfig assistConfig, TopicData topicData) {
        ActiveDocumentManager documentCache = new ActiveDocumentManager();
        this.dataUriHandler = new DataUriHandler(core, assistConfig, topicData, documentCache);
        dataUriHandler.listenForMessages(messageInterpreter);
        this.urlHandler = new UrlHandler(core, assistConfig, topicData, documentCache);
        urlHandler.listenForMessages(messageInterpreter);
        this.webLinkHandler = new UrlHandler(core, assistConfig, topicData, documentCache);
    }

    public DataUriHandler getDataUriHandler() {
        return dataUriHandler;
    }

    public UrlHandler getUrlHandler() {
        return urlHandler;
    }

    public void displayWebPage(String url) {
        this.webLinkHandler.handlePushedDocument(url, null);
    }
}
