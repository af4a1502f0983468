/*
 * STAND-IN: the collaboration server's UC part (see CollabServer): UC sessions with their tokens,
 * the UC WebSocket (/uc?s=<key>) with MULTIPART reassembly, INITIALISE/CAPABILITIES and PING, and
 * POST /gateway/sessions/session. Calls are routed by UcCalls, JSON-AED topics kept by UcTopics.
 * Registered by one line in CollabServer's constructor.
 */
package stub.server;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** UC sessions and their WebSocket. All state changes run under this object's lock. */
public class UcEndpoint {
    /** The two tables of ServerMessageManager.decodeSessionId; tokens use the inverse mapping. */
    static final String SRC = "!:?#[]@%$&'()*+,;=._~- 0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
    static final String DST = "/:?#[]@%$&'()*+,;=._~- ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    static final long PING_PERIOD_S = 20;

    /** One UC session: who it is, and its current socket. */
    public static class Session {
        public final String key;
        public final String address;
        public final String token;
        /** The binary AED room and participant metadata the gateway asked for (may be null). */
        public final String room;
        public final String metadata;
        WebSocketChannel channel;
        final List<String> pending = new ArrayList<>();
        final List<JSONObject> received = new ArrayList<>();
        int swiftVersion;
        boolean initialised;
        JSONObject capabilities;
        int pongs;
        ScheduledFuture<?> grace;

        Session(String key, String address, String token, String room, String metadata) {
            this.key = key;
            this.address = address;
            this.token = token;
            this.room = room;
            this.metadata = metadata;
        }

        boolean trickle() {
            return swiftVersion >= 2;
        }
    }

    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "uc-endpoint");
        t.setDaemon(true);
        return t;
    });
    private final CollabServer server;
    private final Map<String, Session> byKey = new ConcurrentHashMap<>();
    private final Map<String, Session> byAddress = new ConcurrentHashMap<>();
    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    private final HttpHandler upgrade = Handlers.websocket(this::onConnect);
    private String swiftVersion = "1";
    public final UcCalls calls = new UcCalls(this);
    public final UcTopics topics = new UcTopics(this);

    private UcEndpoint(CollabServer server) {
        this.server = server;
    }

    static UcEndpoint register(CollabServer server) {
        UcEndpoint uc = new UcEndpoint(server);
        server.route("GET", "/uc", exchange -> {
            String key = exchange.getQueryParameters().containsKey("s")
                    ? exchange.getQueryParameters().get("s").getFirst() : null;
            if (key == null || !uc.byKey.containsKey(key)) {
                exchange.setStatusCode(404).endExchange();
            } else {
                uc.upgrade.handleRequest(exchange);
            }
        });
        server.route("POST", "/gateway/sessions/session", exchange ->
                exchange.getRequestReceiver().receiveFullString((ex, body) -> {
                    Object parsed = JSONValue.parse(body);
                    JSONObject request = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
                    JSONObject voice = request.get("voice") instanceof JSONObject ? (JSONObject) request.get("voice") : null;
                    JSONObject attributes = request.get("additionalAttributes") instanceof JSONObject
                            ? (JSONObject) request.get("additionalAttributes") : new JSONObject();
                    String address = voice != null && voice.get("username") != null
                            ? voice.get("username").toString() : "user-" + UUID.randomUUID();
                    Object room = attributes.get("AED2.allowedTopic");
                    Object metadata = attributes.get("AED2.metadata");
                    String token = uc.createSession(address, room == null ? null : room.toString(),
                            metadata == null ? null : JSONValue.toJSONString(metadata));
                    JSONObject reply = new JSONObject();
                    reply.put("sessionid", token);
                    CollabServer.sendJson(ex, 200, reply.toJSONString());
                }, StandardCharsets.UTF_8));
        uc.timer.scheduleAtFixedRate(uc::pingAll, PING_PERIOD_S, PING_PERIOD_S, TimeUnit.SECONDS);
        return uc;
    }

    /** A new UC session for this address; returns its token (the encoded WebSocket address). */
    public String createSession(String address) {
        return createSession(address, null, null);
    }

    public synchronized String createSession(String address, String room, String metadata) {
        String key = UUID.randomUUID().toString().replace("-", "");
        String token = encodeToken("ws://" + CollabServer.HOST + ":" + server.getPort() + "/uc?s=" + key);
        Session session = new Session(key, address, token, room, metadata);
        byKey.put(key, session);
        byAddress.put(address, session);
        byToken.put(token, session);
        return token;
    }

    /** The session a token names, or null. */
    public Session sessionForToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    /** The inverse of ServerMessageManager.decodeSessionId's mapping, then URL-encoded. */
    static String encodeToken(String url) {
        StringBuilder mapped = new StringBuilder();
        for (char c : url.toCharArray()) {
            mapped.append(SRC.charAt(DST.indexOf(c)));
        }
        try {
            return URLEncoder.encode(mapped.toString(), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The swift-version INITIALISATION_SUCCESS reports from now on ("2" or more = trickle ICE). */
    public synchronized void setSwiftVersion(String version) {
        swiftVersion = version;
    }

    /** Sends a message to the session at this address (queued while its socket is closed). */
    public synchronized void send(String address, JSONObject message) {
        Session s = byAddress.get(address);
        if (s != null) {
            send(s, message);
        }
    }

    public void ping(String address) {
        send(address, msg("PING"));
    }

    /** Messages received from the session at this address, MULTIPART already joined. */
    public synchronized List<JSONObject> received(String address) {
        Session s = byAddress.get(address);
        return s == null ? new ArrayList<>() : new ArrayList<>(s.received);
    }

    public synchronized int pongs(String address) {
        Session s = byAddress.get(address);
        return s == null ? 0 : s.pongs;
    }

    public synchronized boolean isConnected(String address) {
        Session s = byAddress.get(address);
        return s != null && s.channel != null && s.channel.isOpen();
    }

    /** Closes the session's socket; with forget, the session is dropped, so reconnects are refused. */
    public synchronized void disconnect(String address, boolean forget) {
        Session s = byAddress.get(address);
        if (s == null) {
            return;
        }
        if (forget) {
            byKey.remove(s.key);
            byToken.remove(s.token);
            byAddress.remove(address, s);
        }
        if (s.channel != null) {
            WebSocketChannel ch = s.channel;
            s.channel = null;
            WebSockets.sendClose(1001, "going away", ch, null);
        }
    }

    synchronized Session session(String address) {
        return byAddress.get(address);
    }

    static JSONObject msg(String type, Object... keyValues) {
        JSONObject m = new JSONObject();
        m.put("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    synchronized void send(Session s, JSONObject message) {
        String text = message.toJSONString();
        if (s.channel != null && s.channel.isOpen()) {
            WebSockets.sendText(text, s.channel, null);
        } else {
            s.pending.add(text);
        }
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        List<String> keys = exchange.getRequestParameters().get("s");
        Session session = keys == null || keys.isEmpty() ? null : byKey.get(keys.get(0));
        if (session == null) {
            WebSockets.sendClose(1008, "unknown session", channel, null);
            return;
        }
        Deque<StringBuilder> parts = new ArrayDeque<>();
        Deque<Integer> lastIds = new ArrayDeque<>();
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                onFrame(session, parts, lastIds, message.getData());
            }
        });
        channel.addCloseTask(ch -> onClose(session, ch));
        synchronized (this) {
            if (session.channel != null && session.channel != channel) {
                WebSockets.sendClose(1000, "replaced", session.channel, null);
            }
            session.channel = channel;
            if (session.grace != null) {
                session.grace.cancel(false);
                session.grace = null;
            }
            // Every new socket of a known session hears something at once (the client reports a
            // reconnect only when a message arrives), then what queued up while it was away.
            WebSockets.sendText(msg("PING").toJSONString(), channel, null);
            for (String text : session.pending) {
                WebSockets.sendText(text, channel, null);
            }
            session.pending.clear();
        }
        channel.resumeReceives();
    }

    private synchronized void onClose(Session session, WebSocketChannel channel) {
        if (session.channel == channel) {
            session.channel = null;
            session.grace = later(() -> calls.onGone(session), TimeUnit.SECONDS.toMillis(UcCalls.GRACE_S));
        }
    }

    /**
     * One text frame: a JSON object or an array of them. MULTIPART parts are joined with a stack:
     * a part 1 while a join is open starts a nested one, and a completed join is handled as one
     * frame at the level below.
     */
    synchronized void onFrame(Session session, Deque<StringBuilder> parts, Deque<Integer> lastIds, String frame) {
        Object parsed = JSONValue.parse(frame);
        List<Object> messages = new ArrayList<>();
        if (parsed instanceof JSONArray) {
            messages.addAll((JSONArray) parsed);
        } else if (parsed != null) {
            messages.add(parsed);
        }
        for (Object o : messages) {
            if (!(o instanceof JSONObject) || !(((JSONObject) o).get("type") instanceof String)) {
                continue;
            }
            JSONObject m = (JSONObject) o;
            if ("MULTIPART".equals(m.get("type"))) {
                int id = ((Number) m.get("multipartID")).intValue();
                int last = ((Number) m.get("finalMultipartID")).intValue();
                String content = String.valueOf(m.get("content"));
                if (id == 1) {
                    parts.push(new StringBuilder());
                    lastIds.push(0);
                }
                if (parts.isEmpty() || lastIds.peek() != id - 1) {
                    continue;
                }
                parts.peek().append(content);
                lastIds.pop();
                lastIds.push(id);
                if (id == last) {
                    lastIds.pop();
                    onFrame(session, parts, lastIds, parts.pop().toString());
                }
            } else {
                onMessage(session, m);
            }
        }
    }

    private void onMessage(Session s, JSONObject m) {
        s.received.add(m);
        String type = (String) m.get("type");
        switch (type) {
            case "INITIALISE":
                s.initialised = true;
                try {
                    s.swiftVersion = Integer.parseInt(swiftVersion);
                } catch (NumberFormatException e) {
                    s.swiftVersion = 0;
                }
                send(s, msg("INITIALISATION_SUCCESS", "swift-version", swiftVersion));
                break;
            case "CAPABILITIES":
                s.capabilities = m;
                break;
            case "PONG":
                s.pongs++;
                break;
            default:
                if (!topics.onMessage(s, m)) {
                    calls.onMessage(s, m);
                }
        }
    }

    private synchronized void pingAll() {
        for (Session s : byKey.values()) {
            if (s.channel != null && s.channel.isOpen()) {
                send(s, msg("PING"));
            }
        }
    }

    /** Runs the task on the endpoint's timer after the delay, unless the server has closed. */
    ScheduledFuture<?> later(Runnable task, long delayMs) {
        try {
            return timer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    void close() {
        timer.shutdownNow();
    }
}
