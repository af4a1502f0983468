/*
 * STAND-IN: the collaboration server's Assist part (see CollabServer): consumer login
 * POST /assistserver/consumer and the binary AED WebSocket /assistserver/topic (AedEndpoint).
 * Registered by one line in CollabServer's constructor.
 */
package stub.server;

import org.json.simple.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Assist sessions: a correlation id (the AED room) and a session token per consumer. */
public class AssistEndpoints {
    private static final Map<CollabServer, AssistEndpoints> BY_SERVER = new ConcurrentHashMap<>();

    /** A consumer session: cid names the AED room, token is its session token. */
    public static final class Session {
        public final String cid;
        public final String token;

        Session(String cid, String token) {
            this.cid = cid;
            this.token = token;
        }
    }

    private final CollabServer server;
    private final Map<String, String> metadataByToken = new ConcurrentHashMap<>();

    private AssistEndpoints(CollabServer server) {
        this.server = server;
        AedEndpoint aed = new AedEndpoint(this::metadataForToken);
        server.route("GET", "/assistserver/topic", aed.handler());
        server.route("POST", "/assistserver/consumer", exchange -> {
            String username = exchange.getQueryParameters().containsKey("username")
                    ? exchange.getQueryParameters().get("username").getFirst() : null;
            Session session = createSession(username);
            JSONObject body = new JSONObject();
            body.put("token", session.token);
            body.put("address", session.cid);
            CollabServer.sendJson(exchange, 200, body.toJSONString());
        });
    }

    static void register(CollabServer server) {
        BY_SERVER.put(server, new AssistEndpoints(server));
    }

    /** The Assist part of a running server. */
    public static AssistEndpoints of(CollabServer server) {
        return BY_SERVER.get(server);
    }

    /**
     * A new consumer session; cid null or empty gets a fresh correlation id. Its token is a UC
     * session token (address "assist-&lt;cid&gt;"), so a call-mode start can open the UC socket too.
     */
    public Session createSession(String cid) {
        String room = cid == null || cid.isEmpty() ? "cid-" + UUID.randomUUID() : cid;
        String token = server.uc().createSession("assist-" + room, room, "{\"role\":\"consumer\"}");
        return new Session(room, token);
    }

    /** AED participant metadata for a session token (agent tokens, then UC sessions), or null. */
    private String metadataForToken(String token) {
        if (token == null) {
            return null;
        }
        String metadata = metadataByToken.get(token);
        if (metadata == null) {
            // the query parameter arrives URL-decoded; UC tokens are stored encoded
            UcEndpoint.Session uc = server.uc().sessionForToken(token);
            if (uc == null) {
                try {
                    uc = server.uc().sessionForToken(URLEncoder.encode(token, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            metadata = uc == null ? null : uc.metadata;
        }
        return metadata;
    }

    /** A session token for an agent whose AED participant metadata is the given JSON text. */
    public String createAgentToken(String metadataJson) {
        String token = "agent-" + UUID.randomUUID();
        metadataByToken.put(token, metadataJson);
        return token;
    }

    /** Serves a static document (image, PDF, page) at GET path, for agents' pushes by URL. */
    public void publish(String path, String contentType, byte[] body) {
        server.route("GET", path, exchange -> {
            exchange.getResponseHeaders().put(io.undertow.util.Headers.CONTENT_TYPE, contentType);
            exchange.getResponseSender().send(java.nio.ByteBuffer.wrap(body));
        });
    }

    public int getPort() {
        return server.getPort();
    }
}
