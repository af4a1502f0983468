/*
 * Base for the AED message handlers. It holds the root topic that every handler uses to look up
 * topics and participants, and turns raw payload bytes into json-simple objects or arrays using
 * the platform default charset.
 */
package com.mivotor.assist.aed.handler;

import com.mivotor.assist.aed.impl.AEDRootTopic;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class AEDMessageHandler implements MessageHandler {

    private AEDRootTopic rootTopic;

    protected AEDMessageHandler(AEDRootTopic aed) {
        this.rootTopic = aed;
    }

    protected AEDRootTopic getRootTopic() {
        return rootTopic;
    }

    /**
     * The cast expects the payload to be a JSON object; an array or other value throws
     * ClassCastException.
     */
    protected JSONObject parseAsJson(final byte[] bytes) {
        return (JSONObject) JSONValue.parse(new String(bytes));
    }

    protected JSONArray parseAsJsonArray(final byte[] bytes) {
        return (JSONArray) JSONValue.parse(new String(bytes));
    }
    
}
