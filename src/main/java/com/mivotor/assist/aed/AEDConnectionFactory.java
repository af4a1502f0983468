/*
 * Builds a root topic around the given transport factory and starts its connection right away. The
 * method returns nothing, so the caller learns the outcome only through the listener passed to
 * connect.
 */
package com.mivotor.assist.aed;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.transport.AEDTransportFactory;

public final class AEDConnectionFactory {

    private AEDConnectionFactory() {}

    public static void connectRootTopic(final String orgName, final boolean secure, final String hostName,
                                        final int port, final OnAEDTopicOpenedListener listener,
                                        final AEDTransportFactory transportFactory,
                                        final String sessionToken,
                                        final double pollingTimeout) {


        final AEDRootTopic rootTopic = new AEDRootTopic(transportFactory);

        // No reference to the root topic is kept or returned here, so the caller gets it only if
        // connect hands it to the listener.
        rootTopic.connect(secure, hostName, port, orgName, listener, sessionToken, pollingTimeout);
    }

}
