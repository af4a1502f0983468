package com.mivotor.assist.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistListener;
import com.mivotor.assist.sdk.core.AssistService;
import com.mivotor.assist.sdk.core.AssistError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.agent.AgentClient;
import stub.server.AssistEndpoints;
import stub.server.CollabServer;

/**
 * Test fixture: the local server, an activity, the SDK's service wired for bindService, and an
 * Assist session started the way the app starts it; then an agent stand-in can join.
 */
public class AssistSession implements AutoCloseable {
    public final CollabServer server = new CollabServer(0);
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    public final Activity activity = controller.get();
    public final LinearLayout content = new LinearLayout(activity);
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final ServiceController<AssistService> service = Robolectric.buildService(AssistService.class).create();
    public AgentClient agent;

    public final AssistListener listener = new AssistListener() {
        @Override
        public void onSupportEnded(boolean wasInitiatedLocally) {
            events.add("ended:" + wasInitiatedLocally);
        }

        @Override
        public void onSupportError(AssistError error, String message) {
            events.add("error:" + error);
        }
    };

    public AssistSession() {
        content.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(content);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AssistService.class), service.get().onBind(new Intent()));
    }

    /** A builder pointing at the local server, in correlation mode. */
    public AssistConfigBuilder builder() {
        return new AssistConfigBuilder(app)
                .setServerHost(CollabServer.HOST)
                .setServerPort(server.getPort())
                .setConnectSecurely(false);
    }

    /** Starts support as the app does, then waits for the AED connection's topics. */
    public void start(AssistConfigBuilder builder) {
        Assist.startSupport(builder.build(), app, listener);
    }

    /**
     * A session with its own token and cid, started with the builder's settings plus a cobrowse auth
     * listener that accepts; the agent joins, asks to co-browse and gets the first tiles. Returns the
     * screen-share topic.
     */
    public AgentClient.Topic cobrowse(AssistConfigBuilder builder) throws InterruptedException {
        AssistEndpoints.Session s = AssistEndpoints.of(server).createSession(null);
        start(builder.setSessionToken(s.token).setCorrelationId(s.cid)
                .setCobrowseAuthListener(event -> event.acceptCobrowse()));
        agent(s.cid);
        AgentClient.Topic screen = agent.requestCobrowse(10000);
        agent.awaitMessage(screen.id, 1003, 10000);
        return screen;
    }

    /** The point at the centre of a view in the agent's screen coordinates (status bar cropped). */
    public int[] agentPoint(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        return new int[] {at[0] + view.getWidth() / 2, at[1] - statusBar + view.getHeight() / 2};
    }

    /**
     * Connects the agent once the SDK's start-up on the main thread is through: the SDK binds its
     * service from the socket thread and registers its screen messenger in a main-looper post, and
     * an agent joining the screen share before that post has run makes the SDK add a null
     * messenger (NPE on its socket thread, which drops the connection). A real app's main thread
     * runs that post at once; here the looper only runs when a test idles it.
     */
    public AgentClient agent(String cid) throws InterruptedException {
        await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 10000, "the SDK's service bound");
        idle();
        agent = AgentClient.connect(server, cid, "Agent A");
        agent.setPump(AssistSession::idle);
        return agent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls a condition while idling the main looper. */
    public static void await(BooleanSupplier condition, long timeoutMs, String what) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        try {
            Assist.endSupport();
        } catch (RuntimeException ignored) {
            // already ended
        }
        idle();
        if (agent != null) {
            agent.close();
        }
        server.close();
        service.destroy();
        controller.pause().stop().destroy();
    }
}
