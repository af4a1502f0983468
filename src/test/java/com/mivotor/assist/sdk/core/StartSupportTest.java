package com.mivotor.assist.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivotor.assist.sdk.AssistSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.agent.AgentClient;

/** Start support, logging in when there is no session token, then the AED topics. */
@RunWith(RobolectricTestRunner.class)
public class StartSupportTest {

    @Test
    public void startSupportLogsInAndOpensTopics() throws Exception {
        try (AssistSession session = new AssistSession()) {
            session.start(session.builder().setCorrelationId("cid-start"));
            AgentClient agent = session.agent("cid-start");

            AgentClient.Topic screen = agent.awaitTopic(0, "shared-window", 10000);
            assertEquals(Boolean.TRUE, screen.metadata.get("interactive"));
            assertNotNull(agent.awaitTopic(0, "snapshot", 5000));
        }
    }

    @Test
    public void defaultConfigStartLogsInOnPort8080() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<URI> requested = new CopyOnWriteArrayList<>();
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requested.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try (AssistSession session = new AssistSession()) {
            Assist.startSupport(session.app, session.listener);
            AssistSession.await(() -> !requested.isEmpty(), 5000, "login request");
            assertEquals(8080, requested.get(0).getPort());
            assertEquals("/assistserver/consumer", requested.get(0).getPath());
        } finally {
            ProxySelector.setDefault(old);
        }
    }
}
