/*
 * STAND-IN: the collaboration server's call signalling (see UcEndpoint): calls between two UC
 * sessions (leg A keeps the caller's callId, leg B gets a server id SV-<n>), or with a scripted agent
 * peer that rings, answers and follows END, and which tests drive to push their own messages.
 */
package stub.server;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stub.server.UcEndpoint.msg;

/** Call routing; runs under the UcEndpoint's lock. */
public class UcCalls {
    /** How long a leg's socket may stay closed before its call is ended. */
    static final long GRACE_S = 10;
    /** A peer answering by itself waits this long, so the caller has recorded its OFFER. */
    static final long ANSWER_DELAY_MS = 250;

    /** A scripted agent peer. */
    public static class Agent {
        public final String name;
        /** When set, calls to this agent get ERROR BUSY. */
        public volatile boolean busy;
        public final List<String> digits = Collections.synchronizedList(new ArrayList<>());
        public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

        Agent(String name) {
            this.name = name;
        }
    }

    /** One end of a call: a UC session or an agent, and the callId it knows the call by. */
    static class Leg {
        final UcEndpoint.Session session;
        final Agent agent;
        final String callId;

        Leg(UcEndpoint.Session session, Agent agent, String callId) {
            this.session = session;
            this.agent = agent;
            this.callId = callId;
        }

        String address() {
            return session != null ? session.address : agent.name;
        }
    }

    static class Call {
        final Leg a;
        final Leg b;
        boolean offered;
        boolean ringing;
        boolean established;

        Call(Leg a, Leg b) {
            this.a = a;
            this.b = b;
        }

        Leg other(Leg leg) {
            return leg == a ? b : a;
        }
    }

    private final UcEndpoint uc;
    private final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private int nextId = 1;

    UcCalls(UcEndpoint uc) {
        this.uc = uc;
    }

    public Agent addAgent(String name) {
        return agents.computeIfAbsent(name, Agent::new);
    }

    public Agent agent(String name) {
        return agents.get(name);
    }

    void onMessage(UcEndpoint.Session from, JSONObject m) {
        String type = (String) m.get("type");
        String callId = (String) m.get("callId");
        if ("CONNECT".equals(type)) {
            connect(from, callId, String.valueOf(m.get("remoteAddress")));
            return;
        }
        Call call = find(from, callId);
        if (call == null) {
            return;
        }
        Leg leg = call.a.session == from && call.a.callId.equals(callId) ? call.a : call.b;
        Leg other = call.other(leg);
        if (other.agent != null) {
            other.agent.received.add(m);
        }
        switch (type) {
            case "OFFER":
                offer(call, leg, other, (String) m.get("sdp"));
                break;
            case "RINGING":
                call.ringing = true;
                toLeg(other, msg("RINGING"));
                break;
            case "ANSWER":
                toLeg(other, msg("ANSWER", "sdp", m.get("sdp")));
                if (other.agent != null) {
                    // The agent made the offer: it takes the answer as an OK would.
                    establish(call);
                }
                break;
            case "OK":
                establish(call);
                break;
            case "END":
                calls.remove(call);
                toLeg(other, msg("END"));
                break;
            case "ICE_CANDIDATE":
                toLeg(other, msg("ICE_CANDIDATE", "candidate", m.get("candidate"), "sdpMid", m.get("sdpMid"),
                        "sdpMLineIndex", m.get("sdpMLineIndex")));
                break;
            case "DTMF":
                if (other.agent != null) {
                    other.agent.digits.add(String.valueOf(m.get("code")));
                }
                break;
            default:
                break;
        }
    }

    private void connect(UcEndpoint.Session from, String callId, String remoteAddress) {
        if (from.trickle()) {
            uc.send(from, msg("CALL_CONFIG", "callId", callId, "iceServers", new JSONArray()));
        }
        Leg a = new Leg(from, null, callId);
        Agent agent = agents.get(remoteAddress);
        UcEndpoint.Session target = uc.session(remoteAddress);
        Leg b;
        if (agent != null) {
            b = new Leg(null, agent, "SV-" + nextId++);
        } else if (target != null && target.initialised) {
            b = new Leg(target, null, "SV-" + nextId++);
        } else {
            uc.send(from, msg("ERROR", "callId", callId, "errorType", "NOTFOUND", "reasonPhrase", "Not Found"));
            return;
        }
        if ((agent != null && agent.busy) || inCall(b)) {
            uc.send(from, msg("ERROR", "callId", callId, "errorType", "BUSY", "reasonPhrase", "Busy Here"));
            return;
        }
        calls.add(new Call(a, b));
    }

    private void offer(Call call, Leg leg, Leg other, String sdp) {
        boolean first = !call.offered;
        call.offered = true;
        if (other.session != null) {
            if (first && other == call.b) {
                if (other.session.trickle()) {
                    uc.send(other.session, msg("CALL_CONFIG", "callId", other.callId, "iceServers", new JSONArray()));
                }
                toLeg(other, msg("OFFER", "remoteParty", leg.address(), "sdp", sdp));
            } else {
                toLeg(other, msg("OFFER", "sdp", sdp));
            }
            return;
        }
        // The agent rings on a new call, then answers each offer a moment later.
        if (first && leg == call.a) {
            call.ringing = true;
            toLeg(leg, msg("RINGING"));
        }
        uc.later(() -> {
            synchronized (uc) {
                if (calls.contains(call)) {
                    toLeg(leg, msg("ANSWER", "sdp", answer(sdp)));
                }
            }
        }, ANSWER_DELAY_MS);
    }

    private void establish(Call call) {
        if (!call.established) {
            call.established = true;
            toLeg(call.a, msg("ESTABLISHED"));
            toLeg(call.b, msg("ESTABLISHED"));
        }
    }

    /** Sends to a session leg under its own callId; an agent leg takes nothing. */
    private void toLeg(Leg leg, JSONObject m) {
        if (leg.session != null) {
            m.put("callId", leg.callId);
            uc.send(leg.session, m);
        }
    }

    private Call find(UcEndpoint.Session from, String callId) {
        for (Call c : calls) {
            if ((c.a.session == from && c.a.callId.equals(callId)) || (c.b.session == from && c.b.callId.equals(callId))) {
                return c;
            }
        }
        return null;
    }

    private boolean inCall(Leg leg) {
        for (Call c : calls) {
            for (Leg l : new Leg[] { c.a, c.b }) {
                if ((leg.session != null && l.session == leg.session) || (leg.agent != null && l.agent == leg.agent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A session whose socket stayed closed: its calls end, and the other legs hear END. */
    void onGone(UcEndpoint.Session session) {
        synchronized (uc) {
            if (session.channel != null) {
                return;
            }
            for (Call c : new ArrayList<>(calls)) {
                if (c.a.session == session || c.b.session == session) {
                    calls.remove(c);
                    toLeg(c.a.session == session ? c.b : c.a, msg("END"));
                }
            }
        }
    }

    /**
     * The answer to an offer: each m= section again, with its direction mirrored (sendrecv stays
     * sendrecv, sendonly becomes recvonly, inactive stays inactive).
     */
    static String answer(String offer) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String media = null;
        String direction = "sendrecv";
        for (String line : (offer == null ? "" : offer).split("\r?\n")) {
            if (line.startsWith("m=")) {
                appendSection(sdp, media, direction);
                media = line;
                direction = "sendrecv";
            } else if (line.equals("a=sendonly")) {
                direction = "recvonly";
            } else if (line.equals("a=recvonly")) {
                direction = "sendonly";
            } else if (line.equals("a=inactive")) {
                direction = "inactive";
            }
        }
        appendSection(sdp, media, direction);
        return sdp.toString();
    }

    private static void appendSection(StringBuilder sdp, String mLine, String direction) {
        if (mLine != null) {
            sdp.append(mLine).append("\r\nc=IN IP4 127.0.0.1\r\na=").append(direction).append("\r\n");
        }
    }

    static final String AGENT_OFFER = "v=0\r\no=- 2 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:audio\r\na=sendrecv\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\nc=IN IP4 127.0.0.1\r\na=mid:video\r\na=sendrecv\r\n";

    /**
     * The agent calls the session at this address: an OFFER, or with offerRequest an OFFER_REQUEST.
     * Returns the callId the session knows the call by.
     */
    public String agentCalls(String agentName, String address, boolean offerRequest) {
        synchronized (uc) {
            Agent agent = addAgent(agentName);
            UcEndpoint.Session target = uc.session(address);
            Call call = new Call(new Leg(null, agent, "AG-" + nextId++), new Leg(target, null, "SV-" + nextId++));
            calls.add(call);
            if (target.trickle()) {
                uc.send(target, msg("CALL_CONFIG", "callId", call.b.callId, "iceServers", new JSONArray()));
            }
            if (offerRequest) {
                toLeg(call.b, msg("OFFER_REQUEST", "remoteParty", agentName));
            } else {
                call.offered = true;
                toLeg(call.b, msg("OFFER", "remoteParty", agentName, "sdp", AGENT_OFFER));
            }
            return call.b.callId;
        }
    }

    /**
     * The agent sends a message of this type (END, ERROR, DISPLAYNAME, REMOTE_HELD, OFFER, ...)
     * with these fields on its current call; END and ERROR also end the call here.
     */
    public void agentSends(String agentName, String type, Object... keyValues) {
        synchronized (uc) {
            for (Call c : new ArrayList<>(calls)) {
                Leg agentLeg = c.a.agent != null && c.a.agent.name.equals(agentName) ? c.a
                        : c.b.agent != null && c.b.agent.name.equals(agentName) ? c.b : null;
                if (agentLeg != null) {
                    if ("END".equals(type) || "ERROR".equals(type)) {
                        calls.remove(c);
                    }
                    toLeg(c.other(agentLeg), msg(type, keyValues));
                    return;
                }
            }
        }
    }

    /** Whether the agent is in a call, and whether that call is established. */
    public boolean agentInCall(String agentName, boolean established) {
        synchronized (uc) {
            for (Call c : calls) {
                if ((c.a.agent != null && c.a.agent.name.equals(agentName))
                        || (c.b.agent != null && c.b.agent.name.equals(agentName))) {
                    return !established || c.established;
                }
            }
            return false;
        }
    }

    /** Number of calls the server is routing. */
    public int callCount() {
        synchronized (uc) {
            return calls.size();
        }
    }
}
