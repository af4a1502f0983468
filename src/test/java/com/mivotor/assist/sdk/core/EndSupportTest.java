package com.mivotor.assist.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivotor.assist.sdk.AssistSession;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.ConnectionProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.agent.AgentClient;
import stub.server.AssistEndpoints;

/** Support ends locally (the agent is told) or on a lost server (errors reported). */
@RunWith(RobolectricTestRunner.class)
public class EndSupportTest {

    @Test
    public void endSupportTellsAgentAndListener() throws Exception {
        try (AssistSession session = new AssistSession()) {
            session.cobrowse(session.builder());
            AgentClient agent = session.agent;
            agent.send(0, 2001); // a frame that is not JSON, on the root topic
            Thread.sleep(500);
            AssistSession.idle();
            List<String> second = new CopyOnWriteArrayList<>();
            Assist.startSupport(session.builder().setSessionToken("second").build(), session.app, new AssistListener() {
                @Override
                public void onSupportEnded(boolean wasInitiatedLocally) {
                    second.add("ended");
                }

                @Override
                public void onSupportError(AssistError error, String message) {
                    second.add("error:" + error);
                }
            });

            Assist.endSupport();
            AgentClient.Received end = agent.awaitMessage(0, '{' | '"' << 8, 5000);
            assertEquals("{\"type\" : \"consumerEndedSupport\"}", end.text(0));
            assertTrue(session.events.contains("ended:true"));
            assertEquals("a start during the session is refused to its own caller",
                    Collections.singletonList("error:" + AssistError.ERROR_STARTING_SUPPORT), second);
            AgentClient.Topic screen = agent.findTopic(0, "shared-window");
            agent.await(() -> screen == null || screen.closed, 5000, "screen-share topic closed");
            assertTrue("closing the connection schedules no reconnect", ShadowLog.getLogsForTag("ConnectionStatusLog")
                    .stream().noneMatch(log -> log.msg.startsWith("will retry")));
        }
    }

    @Test
    public void agentHangUpEndsSupport() throws Exception {
        try (AssistSession session = new AssistSession()) {
            session.server.uc().calls.addAgent("agent3");
            AssistEndpoints.Session s = AssistEndpoints.of(session.server).createSession(null);
            session.start(session.builder().setSessionToken(s.token).setCorrelationId(s.cid).setAgentName("agent3"));
            AssistSession.await(() -> session.server.uc().calls.agentInCall("agent3", true), 10000, "call established");

            session.server.uc().calls.agentSends("agent3", "END");
            AssistSession.await(() -> session.events.contains("ended:true"), 5000, "support ended");
        }
    }

    @Test
    public void lostServerReportsCallFailedAndEnds() throws Exception {
        try (AssistSession session = new AssistSession()) {
            List<AssistErrorListener.AssistError> errors = new CopyOnWriteArrayList<>();
            session.cobrowse(session.builder()
                    .setErrorListener(event -> errors.add(event.getError()))
                    .setConnectionProfile(new ConnectionProfile.Builder()
                            .setInitialConnectionTimeout(2d).setRetryIntervals(0.1d).setReconnectTimeouts(1d).build()));

            session.server.close();
            AssistSession.await(() -> session.events.contains("ended:true"), 10000, "support ended");
            assertEquals(AssistErrorListener.AssistError.CALL_FAILED, errors.get(0));
            assertTrue(session.events.contains("error:" + AssistError.ERROR_DURING_SUPPORT));
        }
    }
}
