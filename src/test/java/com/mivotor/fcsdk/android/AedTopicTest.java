package com.mivotor.fcsdk.android;

import static com.mivotor.fcsdk.android.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.mivotor.fcsdk.android.aed.Topic;
import com.mivotor.fcsdk.android.aed.TopicListener;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.CollabServer;

/** JSON topics over the UC socket, between two sessions of the local server. */
@RunWith(RobolectricTestRunner.class)
public class AedTopicTest {
    private CollabServer server;
    private UC alice;
    private UC bob;
    private final Recorder aliceTopic = new Recorder();
    private final Recorder bobTopic = new Recorder();

    @Before
    public void start() {
        server = new CollabServer(0);
        alice = session("alice");
        bob = session("bob");
    }

    @After
    public void stop() {
        alice.stopSession();
        bob.stopSession();
        server.close();
    }

    private UC session(String address) {
        Waits.Events events = new Waits.Events();
        UC uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), server.createUcSession(address), events);
        uc.setNetworkReachable(true);
        uc.startSession();
        await(address + " session", 5000, () -> events.has("started"));
        return uc;
    }

    @Test
    public void topicDataAndMessagesReachTheOtherSubscriber() {
        Topic a = alice.getAED().createTopic("room", aliceTopic);
        await("alice connected", 5000, () -> aliceTopic.has("connected {}"));
        a.submitData("k", "v");
        await("submitted", 5000, () -> aliceTopic.has("submitted k v 1"));

        Topic b = bob.getAED().createTopic("room", bobTopic);
        await("bob connected with the data", 5000, () -> bobTopic.has("connected {k=v}"));
        assertTrue(b.isConnected());

        a.submitData("k2", "v2");
        a.deleteData("k");
        a.sendAedMessage("hello");
        await("bob sees the changes", 5000, () -> bobTopic.has("message hello"));
        assertEquals(List.of("connected {k=v}", "updated k2 v2 2 false", "updated k null 3 true", "message hello"),
                bobTopic.events);
        assertTrue(aliceTopic.has("dataDeleted k 3") && aliceTopic.has("sent hello"));

        // one refused send leaves the topic subscribed
        server.uc().send("bob", new JSONObject(Map.of("type", "SEND_MESSAGE_ERROR", "topic", "room", "message", "Busy")));
        await("not sent", 5000, () -> bobTopic.has("notSent null Busy"));
        a.sendAedMessage("again");
        await("bob still receives", 5000, () -> bobTopic.has("message again"));

        b.disconnect();
        await("unsubscribed", 5000, () -> !b.isConnected());
        a.disconnect(true);
        await("deleted", 5000, () -> aliceTopic.has("deleted Topic deleted"));
    }

    @Test
    public void failedRequestsAndExpiryReachTheListener() throws Exception {
        Topic b = bob.getAED().createTopic("short", 1, bobTopic);
        await("bob connected", 5000, () -> bobTopic.has("connected {}"));
        b.disconnect();
        await("unsubscribed", 5000, () -> !b.isConnected());
        b.submitData("k", "v");
        await("not submitted", 5000, () -> bobTopic.has("notSubmitted k v Not subscribed to topic"));

        Topic a = alice.getAED().createTopic("short", aliceTopic);
        await("alice connected", 5000, () -> aliceTopic.has("connected {}"));
        await("expired", 5000, () -> aliceTopic.has("deletedRemotely"));
        assertEquals(false, a.isConnected());
    }

    /** Records each topic event as text. */
    static class Recorder implements TopicListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        boolean has(String e) {
            return events.contains(e);
        }

        public void onTopicConnected(Topic t, Map<String, Object> data) {
            events.add("connected " + data);
        }

        public void onTopicNotConnected(Topic t, String reason) {
            events.add("notConnected " + reason);
        }

        public void onTopicDeleted(Topic t, String reason) {
            events.add("deleted " + reason);
        }

        public void onTopicDeletedRemotely(Topic t) {
            events.add("deletedRemotely");
        }

        public void onTopicNotDeleted(Topic t, String reason) {
            events.add("notDeleted " + reason);
        }

        public void onTopicSubmitted(Topic t, String key, String value, int version) {
            events.add("submitted " + key + " " + value + " " + version);
        }

        public void onTopicNotSubmitted(Topic t, String key, String value, String reason) {
            events.add("notSubmitted " + key + " " + value + " " + reason);
        }

        public void onDataDeleted(Topic t, String key, int version) {
            events.add("dataDeleted " + key + " " + version);
        }

        public void onDataNotDeleted(Topic t, String key, String reason) {
            events.add("dataNotDeleted " + key + " " + reason);
        }

        public void onTopicUpdated(Topic t, String key, String value, int version, boolean deleted) {
            events.add("updated " + key + " " + value + " " + version + " " + deleted);
        }

        public void onTopicSent(Topic t, String message) {
            events.add("sent " + message);
        }

        public void onTopicNotSent(Topic t, String message, String reason) {
            events.add("notSent " + message + " " + reason);
        }

        public void onMessageReceived(Topic t, String message) {
            events.add("message " + message);
        }
    }
}
