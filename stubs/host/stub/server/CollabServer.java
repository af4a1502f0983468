/*
 * STAND-IN: the collaboration server (gateway REST, UC WebSocket, Assist REST and AED WebSocket) that
 * the app and its SDKs talk to. The real host is not available on this machine; this small server on
 * 127.0.0.1 does the same work for tests and for the README's start. Built on Undertow: HTTP and
 * WebSocket on one port.
 */
package stub.server;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.PathHandler;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One listener on 127.0.0.1; each part of the server registers its routes in {@link #routes}. */
public class CollabServer implements AutoCloseable {
    public static final String HOST = "127.0.0.1";

    final PathHandler routes = Handlers.path();
    private final Map<String, Map<HttpString, HttpHandler>> methods = new ConcurrentHashMap<>();
    private final Undertow undertow;
    private final int port;
    private final UcEndpoint uc;

    public CollabServer(int port) {
        undertow = Undertow.builder().addHttpListener(port, HOST).setHandler(routes).build();
        undertow.start();
        this.port = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
        uc = UcEndpoint.register(this);
        AssistEndpoints.register(this);
        ShortCodes.register(this);
    }

    public int getPort() {
        return port;
    }

    /** Adds an exact-path route answering only the given HTTP method. */
    void route(String method, String path, HttpHandler handler) {
        methods.computeIfAbsent(path, p -> {
            Map<HttpString, HttpHandler> byMethod = new ConcurrentHashMap<>();
            routes.addExactPath(p, exchange -> {
                HttpHandler h = byMethod.get(exchange.getRequestMethod());
                if (h == null) {
                    exchange.setStatusCode(405).endExchange();
                } else if (exchange.isInIoThread()) {
                    exchange.dispatch(h);
                } else {
                    h.handleRequest(exchange);
                }
            });
            return byMethod;
        }).put(HttpString.tryFromString(method), handler);
    }

    /** The UC part: sessions, calls (with scripted agents) and JSON-AED topics. */
    public UcEndpoint uc() {
        return uc;
    }

    /** A new UC session for this address; its token is usable for the UC socket and as sessionId. */
    public String createUcSession(String address) {
        return uc.createSession(address);
    }

    static void sendJson(HttpServerExchange exchange, int status, String json) {
        exchange.setStatusCode(status);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(json);
    }

    @Override
    public void close() {
        uc.close();
        undertow.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8080;
        CollabServer server = new CollabServer(port);
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--agent")) {
                server.uc().calls.addAgent(args[++i]);
            } else if (args[i].equals("--swift-version")) {
                server.uc().setSwiftVersion(args[++i]);
            }
        }
        System.out.println("Collaboration server stand-in on http://" + HOST + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
