/*
 * STAND-IN: a scripted support agent for tests. It joins an Assist session's AED room on the local
 * collaboration server (stub.server) as {"role":"agent"} over the binary AED protocol, asks for
 * co-browse, follows the permissions the consumer gives, and sends and records topic messages.
 */
package stub.agent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.server.AssistEndpoints;
import stub.server.CollabServer;

public class AgentClient implements AutoCloseable {
    public static final int TOPIC_LIST = 10000, PARTICIPANT_LIST = 15000, JOIN = 10100, LEAVE = 10200,
            OPEN = 10300, OPEN_PRIVATE = 10310, CLOSE = 10400, PERMISSION = 10500, MESSAGE = 20100;
    public static final int REQUESTED = 1, ALLOWED = 2, DENIED = 3;

    /** A topic the agent knows of. */
    public static final class Topic {
        public final int id;
        public final int parent;
        public final int owner;
        public final JSONObject metadata;
        public volatile boolean joined;
        public volatile boolean closed;
        public volatile int myPermission;
        /** Participant ids in the topic, as the server's lists, joins and leaves tell. */
        public final java.util.Set<Integer> members = java.util.concurrent.ConcurrentHashMap.newKeySet();

        Topic(int id, int parent, int owner, JSONObject metadata) {
            this.id = id;
            this.parent = parent;
            this.owner = owner;
            this.metadata = metadata;
        }
    }

    /** A 20100 message: topic, sender, and the SDK message (type = LE u16 of bytes 0-1). */
    public static final class Received {
        public final int topic;
        public final int source;
        public final byte[] data;

        Received(int topic, int source, byte[] data) {
            this.topic = topic;
            this.source = source;
            this.data = data;
        }

        public int type() {
            return data.length < 2 ? -1 : (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        }

        public int u16(int at) {
            return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
        }

        public String text(int from) {
            return new String(data, from, data.length - from, StandardCharsets.UTF_8);
        }
    }

    private final String metadata;
    private final Map<Integer, Topic> topics = new LinkedHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private final Map<Integer, JSONObject> participants = new LinkedHashMap<>();
    private final Socket socket;
    private Runnable pump = () -> { };
    private volatile int id = -1;

    private AgentClient(URI uri, String metadata) {
        this.metadata = metadata;
        this.socket = new Socket(uri);
    }

    /** Connects an agent named {@code name} with the "default" viewable/interactive permissions. */
    public static AgentClient connect(CollabServer server, String cid, String name) throws InterruptedException {
        String metadata = "{\"role\":\"agent\",\"name\":\"" + name
                + "\",\"permissions\":{\"viewable\":[\"default\"],\"interactive\":[\"default\"]}}";
        String token = AssistEndpoints.of(server).createAgentToken(metadata);
        URI uri = URI.create("ws://" + CollabServer.HOST + ":" + server.getPort()
                + "/assistserver/topic?appkey=" + cid + "&topic=" + cid + "&sessionId=" + token);
        AgentClient agent = new AgentClient(uri, metadata);
        if (!agent.socket.connectBlocking(5, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new IllegalStateException("agent cannot connect to " + uri);
        }
        agent.await(() -> agent.id >= 0, 5000, "topic list");
        return agent;
    }

    /** Runs while waiting, e.g. idling the app's main looper so the SDK under test moves on. */
    public void setPump(Runnable pump) {
        this.pump = pump;
    }

    public int id() {
        return id;
    }

    /** Waits for a known topic with the given parent and metadata "type" (and key=value pairs). */
    public Topic awaitTopic(int parent, String type, long timeoutMs, String... keyValues) {
        Topic[] found = new Topic[1];
        await(() -> (found[0] = findTopic(parent, type, keyValues)) != null, timeoutMs, "topic " + type);
        return found[0];
    }

    public synchronized Topic findTopic(int parent, String type, String... keyValues) {
        for (Topic t : topics.values()) {
            if (!t.closed && t.parent == parent && type.equals(t.metadata.get("type")) && matches(t.metadata, keyValues)) {
                return t;
            }
        }
        return null;
    }

    public synchronized Topic topic(int topicId) {
        return topics.get(topicId);
    }

    /** Asks for co-browse: REQUESTED for itself on the consumer's screen-share topic. */
    public Topic requestCobrowse(long timeoutMs) {
        Topic screen = awaitTopic(0, "shared-window", timeoutMs);
        sendFrame(PERMISSION, screen.id, u16s(id, REQUESTED));
        return screen;
    }

    public void join(int topicId) {
        sendFrame(JOIN, topicId, metadata.getBytes(StandardCharsets.UTF_8));
        Topic t = topic(topicId);
        if (t != null) {
            t.joined = true;
        }
    }

    public void leave(int topicId) {
        Topic t = topic(topicId);
        if (t != null) {
            t.joined = false;
        }
        sendFrame(LEAVE, topicId, new byte[0]);
    }

    public void closeTopic(int topicId) {
        sendFrame(CLOSE, topicId, new byte[0]);
    }

    /** Opens a subtopic (e.g. {"type":"annotation"}) and waits for the server's answer. */
    public Topic openSubtopic(int parent, String metadataJson, long timeoutMs) {
        JSONObject wanted = (JSONObject) JSONValue.parse(metadataJson);
        sendFrame(OPEN, parent, metadataJson.getBytes(StandardCharsets.UTF_8));
        Topic[] found = new Topic[1];
        await(() -> {
            synchronized (this) {
                for (Topic t : topics.values()) {
                    if (t.parent == parent && t.owner == id && t.metadata.equals(wanted) && !t.closed) {
                        found[0] = t;
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs, "open " + metadataJson);
        found[0].joined = true;
        return found[0];
    }

    /** Waits until someone besides the agent is in the topic (e.g. the consumer joined it). */
    public void awaitOthersIn(Topic topic, long timeoutMs) {
        await(() -> topic.members.stream().anyMatch(m -> m != id), timeoutMs, "a participant in topic " + topic.id);
    }

    /** Sends an SDK message (20100): the LE u16 type, then the parts as they are. */
    public void send(int topicId, int type, byte[]... parts) {
        int length = 2;
        for (byte[] p : parts) {
            length += p.length;
        }
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type);
        for (byte[] p : parts) {
            b.put(p);
        }
        sendFrame(MESSAGE, topicId, b.array());
    }

    /** LE 16-bit values, e.g. coordinates or ids. */
    public static byte[] u16s(int... values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putShort((short) v);
        }
        return b.array();
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Waits for a message of the given type on a topic (-1: any topic) arriving after {@code after} messages. */
    public Received awaitMessage(int topicId, int type, long timeoutMs) {
        Received[] found = new Received[1];
        await(() -> (found[0] = lastMessage(topicId, type)) != null, timeoutMs, "message " + type);
        return found[0];
    }

    public synchronized Received lastMessage(int topicId, int type) {
        for (int i = received.size() - 1; i >= 0; i--) {
            Received r = received.get(i);
            if ((topicId < 0 || r.topic == topicId) && r.type() == type) {
                return r;
            }
        }
        return null;
    }

    public synchronized List<Received> messages(int topicId, int type) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if ((topicId < 0 || r.topic == topicId) && r.type() == type) {
                out.add(r);
            }
        }
        return out;
    }

    public synchronized void clearMessages() {
        received.clear();
    }

    /** Polls the condition, running the pump in between, until it holds or the time is up. */
    public void await(BooleanSupplier condition, long timeoutMs, String what) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("agent: timed out waiting for " + what);
            }
            pump.run();
            synchronized (this) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("interrupted waiting for " + what);
                }
            }
        }
    }

    public boolean isOpen() {
        return socket.isOpen();
    }

    @Override
    public void close() {
        try {
            socket.closeBlocking();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void sendFrame(int type, int topicId, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) type).putShort((short) topicId).putShort((short) id).put(payload);
        socket.send(b.array());
    }

    private static boolean matches(JSONObject metadata, String... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = metadata.get(keyValues[i]);
            if (v == null || !String.valueOf(v).equals(keyValues[i + 1])) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject parseObject(Object value) {
        Object parsed = value instanceof String ? JSONValue.parse((String) value) : value;
        return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
    }

    private static int intOf(Object o) {
        return ((Number) o).intValue();
    }

    private synchronized void onFrame(byte[] f) {
        if (f.length < 6) {
            return;
        }
        int type = (f[0] & 0xFF) | (f[1] & 0xFF) << 8;
        int topicId = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
        int source = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
        byte[] payload = Arrays.copyOfRange(f, 6, f.length);
        String text = new String(payload, StandardCharsets.UTF_8);
        switch (type) {
            case TOPIC_LIST:
                id = source;
                topics.put(0, new Topic(0, -1, 0, new JSONObject()));
                for (Object o : (JSONArray) JSONValue.parse(text)) {
                    JSONObject t = (JSONObject) o;
                    topics.put(intOf(t.get("id")), new Topic(intOf(t.get("id")), topicId, intOf(t.get("owner")), parseObject(t.get("metadata"))));
                }
                break;
            case PARTICIPANT_LIST: {
                Topic t = topics.get(topicId);
                if (t != null) {
                    t.members.clear();
                }
                for (Object o : (JSONArray) JSONValue.parse(text)) {
                    JSONObject p = (JSONObject) o;
                    participants.put(intOf(p.get("id")), parseObject(p.get("metadata")));
                    if (t != null) {
                        t.members.add(intOf(p.get("id")));
                    }
                }
                break;
            }
            case JOIN:
                if (topicId == 0) {
                    participants.put(source, parseObject(((JSONObject) JSONValue.parse(text)).get("metadata")));
                }
                if (topics.containsKey(topicId)) {
                    topics.get(topicId).members.add(source);
                }
                break;
            case LEAVE:
                if (topics.containsKey(topicId)) {
                    topics.get(topicId).members.remove(source);
                }
                break;
            case OPEN:
            case OPEN_PRIVATE: {
                JSONObject answer = (JSONObject) JSONValue.parse(text);
                int newId = intOf(answer.get("id"));
                topics.put(newId, new Topic(newId, topicId, source, parseObject(answer.get("metadata"))));
                // like an agent console, it joins the windows the consumer opens in a topic it is in
                Topic parent = topics.get(topicId);
                if (type == OPEN && source != id && parent != null && parent.joined) {
                    join(newId);
                }
                break;
            }
            case CLOSE: {
                Topic t = topics.get(topicId);
                if (t != null) {
                    t.closed = true;
                    t.joined = false;
                }
                break;
            }
            case PERMISSION: {
                int target = (payload[0] & 0xFF) | (payload[1] & 0xFF) << 8;
                int code = (payload[2] & 0xFF) | (payload[3] & 0xFF) << 8;
                Topic t = topics.get(topicId);
                if (t != null && target == id) {
                    t.myPermission = code;
                    // a scripted agent joins every topic the consumer allows it into
                    if (code == ALLOWED && !t.joined) {
                        join(topicId);
                    }
                }
                break;
            }
            case MESSAGE:
                received.add(new Received(topicId, source, payload));
                break;
            default:
                break;
        }
        notifyAll();
    }

    private final class Socket extends WebSocketClient {
        Socket(URI uri) {
            super(uri);
            setConnectionLostTimeout(0);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] f = new byte[bytes.remaining()];
            bytes.get(f);
            onFrame(f);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
