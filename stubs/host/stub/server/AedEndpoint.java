/*
 * STAND-IN: the collaboration server's binary AED WebSocket, /assistserver/topic (see CollabServer).
 * Rooms by the "topic" query parameter; per connection a participant id; topics with owner, parent,
 * metadata, members and permissions. Frames: u16 type | u16 topic | u16 source | payload, LE.
 */
package stub.server;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.xnio.Pooled;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** The binary AED endpoint; participant metadata comes from the session named by sessionId. */
public class AedEndpoint {
    static final int TOPIC_LIST = 10000, PARTICIPANT_LIST = 15000, JOIN = 10100, LEAVE = 10200,
            OPEN = 10300, OPEN_PRIVATE = 10310, CLOSE = 10400, PERMISSION = 10500, MESSAGE = 20100,
            PING = 100, PONG = 200;

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final Function<String, String> metadataForToken;

    /** @param metadataForToken participant metadata (JSON text) for a session token, or null */
    AedEndpoint(Function<String, String> metadataForToken) {
        this.metadataForToken = metadataForToken;
    }

    HttpHandler handler() {
        return Handlers.websocket(this::onConnect);
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        String roomName = param(exchange, "topic");
        String metadata = metadataForToken.apply(param(exchange, "sessionId"));
        Room room = rooms.computeIfAbsent(roomName == null ? "" : roomName, n -> new Room());
        Conn conn = room.connect(channel, metadata == null ? "{\"role\":\"consumer\"}" : metadata);
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
                Pooled<ByteBuffer[]> data = message.getData();
                try {
                    ByteBuffer merged = WebSockets.mergeBuffers(data.getResource());
                    byte[] frame = new byte[merged.remaining()];
                    merged.get(frame);
                    room.onFrame(conn, frame);
                } finally {
                    data.free();
                }
            }
        });
        channel.addCloseTask(ch -> room.disconnect(conn));
        channel.resumeReceives();
    }

    private static String param(WebSocketHttpExchange exchange, String name) {
        List<String> values = exchange.getRequestParameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static byte[] frame(int type, int topic, int source, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) type).putShort((short) topic).putShort((short) source).put(payload);
        return b.array();
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static final class Conn {
        final int id;
        final WebSocketChannel channel;
        String metadata;

        Conn(int id, WebSocketChannel channel, String metadata) {
            this.id = id;
            this.channel = channel;
            this.metadata = metadata;
        }

        void send(byte[] frame) {
            if (channel.isOpen()) {
                WebSockets.sendBinary(ByteBuffer.wrap(frame), channel, null);
            }
        }
    }

    static final class Topic {
        final int id;
        final int parent;
        final int owner;
        final String metadata;
        final Set<Integer> members = new LinkedHashSet<>();
        final Map<Integer, Integer> permissions = new LinkedHashMap<>();

        Topic(int id, int parent, int owner, String metadata) {
            this.id = id;
            this.parent = parent;
            this.owner = owner;
            this.metadata = metadata;
        }
    }

    /** One AED room; all state changes and sends under its lock, so frames keep their order. */
    static final class Room {
        private final Map<Integer, Conn> conns = new LinkedHashMap<>();
        private final Map<Integer, Topic> topics = new LinkedHashMap<>();
        private int nextParticipant = 1;
        private int nextTopic = 1;

        Room() {
            topics.put(0, new Topic(0, -1, 0, "{}"));
        }

        synchronized Conn connect(WebSocketChannel channel, String metadata) {
            Conn conn = new Conn(nextParticipant++ & 0x7FFF, channel, metadata);
            conns.put(conn.id, conn);
            Topic root = topics.get(0);
            root.members.add(conn.id);
            StringBuilder list = new StringBuilder("[");
            for (Topic t : topics.values()) {
                if (t.parent == 0) {
                    list.append(list.length() > 1 ? "," : "").append("{\"id\":").append(t.id)
                            .append(",\"owner\":").append(t.owner).append(",\"metadata\":").append(t.metadata).append('}');
                }
            }
            conn.send(frame(TOPIC_LIST, 0, conn.id, utf8(list.append(']').toString())));
            conn.send(participantList(root, conn.id));
            sendToOthers(root, conn.id, frame(JOIN, 0, conn.id, joinPayload(conn)));
            return conn;
        }

        synchronized void disconnect(Conn conn) {
            if (conns.remove(conn.id) == null) {
                return;
            }
            for (Topic t : new ArrayList<>(topics.values())) {
                if (t.id != 0 && t.owner == conn.id) {
                    close(t);
                }
            }
            for (Topic t : new ArrayList<>(topics.values())) {
                if (t.members.remove(conn.id)) {
                    sendToOthers(t, conn.id, frame(LEAVE, t.id, conn.id, new byte[0]));
                }
            }
        }

        synchronized void onFrame(Conn from, byte[] f) {
            if (f.length < 6) {
                return;
            }
            int type = u16(f, 0);
            int topicId = u16(f, 2);
            byte[] payload = java.util.Arrays.copyOfRange(f, 6, f.length);
            Topic topic = topics.get(topicId);
            if (type == PING) {
                from.send(frame(PONG, 0, 0, new byte[0]));
                return;
            }
            if (topic == null) {
                return;
            }
            switch (type) {
                case JOIN:
                    if (topicId == 0) {
                        from.metadata = metadataOf(payload, from.metadata);
                        sendToOthers(topic, from.id, frame(JOIN, 0, from.id, joinPayload(from)));
                    } else if (topic.members.add(from.id)) {
                        sendToOthers(topic, from.id, frame(JOIN, topicId, from.id, joinPayload(from)));
                        from.send(participantList(topic, from.id));
                    }
                    break;
                case LEAVE:
                    if (topicId != 0 && topic.members.remove(from.id)) {
                        sendToOthers(topic, from.id, frame(LEAVE, topicId, from.id, new byte[0]));
                    }
                    break;
                case OPEN:
                    open(from, topic, new String(payload, StandardCharsets.UTF_8), OPEN, null);
                    break;
                case OPEN_PRIVATE: {
                    int count = u16(payload, 0);
                    Map<Integer, Integer> perms = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        perms.put(u16(payload, 2 + 4 * i), u16(payload, 4 + 4 * i));
                    }
                    int at = 2 + 4 * count;
                    open(from, topic, new String(payload, at, payload.length - at, StandardCharsets.UTF_8), OPEN_PRIVATE, perms);
                    break;
                }
                case CLOSE:
                    if (topicId != 0) {
                        close(topic);
                    }
                    break;
                case PERMISSION: {
                    int target = u16(payload, 0);
                    topic.permissions.put(target, u16(payload, 2));
                    Set<Integer> to = new LinkedHashSet<>(topic.members);
                    to.add(target);
                    to.add(topic.owner);
                    to.remove(from.id);
                    for (int id : to) {
                        Conn c = conns.get(id);
                        if (c != null) {
                            c.send(frame(PERMISSION, topicId, from.id, payload));
                        }
                    }
                    break;
                }
                case MESSAGE:
                    sendToOthers(topic, from.id, frame(MESSAGE, topicId, from.id, payload));
                    break;
                default:
                    break;
            }
        }

        private void open(Conn from, Topic parent, String metadata, int type, Map<Integer, Integer> perms) {
            Topic t = new Topic(nextTopic++ & 0x7FFF, parent.id, from.id, metadata);
            if (perms != null) {
                t.permissions.putAll(perms);
            }
            t.members.add(from.id);
            topics.put(t.id, t);
            byte[] answer = frame(type, parent.id, from.id, utf8("{\"id\":" + t.id + ",\"metadata\":" + metadata + "}"));
            Set<Integer> to = new LinkedHashSet<>(parent.members);
            to.add(from.id);
            for (int id : to) {
                Conn c = conns.get(id);
                if (c != null) {
                    c.send(answer);
                }
            }
            from.send(participantList(t, from.id));
        }

        private void close(Topic t) {
            for (Topic sub : new ArrayList<>(topics.values())) {
                if (sub.parent == t.id) {
                    close(sub);
                }
            }
            if (topics.remove(t.id) == null) {
                return;
            }
            Set<Integer> to = new LinkedHashSet<>(t.members);
            Topic parent = topics.get(t.parent);
            if (parent != null) {
                to.addAll(parent.members);
            }
            for (int id : to) {
                Conn c = conns.get(id);
                if (c != null) {
                    c.send(frame(CLOSE, t.id, t.owner, new byte[0]));
                }
            }
        }

        private byte[] participantList(Topic t, int source) {
            StringBuilder list = new StringBuilder("[");
            for (int id : t.members) {
                Conn c = conns.get(id);
                if (c != null) {
                    list.append(list.length() > 1 ? "," : "").append("{\"id\":").append(id)
                            .append(",\"metadata\":\"").append(JSONValue.escape(c.metadata)).append("\"}");
                }
            }
            return frame(PARTICIPANT_LIST, t.id, source, utf8(list.append(']').toString()));
        }

        private void sendToOthers(Topic t, int except, byte[] frame) {
            for (int id : new ArrayList<>(t.members)) {
                Conn c = conns.get(id);
                if (id != except && c != null) {
                    c.send(frame);
                }
            }
        }

        private static byte[] joinPayload(Conn c) {
            JSONObject o = new JSONObject();
            o.put("metadata", c.metadata);
            return utf8(o.toJSONString());
        }

        /** A root join's payload is the joiner's metadata object; anything else keeps the old one. */
        private static String metadataOf(byte[] payload, String old) {
            Object parsed = JSONValue.parse(new String(payload, StandardCharsets.UTF_8));
            return parsed instanceof JSONObject && !((JSONObject) parsed).isEmpty() ? ((JSONObject) parsed).toJSONString() : old;
        }
    }
}
