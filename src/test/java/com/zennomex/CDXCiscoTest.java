package com.zennomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.agent.AgentClient;
import stub.server.ShortCodes;
import stub.server.UcEndpoint;

/** The page calls the CDXCisco plug-in of the real MainActivity against the local server. */
@RunWith(RobolectricTestRunner.class)
public class CDXCiscoTest {

    @Test
    public void actionCreatesSessionsShowsOptionsAndTurnsSpeakerOn() {
        try (CiscoRig rig = new CiscoRig(true)) {
            rig.exec();
            AlertDialog options = CiscoRig.latestDialog();
            assertEquals("共享我的屏幕到坐席", shadowOf(options).getTitle().toString());
            assertTrue(options.isShowing());
            rig.awaitRestAnswers();

            UcEndpoint.Session gateway = rig.server.uc().sessionForToken((String) CiscoRig.field(rig.plugin(), "sessionId"));
            assertTrue(gateway.address.matches("assist-[A-Za-z0-9]{25}"));
            assertEquals(gateway.address, gateway.room);
            String shortCode = ShortCodes.of(rig.server).lastShortCode();
            assertEquals(shortCode, ((CiscoApplication) rig.app).getShortCode());
            assertTrue(((AudioManager) rig.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        }
    }

    @Test
    public void requestSupportStartsTheCallScreenWithItsExtras() {
        try (CiscoRig rig = new CiscoRig(true)) {
            Intent call = rig.chooseCallScreen();

            assertEquals(CiscoRig.field(rig.plugin(), "sessionId"), call.getStringExtra("_session_id"));
            assertEquals(CiscoRig.AGENT, call.getStringExtra("_address"));
            assertEquals("hello", call.getStringExtra("uui"));
            assertEquals("c-1", call.getStringExtra("correlationId"));
            assertEquals(CiscoRig.field(rig.plugin(), "sessionToken"), call.getStringExtra("session-token"));
            assertEquals("127.0.0.1", call.getStringExtra("serverHost"));
            assertEquals(8080, call.getIntExtra("serverPort", 0));
            assertFalse(call.getBooleanExtra("connectSecurely", true));
        }
    }

    @Test
    public void shortCodeIsShownCobrowseStartsAndTheAgentWithTheCodeIsAccepted() throws Exception {
        try (CiscoRig rig = new CiscoRig(true)) {
            String callbackId = rig.exec();
            AlertDialog options = CiscoRig.latestDialog();
            rig.awaitRestAnswers();
            String shortCode = ((CiscoApplication) rig.app).getShortCode();

            shadowOf(options).clickOnItem(1);
            AlertDialog codeDialog = CiscoRig.latestDialog();
            assertEquals("将以下短码告诉你的坐席", shadowOf(codeDialog).getTitle().toString());
            assertEquals(shortCode, shadowOf(codeDialog).getMessage().toString());
            assertTrue(rig.page.results().contains("S01 " + callbackId + " sOK"));

            // The agent is told the short code and looks the session up by it.
            String cid = consumerCid(shortCode);
            AgentClient agent = AgentClient.connect(rig.server, cid, "Agent A");
            agent.setPump(CiscoRig::idle);
            try {
                AgentClient.Topic screen = agent.requestCobrowse(10000);
                agent.await(() -> screen.myPermission == AgentClient.ALLOWED, 10000, "co-browse allowed");
                agent.awaitMessage(screen.id, 1003, 10000);
                CiscoRig.await(() -> !codeDialog.isShowing(), 5000, "short-code dialog closed");
                assertNull(((CiscoApplication) rig.app).getShortCode());
            } finally {
                agent.close();
            }
        }
    }

    @Test
    public void supportEndAndErrorBroadcastsGiveToasts() throws Exception {
        try (CiscoRig rig = new CiscoRig(true)) {
            rig.exec();
            AlertDialog options = CiscoRig.latestDialog();
            rig.awaitRestAnswers();
            shadowOf(options).clickOnItem(1);
            AgentClient agent = AgentClient.connect(rig.server, consumerCid(((CiscoApplication) rig.app).getShortCode()), "Agent A");
            agent.setPump(CiscoRig::idle);
            try {
                agent.awaitTopic(0, "shared-window", 10000);
            } finally {
                agent.close();
            }

            Assist.endSupport();
            CiscoRig.await(() -> "Support session ended by user".equals(ShadowToast.getTextOfLatestToast()),
                    5000, "support-ended toast");

            new AssistListenerBroadcaster(rig.app).onSupportEnded(false);
            CiscoRig.idle();
            assertEquals("Support session ended by agent", ShadowToast.getTextOfLatestToast());
            new AssistListenerBroadcaster(rig.app).onSupportError(AssistError.ERROR_STARTING_SUPPORT, "boom");
            CiscoRig.idle();
            assertEquals("Support error: boom", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void afterTwoActionsOneBroadcastGivesOneToast() {
        try (CiscoRig rig = new CiscoRig(true)) {
            rig.exec();
            rig.exec();
            rig.awaitRestAnswers();
            CiscoRig.idle();
            ShadowToast.reset();
            new AssistListenerBroadcaster(rig.app).onSupportEnded(false);
            CiscoRig.idle();
            assertEquals(1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void serverErrorOnTheShortCodeGivesErrorDialogAndCallbackError() {
        try (CiscoRig rig = new CiscoRig(true)) {
            ShortCodes.of(rig.server).failWith(500);
            String callbackId = rig.exec();

            CiscoRig.await(() -> "Failed to start co-browse".equals(message(ShadowAlertDialog.getLatestAlertDialog())),
                    10000, "error dialog");
            assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(rig.page.results().contains("F09 " + callbackId + " sFailed to start co-browse"));
        }
    }

    @Test
    public void theActionFromTheBridgeThreadShowsTheOptions() throws InterruptedException {
        try (CiscoRig rig = new CiscoRig(true)) {
            Thread bridge = new Thread(rig::exec);
            bridge.start();
            bridge.join();
            CiscoRig.idle();
            assertTrue(CiscoRig.latestDialog().isShowing());
        }
    }

    @Test
    public void requestSupportWithAnEmptyFieldOnlyToasts() {
        try (CiscoRig rig = new CiscoRig(true)) {
            rig.page.exec("CDXCisco", "share", CiscoRig.ARGS.replace("\"uui\":\"hello\"", "\"uui\":\"\""));
            AlertDialog options = CiscoRig.latestDialog();
            rig.awaitRestAnswers();
            shadowOf(options).clickOnItem(0);

            assertEquals("sessionId或者用户名获取为空，请检查参数", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(rig.page.activity).getNextStartedActivity());
        }
    }

    @Test
    public void missingPermissionsAreRequestedAndARefusalStopsTheShortCode() {
        try (CiscoRig rig = new CiscoRig(false)) {
            // Storage refused: toast, no short code.
            rig.exec();
            CiscoRig.await(() -> shadowOf(rig.page.activity).getLastRequestedPermission() != null, 5000, "permission request");
            int requestCode = shadowOf(rig.page.activity).getLastRequestedPermission().requestCode;
            rig.page.activity.onRequestPermissionsResult(requestCode,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
            CiscoRig.idle();
            assertEquals("You didn't grant permission to Storage that will be needed to continue the support session.",
                    ShadowToast.getTextOfLatestToast());
            assertNull(ShortCodes.of(rig.server).lastShortCode());
        }
    }

    @Test
    public void missingOverlayPermissionIsRequestedAndItsGrantLetsTheShortCodeGo() {
        try (CiscoRig rig = new CiscoRig(false)) {
            shadowOf(rig.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            rig.exec();
            CiscoRig.await(() -> shadowOf(rig.page.activity).peekNextStartedActivityForResult() != null, 5000,
                    "overlay request");
            Intent request = shadowOf(rig.page.activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
            assertEquals("package:" + rig.app.getPackageName(), request.getDataString());
            assertEquals("请打开悬浮窗权限", ShadowToast.getTextOfLatestToast());

            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(rig.page.activity).receiveResult(request, android.app.Activity.RESULT_OK, null);
            CiscoRig.await(() -> ((CiscoApplication) rig.app).getShortCode() != null, 10000, "short code");
        }
    }

    private static String message(AlertDialog dialog) {
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The agent console's look-up: GET /assistserver/shortcode/consumer?appkey=<code> → cid. */
    private static String consumerCid(String shortCode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:8080/assistserver/shortcode/consumer?appkey=" + shortCode).openConnection();
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return (String) ((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(body)).get("cid");
        } finally {
            c.disconnect();
        }
    }
}
