package com.mivotor.assist.sdk.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mivotor.assist.sdk.AssistSession;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.agent.AgentClient;
import stub.server.AssistEndpoints;

/** Call mode: the agent is called over fcsdk, its video overlay has mute, video and end. */
@RunWith(RobolectricTestRunner.class)
public class CallModeTest {

    @Test
    public void callModeShowsAgentVideoWithMuteAndEnd() throws Exception {
        try (AssistSession session = new AssistSession()) {
            session.server.uc().calls.addAgent("agent1");
            AssistEndpoints.Session s = AssistEndpoints.of(session.server).createSession(null);
            session.start(session.builder().setSessionToken(s.token).setCorrelationId(s.cid).setAgentName("agent1")
                    .setCobrowseAuthListener(event -> event.acceptCobrowse()));
            AssistSession.await(() -> session.server.uc().calls.agentInCall("agent1", true), 10000, "call established");

            AgentClient agent = session.agent(s.cid);
            AgentClient.Topic screen = agent.requestCobrowse(10000);
            agent.awaitTopic(screen.id, "shared-window", 10000, "interactive", "false", "moveable", "true");

            View popup = shownWindowWith(id(session, "assist_video_end"));
            popup.findViewById(id(session, "assist_menu_button")).performClick();
            AssistSession.idle();
            ListView menu = menuList();
            menu.performItemClick(menu.getChildAt(0), 0, 0);
            ImageView mute = menu.getChildAt(0).findViewById(id(session, "assist_popup_button"));
            assertEquals(session.app.getResources().getIdentifier("assist_unmute_button", "drawable", session.app.getPackageName()),
                    shadowOf(mute.getDrawable()).getCreatedFromResId());

            popup.findViewById(id(session, "assist_video_end")).performClick();
            AssistSession.await(() -> session.events.contains("ended:true"), 5000, "support ended");
            AssistSession.await(() -> !session.server.uc().calls.agentInCall("agent1", false), 5000, "call ended");
        }
    }

    /** A general call error (CallStatusInfo) reaches the app's error listener. */
    @Test
    public void callFailureReachesErrorListener() throws Exception {
        try (AssistSession session = new AssistSession()) {
            session.server.uc().calls.addAgent("agent2");
            List<AssistErrorListener.AssistError> errors = new CopyOnWriteArrayList<>();
            AssistEndpoints.Session s = AssistEndpoints.of(session.server).createSession(null);
            session.start(session.builder().setSessionToken(s.token).setCorrelationId(s.cid).setAgentName("agent2")
                    .setErrorListener(event -> errors.add(event.getError())));
            AssistSession.await(() -> session.server.uc().calls.agentInCall("agent2", true), 10000, "call established");

            session.server.uc().calls.agentSends("agent2", "ERROR", "errorType", "FAILED", "reasonPhrase", "Media failure");
            AssistSession.await(() -> errors.contains(AssistErrorListener.AssistError.CALL_ERROR), 5000, "CALL_ERROR");
        }
    }

    /** The root of a shown window holding a view with this id (the agent video popup). */
    private static View shownWindowWith(int id) {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        throw new AssertionError("agent video popup not shown");
    }

    /** The menu's list, shown in its own popup window. */
    private static ListView menuList() {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ListView list = find(windows.getRootView(name));
            if (list != null && list.getChildCount() == 2) {
                return list;
            }
        }
        throw new AssertionError("menu not shown");
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int id(AssistSession session, String name) {
        return session.app.getResources().getIdentifier(name, "id", session.app.getPackageName());
    }
}
