package com.mivotor.assist.sdk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.mivotor.assist.sdk.AssistSession;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.permissions.Agent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.agent.AgentClient;
import stub.server.AssistEndpoints;

/** The agent asks to co-browse, the user accepts, the agent gets the screen. */
@RunWith(RobolectricTestRunner.class)
public class CobrowseTest {

    @Test
    public void agentRequestAcceptedInDialogGetsScreenTiles() throws Exception {
        try (AssistSession session = new AssistSession()) {
            // the views are drawn unmasked: a masked view needs Robolectric's native graphics (setPixels
            // on the capture), which Linux on Arm lacks; PermissionChecker's choice is in AssistRulesTest
            block(session, Color.YELLOW);
            AssistEndpoints.Session s = AssistEndpoints.of(session.server).createSession(null);
            session.start(session.builder().setSessionToken(s.token).setCorrelationId(s.cid));
            AgentClient agent = session.agent(s.cid);

            AgentClient.Topic screen = agent.requestCobrowse(10000);
            AssistSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000, "consent dialog");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            agent.await(() -> agent.messages(screen.id, 1001).stream().anyMatch(m -> m.u16(2) > 0 && m.u16(4) > 0),
                    10000, "screen size");
            agent.awaitMessage(screen.id, 8002, 5000);
            assertEquals(2, agent.awaitMessage(screen.id, 1003, 10000).u16(10));

            Assist.pauseCobrowse();
            agent.awaitMessage(screen.id, 8001, 5000);
            int returned = agent.messages(screen.id, 8002).size();
            Assist.resumeCobrowse();
            agent.await(() -> agent.messages(screen.id, 8002).size() > returned, 5000, "8002 after resume");
        }
    }

    /** The app's own agent listener allows the requesting agent, later disallows it. */
    @Test
    public void appAllowsAndDisallowsAgent() throws Exception {
        try (AssistSession session = new AssistSession()) {
            List<Agent> requested = new CopyOnWriteArrayList<>();
            AssistConfigBuilder builder = session.builder();
            builder.setAgentCobrowseListener(new AssistAgentCobrowseListener() {
                @Override
                public void agentRequestedCobrowse(Agent agent) {
                    requested.add(agent);
                    Assist.allowCobrowseForAgent(agent);
                }

                @Override
                public void agentJoinedCobrowse(Agent agent) {
                }

                @Override
                public void agentLeftCobrowse(Agent agent) {
                }

                @Override
                public void agentJoinedSession(Agent agent) {
                }

                @Override
                public void agentLeftSession(Agent agent) {
                }
            });
            AssistEndpoints.Session s = AssistEndpoints.of(session.server).createSession(null);
            session.start(builder.setSessionToken(s.token).setCorrelationId(s.cid));
            AgentClient agent = session.agent(s.cid);
            AgentClient.Topic screen = agent.requestCobrowse(10000);
            agent.awaitMessage(screen.id, 1003, 10000);
            assertEquals(AgentClient.ALLOWED, screen.myPermission);

            Assist.disallowCobrowseForAgent(requested.get(0));
            agent.await(() -> screen.myPermission == AgentClient.DENIED, 5000, "DENIED");
        }
    }

    private static View block(AssistSession session, int color) {
        TextView view = new TextView(session.activity);
        view.setBackgroundColor(color);
        session.content.addView(view, 200, 120);
        return view;
    }

}
