package com.zennomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;

import com.mivotor.assist.sdk.AssistSession;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistService;
import com.zennomex.fsm.appstore.CordovaPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.server.CollabServer;

/**
 * Test fixture for the app's remote-assist jobs: the local server on 127.0.0.1:8080 (the port CDXCisco
 * fixes) with the scripted agent "agent1", the real MainActivity with its Cordova bridge, the
 * permissions a user grants. Services are bound for real (robolectric.bindRealServices, set in the pom),
 * but for the Assist SDK's, which binds without creating: it is created here, as in AssistSession.
 */
class CiscoRig implements AutoCloseable {
    static final String AGENT = "agent1";
    static final String ARGS = "[{\"destination\":\"" + AGENT + "\",\"serverAddress\":\"127.0.0.1\","
            + "\"correlationId\":\"c-1\",\"websiteAddress\":\"\",\"uui\":\"hello\"}]";

    final CollabServer server = new CollabServer(8080);
    final Application app = RuntimeEnvironment.getApplication();
    final CordovaPage page;
    /** The SDK's service as the host creates it for bindService; held here, the binder keeps it only weakly. */
    private final ServiceController<AssistService> assistService = Robolectric.buildService(AssistService.class).create();
    private ActivityController<InCallActivity> callScreen;

    CiscoRig(boolean grantAll) {
        server.uc().calls.addAgent(AGENT);
        if (grantAll) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowSettings.setCanDrawOverlays(grantAll);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AssistService.class),
                new ComponentName(app, AssistService.class), assistService.get().onBind(new Intent()));
        page = new CordovaPage();
    }

    /** The plug-in as the page calls it. */
    String exec() {
        return page.exec("CDXCisco", "share", ARGS);
    }

    CDXCisco plugin() {
        return (CDXCisco) page.plugins().getPlugin("CDXCisco");
    }

    /** Waits until the gateway session and the short code's consumer session have answered. */
    void awaitRestAnswers() {
        await(() -> field(plugin(), "sessionId") != null && field(plugin(), "sessionToken") != null,
                10000, "gateway and short-code answers");
    }

    /** The options dialog the action shows. */
    static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** Choice 0 as the user makes it: the action, then "request agent support" once the server answered. */
    Intent chooseCallScreen() {
        exec();
        AlertDialog options = latestDialog();
        awaitRestAnswers();
        shadowOf(options).clickOnItem(0);
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertNotNull("InCallActivity started", started);
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Opens the call screen that choice 0 starts. */
    InCallActivity openCallScreen() {
        callScreen = Robolectric.buildActivity(InCallActivity.class, chooseCallScreen()).setup();
        return callScreen.get();
    }

    ActivityController<InCallActivity> callScreen() {
        return callScreen;
    }

    static void idle() {
        AssistSession.idle();
    }

    /** Polls a condition while idling the main looper (Volley and SDK answers arrive there). */
    static void await(BooleanSupplier condition, long timeoutMs, String what) {
        AssistSession.await(condition, timeoutMs, what);
    }

    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        try {
            Assist.endSupport();
        } catch (RuntimeException ignored) {
            // support was not running
        }
        idle();
        assistService.destroy();
        if (callScreen != null && !callScreen.get().isDestroyed()) {
            callScreen.pause().stop().destroy();
        }
        page.close();
        server.close();
    }
}
