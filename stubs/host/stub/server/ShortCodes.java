/*
 * STAND-IN: the collaboration server's short-code part (see CollabServer), used by the app's CDXCisco:
 * PUT /assistserver/shortcode/create -> {"shortCode"} bound to a new Assist consumer session, and
 * GET /assistserver/shortcode/consumer?appkey=<shortCode> -> {"cid","session-token"} of that session
 * (404 if unknown), so an agent told the short code can join the session's AED room.
 * Registered by one line in CollabServer's constructor.
 */
package stub.server;

import org.json.simple.JSONObject;

import java.security.SecureRandom;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ShortCodes {
    private static final Map<CollabServer, ShortCodes> BY_SERVER = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, AssistEndpoints.Session> sessions = new ConcurrentHashMap<>();
    private final Deque<String> created = new ConcurrentLinkedDeque<>();
    private volatile int failWith;

    private ShortCodes(CollabServer server) {
        server.route("PUT", "/assistserver/shortcode/create", exchange -> {
            if (failWith != 0) {
                CollabServer.sendJson(exchange, failWith, "{}");
                return;
            }
            String code;
            do {
                code = String.format("%06d", RANDOM.nextInt(1_000_000));
            } while (sessions.containsKey(code));
            sessions.put(code, AssistEndpoints.of(server).createSession(null));
            created.add(code);
            JSONObject body = new JSONObject();
            body.put("shortCode", code);
            CollabServer.sendJson(exchange, 200, body.toJSONString());
        });
        server.route("GET", "/assistserver/shortcode/consumer", exchange -> {
            String code = exchange.getQueryParameters().containsKey("appkey")
                    ? exchange.getQueryParameters().get("appkey").getFirst() : null;
            AssistEndpoints.Session session = code == null ? null : sessions.get(code);
            if (failWith != 0 || session == null) {
                CollabServer.sendJson(exchange, failWith != 0 ? failWith : 404, "{}");
                return;
            }
            JSONObject body = new JSONObject();
            body.put("cid", session.cid);
            body.put("session-token", session.token);
            CollabServer.sendJson(exchange, 200, body.toJSONString());
        });
    }

    static void register(CollabServer server) {
        BY_SERVER.put(server, new ShortCodes(server));
    }

    /** The short-code part of a running server. */
    public static ShortCodes of(CollabServer server) {
        return BY_SERVER.get(server);
    }

    /** The last short code handed out, or null. */
    public String lastShortCode() {
        return created.peekLast();
    }

    /** Answers both routes with this HTTP status (0: normal answers again). */
    public void failWith(int status) {
        failWith = status;
    }
}
