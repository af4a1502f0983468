package com.mivotor.fcsdk.android;

import static com.mivotor.fcsdk.android.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stub.server.CollabServer;

/** A UC session through UCFactory against the local collaboration server. */
@RunWith(RobolectricTestRunner.class)
public class UcSessionTest {
    private CollabServer server;
    private UC uc;
    private final Waits.Events events = new Waits.Events();

    @Before
    public void start() {
        server = new CollabServer(0);
        uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), server.createUcSession("alice"), events);
        uc.setNetworkReachable(true);
        uc.startSession();
        await("session start", 5000, () -> events.has("started"));
    }

    @After
    public void stop() {
        uc.stopSession();
        server.close();
    }

    private List<String> receivedTypes() {
        return server.uc().received("alice").stream().map(m -> (String) m.get("type")).collect(Collectors.toList());
    }

    @Test
    public void sessionStartsWithInitialiseThenCapabilities() {
        await("capabilities", 5000, () -> receivedTypes().contains("CAPABILITIES"));
        assertEquals(List.of("INITIALISE", "CAPABILITIES"), receivedTypes());
    }

    @Test
    public void serverErrorsReachTheListener() {
        server.uc().send("alice", msg("GENERIC_ERROR", "errorType", "E1", "reasonPhrase", "R1"));
        server.uc().send("alice", msg("SYSTEM_FAILURE"));
        await("system failure", 5000, () -> events.has("systemFailure"));
        assertTrue(events.has("error E1 R1"));
    }

    @Test
    public void genericErrorWithoutItsFieldsIsIgnored() {
        server.uc().send("alice", msg("GENERIC_ERROR", "errorType", "E2"));
        server.uc().send("alice", msg("SYSTEM_FAILURE"));
        await("system failure", 5000, () -> events.has("systemFailure"));
        assertFalse(events.events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void onePartMultipartIsDelivered() {
        server.uc().send("alice", msg("MULTIPART", "multipartID", 1, "finalMultipartID", 1,
                "content", "{\"type\":\"GENERIC_ERROR\",\"errorType\":\"E3\",\"reasonPhrase\":\"R3\"}"));
        await("generic error", 5000, () -> events.has("error E3 R3"));
    }

    @Test
    public void pingIsAnsweredWithPong() {
        uc.getPhone();
        server.uc().ping("alice");
        await("pong", 5000, () -> server.uc().pongs("alice") == 1);
    }

    @Test
    public void droppedSocketIsReestablished() {
        server.uc().disconnect("alice", false);
        await("reconnect", 10000, Duration.ofMillis(500), () -> events.has("reestablished"));
        assertEquals("retry 0 500", events.events.get(1));
    }

    @Test
    public void serverGoneGivesRetriesThenConnectionLost() {
        server.uc().disconnect("alice", true);
        await("connection lost", 15000, Duration.ofSeconds(1), () -> events.has("lost"));
        assertEquals(7, events.events.stream().filter(e -> e.startsWith("retry")).count());
    }

    @Test
    public void longMessagesAreSplitIntoMultipartsAndJoinedAgain() {
        String value = "{\"text\":\"" + "0123456789".repeat(150) + "\"}";
        com.mivotor.fcsdk.android.aed.Topic topic = uc.getAED().createTopic("t", new AedTopicTest.Recorder());
        await("subscribed", 5000, topic::isConnected);
        topic.submitData("k", value);
        await("publish", 5000, () -> receivedTypes().contains("PUBLISH"));
        JSONObject publish = server.uc().received("alice").get(receivedTypes().indexOf("PUBLISH"));
        assertEquals(value, publish.get("value"));

        String quotes = "\"".repeat(1500);
        topic.submitData("q", quotes);
        await("quoted publish", 5000, () -> receivedTypes().lastIndexOf("PUBLISH") > receivedTypes().indexOf("PUBLISH"));
        assertEquals(quotes, server.uc().received("alice").get(receivedTypes().lastIndexOf("PUBLISH")).get("value"));
    }

    @Test
    public void messagesSentBeforeTheSocketOpensFollowInitialise() {
        Waits.Events bobEvents = new Waits.Events();
        UC bob = UCFactory.createUc(RuntimeEnvironment.getApplication(), server.createUcSession("bob"), bobEvents);
        bob.setNetworkReachable(true);
        bob.startSession();
        bob.getAED().createTopic("early", new AedTopicTest.Recorder());
        await("create topic", 5000, () -> server.uc().received("bob").size() >= 2);
        assertEquals("INITIALISE", server.uc().received("bob").get(0).get("type"));
        assertEquals("CREATE_TOPIC", server.uc().received("bob").get(1).get("type"));
        bob.stopSession();
    }

    static JSONObject msg(String type, Object... keyValues) {
        JSONObject m = new JSONObject();
        m.put("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }
}
