package com.mivotor.assist.sdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.AssistSession;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationContext;
import com.mivotor.assist.sdk.core.AssistApplication;
import com.mivotor.assist.sdk.overlay.impl.AssistSpotlightOverlayImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.agent.AgentClient;

/** The agent draws and clears annotations and shows a spotlight. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationTest {

    @Test
    public void agentDrawsClearsAndSpotlights() throws Exception {
        try (AssistSession session = new AssistSession()) {
            List<Annotation> drawn = new CopyOnWriteArrayList<>();
            List<String> cleared = new CopyOnWriteArrayList<>();
            AgentClient.Topic screen = session.cobrowse(session.builder().setAnnotationListener(new AssistAnnotationListener() {
                @Override
                public void newAnnotation(Annotation annotation, String topicName) {
                    drawn.add(annotation);
                }

                @Override
                public void annotationContextInitialised(AnnotationContext context) {
                }

                @Override
                public void annotationsCleared() {
                    cleared.add("cleared");
                }

                @Override
                public void annotationContextEnded(AnnotationContext context) {
                }
            }));
            AgentClient agent = session.agent;

            AgentClient.Topic annotations = agent.openSubtopic(screen.id, "{\"type\":\"annotation\"}", 5000);
            agent.awaitOthersIn(annotations, 5000);
            agent.send(annotations.id, 2002, AgentClient.utf8(
                    "<path d=\"M10 20 L110 220\" stroke=\"#ff0000\" stroke-width=\"4\" stroke-opacity=\"1\"/>"));
            AssistSession.await(() -> drawn.size() == 1, 5000, "annotation");
            assertEquals(Color.RED, drawn.get(0).getStrokeColour() | 0xFF000000);
            RectF bounds = new RectF();
            drawn.get(0).getPath().computeBounds(bounds, true);
            assertEquals(new RectF(10, 20, 110, 220), bounds);

            agent.send(annotations.id, 2001);
            AssistSession.await(() -> !cleared.isEmpty(), 5000, "annotations cleared");

            AgentClient.Topic spotlight = agent.openSubtopic(screen.id, "{\"type\":\"spotlight\"}", 5000);
            agent.awaitOthersIn(spotlight, 5000);
            ViewGroup dots = (ViewGroup) ((AssistSpotlightOverlayImpl) ((AssistApplication) session.app).getAssistCore()
                    .getOverlayManager().getSpotlightOverlay()).getOverlayContent();
            List<View> shown = new CopyOnWriteArrayList<>();
            dots.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    shown.add(child);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
            agent.send(spotlight.id, 9001, AgentClient.u16s(150, 250));
            AssistSession.await(() -> !shown.isEmpty(), 5000, "spotlight");
            assertEquals(150f, shown.get(0).getX() + shown.get(0).getLayoutParams().width / 2f, 1f);
        }
    }
}
