package com.zennomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.impl.LocalMediaManager;
import com.mivotor.fcsdk.android.phone.impl.VideoSurfaceImpl;
import com.zennomex.fsm.appstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stub.agent.AgentClient;

/** The call screen as choice 0 of the CDXCisco plug-in opens it, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

    private static void awaitInCall(CiscoRig rig, InCallActivity call) {
        CiscoRig.await(() -> rig.server.uc().calls.agentInCall(CiscoRig.AGENT, true)
                && CiscoRig.field(call, "mCallStatus") == CallStatus.IN_CALL, 10000, "call established");
        CiscoRig.idle();
    }

    @Test
    public void placesTheVideoCallAndEndsWhenTheAgentHangsUp() {
        try (CiscoRig rig = new CiscoRig(true)) {
            InCallActivity call = rig.openCallScreen();
            MediaPlayer ringback = (MediaPlayer) CiscoRig.field(call, "mediaPlayer");
            assertTrue("ringback from music/ringring.wav", ringback.isPlaying());
            awaitInCall(rig, call);
            assertFalse(ringback.isPlaying());
            assertFalse(call.isFinishing());

            rig.server.uc().calls.agentSends(CiscoRig.AGENT, "END");
            CiscoRig.await(call::isFinishing, 10000, "call screen closed");
            assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backWhileRingingThenTheAgentAnswersDoesNotCrash() {
        try (CiscoRig rig = new CiscoRig(true)) {
            InCallActivity call = rig.openCallScreen();
            CiscoRig.await(() -> CiscoRig.field(call, "mCallStatus") == CallStatus.RINGING, 10000, "ringing");
            Call placed = call.mCallManager.getCurrentCalls().get(0);
            call.onBackPressed();
            rig.callScreen().pause().stop().destroy();
            CiscoRig.await(() -> placed.getCallStatus() == CallStatus.IN_CALL, 10000, "agent answered");
            CiscoRig.idle();
        }
    }

    @Test
    public void busyOrUnknownCalleeClosesTheScreenWithItsReason() {
        try (CiscoRig rig = new CiscoRig(true)) {
            rig.server.uc().calls.agent(CiscoRig.AGENT).busy = true;
            InCallActivity call = rig.openCallScreen();
            CiscoRig.await(call::isFinishing, 10000, "busy call screen closed");
            assertEquals("The callee (" + CiscoRig.AGENT + ") is busy", ShadowToast.getTextOfLatestToast());
            assertNull("the ringback stopped", CiscoRig.field(call, "mediaPlayer"));

            Intent unknown = new Intent(rig.app, InCallActivity.class)
                    .putExtra("_session_id", rig.server.createUcSession("user-2"))
                    .putExtra("_address", "nobody");
            ActivityController<InCallActivity> second = Robolectric.buildActivity(InCallActivity.class, unknown).setup();
            CiscoRig.await(second.get()::isFinishing, 10000, "not-found call screen closed");
            assertEquals("The callee (nobody) is unreachable", ShadowToast.getTextOfLatestToast());
            second.pause().stop().destroy();
        }
    }

    @Test
    public void muteVideoCameraAndEndCall() throws Exception {
        try (CiscoRig rig = new CiscoRig(true)) {
            InCallActivity call = rig.openCallScreen();
            awaitInCall(rig, call);
            ImageView mute = call.findViewById(R.id.mute_switch_img);
            ImageView video = call.findViewById(R.id.video_switch_img);

            Map<String, Boolean> audio = LocalMediaManager.getInstance().getLocalAudioEnabledState();
            assertFalse("the call has a microphone track", audio.isEmpty());
            mute.performClick();
            assertEquals(R.drawable.ic_in_call_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
            assertFalse(LocalMediaManager.getInstance().getLocalAudioEnabledState().containsValue(true));
            Bundle state = new Bundle();
            rig.callScreen().saveInstanceState(state);
            call.onRestoreInstanceState(state);
            assertFalse("still muted when restored", LocalMediaManager.getInstance().getLocalAudioEnabledState().containsValue(true));
            mute.performClick();
            assertEquals(R.drawable.ic_in_call_mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
            assertFalse(LocalMediaManager.getInstance().getLocalAudioEnabledState().containsValue(false));

            video.performClick();
            assertEquals(R.drawable.ic_in_call_disable_video, shadowOf(video.getDrawable()).getCreatedFromResId());
            assertEquals(false, CiscoRig.field(LocalMediaManager.getInstance(), "videoEnabled"));
            video.performClick();
            assertEquals(R.drawable.ic_video_call, shadowOf(video.getDrawable()).getCreatedFromResId());
            assertEquals(true, CiscoRig.field(LocalMediaManager.getInstance(), "videoEnabled"));

            assertEquals("front camera first", 1, call.mCallManager.getCamera());
            call.findViewById(R.id.ceamer_switch_img).performClick();
            assertEquals(0, call.mCallManager.getCamera());
            assertEquals("Switched to the back camera", ShadowToast.getTextOfLatestToast());

            call.findViewById(R.id.call_end_relative).performClick();
            assertTrue(call.isFinishing());
            CiscoRig.await(() -> !rig.server.uc().calls.agentInCall(CiscoRig.AGENT, false), 10000, "call ended at the agent");
        }
    }

    @Test
    public void smallFloatingWindowAndBackToTheCall() {
        try (CiscoRig rig = new CiscoRig(true)) {
            InCallActivity call = rig.openCallScreen();
            awaitInCall(rig, call);
            RelativeLayout remote = call.findViewById(R.id.remote_video);
            // The media engine renders the first remote frame: that enables the small-window button.
            ((VideoSurfaceImpl) remote.getChildAt(0)).createCallbacks(VideoSurface.Endpoint.REMOTE).frameReady(352, 288);
            CiscoRig.idle();
            View small = call.findViewById(R.id.screen_switch_btn);
            assertTrue(small.isEnabled());

            small.performClick();
            CiscoRig.idle();
            FloatVideoWindowService window = (FloatVideoWindowService) CiscoRig.field(call, "mFloatVideoWindowService");
            assertNotNull(window);
            assertTrue(window.isShow());
            assertEquals(1, window.getShowSmallLayout().getChildCount());

            // A tap on the small window brings the call screen back.
            window.getShowSmallLayout().performClick();
            Intent back = shadowOf(rig.app).getNextStartedActivity();
            assertEquals(InCallActivity.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            rig.callScreen().stop().restart().start().resume();
            CiscoRig.idle();
            assertFalse(window.isShow());
            assertEquals(1, remote.getChildCount());
            assertFalse(call.isFinishing());
        }
    }

    @Test
    public void cobrowseStartsFromTheCallScreen() throws Exception {
        try (CiscoRig rig = new CiscoRig(true)) {
            InCallActivity call = rig.openCallScreen();
            String cid = call.getIntent().getStringExtra("correlationId");
            AgentClient agent = AgentClient.connect(rig.server, cid, "Agent A");
            agent.setPump(CiscoRig::idle);
            try {
                AgentClient.Topic screen = agent.requestCobrowse(10000);
                agent.await(() -> screen.myPermission == AgentClient.ALLOWED, 10000, "co-browse allowed");
            } finally {
                agent.close();
            }
        }
    }

    @Test
    public void returningToTheCallScreenWithoutTheSmallWindowKeepsIt() {
        try (CiscoRig rig = new CiscoRig(true)) {
            InCallActivity call = rig.openCallScreen();
            // As on a device, unbinding a connection that was never bound throws.
            shadowOf(rig.app).setUnbindServiceShouldThrowIllegalArgument(true);
            rig.callScreen().pause().stop().restart().start().resume();
            shadowOf(rig.app).setUnbindServiceShouldThrowIllegalArgument(false);
            assertFalse(call.isFinishing());
        }
    }
}
