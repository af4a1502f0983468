package com.mivotor.fcsdk.android;

import static com.mivotor.fcsdk.android.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.hardware.Camera;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationError;
import com.mivotor.fcsdk.android.phone.CallCreationWithErrorException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.CallStatusInfo;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stub.server.CollabServer;
import stub.server.UcCalls;

/** Calls through the Phone of a UC session, against the local server and the media stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private CollabServer server;
    private final List<UC> sessions = new ArrayList<>();
    private UcCalls.Agent agent;

    @Before
    public void start() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        server = new CollabServer(0);
        agent = server.uc().calls.addAgent("agent1");
    }

    @After
    public void stop() {
        for (UC uc : sessions) {
            uc.stopSession();
        }
        server.close();
        ShadowCamera.clearCameraInfo();
    }

    private Phone phone(String address) {
        Waits.Events events = new Waits.Events();
        UC uc = UCFactory.createUc(RuntimeEnvironment.getApplication(), server.createUcSession(address), events);
        sessions.add(uc);
        uc.setNetworkReachable(true);
        uc.startSession();
        await(address + " session", 5000, () -> events.has("started"));
        return uc.getPhone();
    }

    private List<String> agentGot(String type) {
        return agent.received.stream().filter(m -> type.equals(m.get("type")))
                .map(m -> String.valueOf(m.get("sdp"))).collect(Collectors.toList());
    }

    @Test
    public void videoCallToAgentRingsReachesInCallAndEnds() throws Exception {
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        phone.setPreviewView(phone.createVideoSurface(RuntimeEnvironment.getApplication(), new Point(320, 240), null));
        Call call = phone.createCall("agent1", true, true, rec);
        call.setVideoView(phone.createVideoSurface(RuntimeEnvironment.getApplication(), new Point(640, 480), null));
        await("in call", 5000, () -> rec.has("IN_CALL"));
        assertEquals(List.of("RINGING", "remoteMedia", "IN_CALL"), rec.statuses());
        String offer = agentGot("OFFER").get(0);
        assertTrue(offer.length() > 700); // sent as MULTIPART, joined by the server
        assertTrue(offer.contains("m=video") && offer.contains("a=sendrecv") && offer.endsWith("a=imageattr:* send [x=640,y=480] recv [x=640,y=480]\r\n"));
        assertTrue(call.hasRemoteVideo());

        call.end();
        await("call gone at the server", 5000, () -> server.uc().calls.callCount() == 0);
        assertEquals(CallStatus.ENDED, call.getCallStatus());
        assertTrue(phone.getCurrentCalls().isEmpty());
    }

    @Test
    public void holdResumeDtmfAndRemoteEndInCall() throws Exception {
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        Call call = phone.createCall("agent1", true, false, rec);
        await("in call", 5000, () -> rec.has("IN_CALL"));

        call.hold();
        await("hold offer", 5000, () -> agentGot("OFFER").size() == 2);
        assertTrue(agentGot("OFFER").get(1).contains("a=inactive") && !agentGot("OFFER").get(1).contains("sendrecv"));
        call.resume();
        await("resume offer", 5000, () -> agentGot("OFFER").size() == 3);
        assertTrue(agentGot("OFFER").get(2).contains("a=sendrecv"));

        call.playDTMFCode("1#", false);
        await("digits", 5000, () -> agent.digits.size() == 2);
        assertEquals(List.of("1", "#"), agent.digits);

        server.uc().calls.agentSends("agent1", "REMOTE_HELD");
        await("remote held", 5000, () -> rec.has("held"));
        server.uc().calls.agentSends("agent1", "END");
        await("ended", 5000, () -> rec.has("ENDED") && phone.getCurrentCalls().isEmpty());
    }

    @Test
    public void callBetweenTwoClientsIsAnsweredAndEndedByTheCallee() throws Exception {
        Phone alice = phone("alice");
        Phone bob = phone("bob");
        Recorder bobRec = new Recorder();
        bob.addListener(bobRec);
        Recorder aliceRec = new Recorder();
        Call outgoing = alice.createCall("bob", true, true, aliceRec);
        await("incoming", 5000, () -> bobRec.incoming != null);
        Call incoming = bobRec.incoming;
        assertEquals("alice", incoming.getRemoteAddress());
        incoming.addListener(bobRec);
        await("alice hears ringing", 5000, () -> aliceRec.has("RINGING"));

        incoming.answer(true, true);
        await("both in call", 5000, () -> aliceRec.has("IN_CALL") && bobRec.has("IN_CALL"));

        incoming.end();
        await("alice ended", 5000, () -> aliceRec.has("ENDED"));
        assertEquals(CallStatus.ENDED, outgoing.getCallStatus());
    }

    @Test
    public void agentOfferRequestIsAnsweredWithAnOffer() throws Exception {
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        phone.addListener(rec);
        server.uc().calls.agentCalls("agent1", "alice", true);
        await("incoming", 5000, () -> rec.incoming != null);
        rec.incoming.addListener(rec);
        rec.incoming.answer(true, true);
        await("in call", 5000, () -> rec.has("IN_CALL"));
        assertEquals(1, agentGot("OFFER").size());

        // In a call, an OFFER_REQUEST asks for a new offer rather than ringing again.
        server.uc().calls.agentSends("agent1", "OFFER_REQUEST", "remoteParty", "agent1");
        await("second offer", 5000, () -> agentGot("OFFER").size() == 2);
        assertEquals(1, server.uc().received("alice").stream().filter(m -> "RINGING".equals(m.get("type"))).count());
    }

    @Test
    public void trickleCallWaitsForConfigAndSendsCandidatesAfterEstablished() throws Exception {
        server.uc().setSwiftVersion("2");
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        phone.createCall("agent1", true, true, rec);
        await("in call", 5000, () -> rec.has("IN_CALL"));
        await("candidate", 5000, () -> !agentGot("ICE_CANDIDATE").isEmpty());
        List<String> types = agent.received.stream().map(m -> (String) m.get("type")).collect(Collectors.toList());
        assertTrue(types.indexOf("ICE_CANDIDATE") > types.indexOf("OK"));
    }

    @Test
    public void busyAndNotFoundAreDialFailures() throws Exception {
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        phone.createCall("nobody", true, false, rec);
        await("not found", 5000, () -> rec.has("dialFailed NOT_FOUND"));
        await("call removed", 5000, () -> phone.getCurrentCalls().isEmpty());

        agent.busy = true;
        Recorder busy = new Recorder();
        phone.createCall("agent1", true, false, busy);
        await("busy", 5000, () -> busy.has("dialFailed BUSY"));
    }

    @Test
    public void otherErrorsArriveAsStatusInfo() throws Exception {
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        phone.createCall("agent1", true, false, rec);
        await("ringing", 5000, () -> rec.has("RINGING"));
        server.uc().calls.agentSends("agent1", "ERROR", "errorType", "FAILED", "reasonPhrase", "Temporarily Unavailable");
        await("status info", 5000, () -> rec.has("info TEMPORARILY_UNAVAILABLE"));
    }

    @Test
    public void losingTheNetworkEndsACallBeingSetUp() throws Exception {
        Phone phone = phone("alice");
        Recorder rec = new Recorder();
        phone.createCall("agent1", true, false, rec);
        await("ringing", 5000, () -> rec.has("RINGING"));
        sessions.get(0).setNetworkReachable(false);
        assertTrue(rec.has("ENDED"));
        assertTrue(phone.getCurrentCalls().isEmpty());
    }

    @Test
    public void secondCallWhileOneIsInProgressIsRefused() throws Exception {
        Phone phone = phone("alice");
        Call first = phone.createCall("agent1", true, false, new Recorder());
        try {
            phone.createCall("agent1", true, false, new Recorder());
            fail("second call created");
        } catch (CallCreationWithErrorException e) {
            assertSame(CallCreationError.CALL_IN_PROGRESS, e.getCallCreationError());
        }
        first.end();
    }

    /** Records call and phone events as text. */
    static class Recorder implements CallListener, PhoneListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile Call incoming;

        boolean has(String e) {
            return events.contains(e);
        }

        List<String> statuses() {
            return events;
        }

        public void onStatusChanged(Call call, CallStatus status) {
            events.add(status.name());
        }

        public void onStatusChanged(Call call, CallStatusInfo info) {
            events.add("info " + info.getCallStatus());
        }

        public void onCallFailed(Call call, String message, CallStatus status) {
            events.add("callFailed " + status);
        }

        public void onDialFailed(Call call, String message, CallStatus status) {
            events.add("dialFailed " + status);
        }

        public void onMediaChangeRequested(Call call, boolean audio, boolean video) {
        }

        public void onRemoteDisplayNameChanged(Call call, String name) {
            events.add("name " + name);
        }

        public void onRemoteMediaStream(Call call) {
            events.add("remoteMedia");
        }

        public void onInboundQualityChanged(Call call, int quality) {
        }

        public void onRemoteHeld(Call call) {
            events.add("held");
        }

        public void onRemoteUnheld(Call call) {
            events.add("unheld");
        }

        public void onIncomingCall(Call call) {
            incoming = call;
        }

        public void onLocalMediaStream() {
        }

        public void onCaptureSettingChange(PhoneVideoCaptureSetting setting, int camera) {
        }
    }
}
