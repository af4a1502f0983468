package com.mivotor.assist.sdk.mouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.mivotor.assist.sdk.AssistSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import stub.agent.AgentClient;

/** The agent's mouse events reach the app's views; the remote back button. */
@RunWith(RobolectricTestRunner.class)
public class AgentMouseTest {

    @Test
    public void agentClicksButtonAndBackButton() throws Exception {
        try (AssistSession session = new AssistSession()) {
            AtomicInteger clicks = new AtomicInteger();
            Button button = new Button(session.activity);
            button.setText("OK");
            button.setOnClickListener(v -> clicks.incrementAndGet());
            session.content.addView(button, 300, 150);
            AgentClient.Topic screen = session.cobrowse(session.builder());
            AgentClient agent = session.agent;

            int[] p = session.agentPoint(button);
            agent.send(screen.id, 3001, AgentClient.u16s(p[0], p[1]));
            agent.send(screen.id, 3002, AgentClient.u16s(p[0], p[1]));
            AssistSession.await(() -> clicks.get() == 1, 5000, "button click");

            // the back-button window: a moveable window in the screen share showing a PNG (type 1)
            agent.await(() -> agent.messages(-1, 1003).stream().anyMatch(m -> m.u16(10) == 1), 5000, "back button image");
            AgentClient.Received backImage = agent.messages(-1, 1003).stream().filter(m -> m.u16(10) == 1).findFirst().get();
            AgentClient.Topic back = agent.topic(backImage.topic);
            assertEquals(screen.id, back.parent);
            assertEquals("true", back.metadata.get("moveable"));
            agent.send(back.id, 3001, AgentClient.u16s(5, 5));
            AssistSession.await(() -> session.activity.isFinishing(), 5000, "onBackPressed");
            assertTrue(session.activity.isFinishing());
        }
    }
}
