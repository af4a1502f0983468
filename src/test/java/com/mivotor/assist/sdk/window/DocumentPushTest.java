package com.mivotor.assist.sdk.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.mivotor.assist.sdk.AssistSession;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;
import com.mivotor.assist.sdk.core.AssistSharedDocumentListener;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.agent.AgentClient;
import stub.server.AssistEndpoints;

/** Documents pushed by the agent (URL, socket) and shared by the app. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPushTest {

    @Test
    public void agentPushesDocumentsAndAppSharesOne() throws Exception {
        try (AssistSession session = new AssistSession()) {
            byte[] png = png(Color.GREEN);
            AssistEndpoints.of(session.server).publish("/assistserver/docs/green.png", "image/png", png);
            List<String> events = new CopyOnWriteArrayList<>();
            AgentClient.Topic screen = session.cobrowse(session.builder()
                    .setSharedDocumentAuthHandler(event -> event.acceptDocument())
                    .setSharedDocumentReceivedListener(new AssistSharedDocumentReceivedListener() {
                        @Override
                        public void onDocumentReceived(AssistSharedDocument document) {
                            events.add("received:" + document.getId());
                        }

                        @Override
                        public void onError(AssistSharedDocument document) {
                            events.add("error:" + document.getId());
                        }

                        @Override
                        public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
                            events.add("closed:" + event.getSharedDocument().getId() + ":" + event.getSource());
                        }
                    }));
            AgentClient agent = session.agent;

            // by URL, relative to the server: accepted (4006), opened in a window (4008), image sent
            agent.send(screen.id, 4001, AgentClient.u16s(7), AgentClient.utf8("/assistserver/docs/green.png"));
            assertEquals(7, agent.awaitMessage(screen.id, 4006, 5000).u16(2));
            assertEquals(7, agent.awaitMessage(screen.id, 4008, 10000).u16(2));
            AgentClient.Topic window = agent.awaitTopic(screen.id, "shared-window", 5000, "closeable", "true");
            agent.awaitMessage(window.id, 1003, 5000);
            agent.send(window.id, 1002, AgentClient.u16s(30, 40));
            agent.send(window.id, 1004);
            AssistSession.await(() -> events.contains("closed:7:AGENT"), 5000, "document closed by the agent");

            // over the socket: start, consent, chunk, end
            agent.clearMessages();
            agent.send(screen.id, 4003, AgentClient.u16s(8), AgentClient.utf8("image/png"));
            assertEquals(8, agent.awaitMessage(screen.id, 4006, 5000).u16(2));
            agent.send(screen.id, 4004, AgentClient.u16s(8), png);
            agent.send(screen.id, 4005, AgentClient.u16s(8));
            assertEquals(8, agent.awaitMessage(screen.id, 4008, 10000).u16(2));

            // the app shares one; an unsupported type is refused
            List<String> shared = new CopyOnWriteArrayList<>();
            Assist.getDocumentShareManager().shareDocument(new ByteArrayInputStream(png), "image/png",
                    new AssistSharedDocumentListener() {
                        @Override
                        public void onOpened(AssistSharedDocument document) {
                            shared.add("opened");
                        }

                        @Override
                        public void onError(AssistSharedDocument document) {
                            shared.add("error");
                        }

                        @Override
                        public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
                            shared.add("closed:" + event.getSource());
                        }
                    });
            AssistSession.await(() -> shared.contains("opened"), 10000, "shared document opened");
            try {
                Assist.getDocumentShareManager().shareDocument(new ByteArrayInputStream(png), "text/plain", null);
                fail("text/plain accepted");
            } catch (AssistInvalidContentTypeException e) {
                assertEquals("text/plain", e.getContentType());
            }
        }
    }

    /** A web-link window is closeable, so the agent can close it (1004). */
    @Test
    public void agentClosesWebLinkWindow() throws Exception {
        try (AssistSession session = new AssistSession()) {
            AssistEndpoints.of(session.server).publish("/assistserver/docs/page.html", "text/html",
                    AgentClient.utf8("<html><body>Terms</body></html>"));
            List<String> events = new CopyOnWriteArrayList<>();
            AgentClient.Topic screen = session.cobrowse(session.builder()
                    .setSharedDocumentAuthHandler(event -> event.acceptDocument())
                    .setSharedDocumentReceivedListener(new AssistSharedDocumentReceivedListener() {
                        @Override
                        public void onDocumentReceived(AssistSharedDocument document) {
                            events.add("received");
                        }

                        @Override
                        public void onError(AssistSharedDocument document) {
                        }

                        @Override
                        public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
                            events.add("closed:" + event.getSource());
                        }
                    }));
            AgentClient agent = session.agent;

            long resizeThreads = resizeThreads();
            agent.send(screen.id, 4001, AgentClient.u16s(9), AgentClient.utf8("/assistserver/docs/page.html"));
            AgentClient.Topic window = agent.awaitTopic(screen.id, "shared-window", 10000, "closeable", "true");
            agent.awaitOthersIn(window, 5000);
            AssistSession.await(() -> events.contains("received"), 5000, "web link shown");
            agent.send(window.id, 1004);
            AssistSession.await(() -> events.contains("closed:AGENT"), 5000, "web link closed by the agent");
            AssistSession.await(() -> resizeThreads() == resizeThreads, 5000, "the window's resize thread ended");
        }
    }

    private static long resizeThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ResizerWorker")).count();
    }

    /** A small real PNG, made without Android graphics (Robolectric's default mode keeps no pixels). */
    private static byte[] png(int color) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
