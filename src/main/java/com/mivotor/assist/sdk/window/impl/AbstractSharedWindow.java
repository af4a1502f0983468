/*
 * Represents one shared window as a subtopic of a parent AED topic. It opens that subtopic and
 * sends screen size and image data as binary messages, each starting with a two-byte type.
 * Incoming agent messages go through a MessageInterpreter, which dispatches them to mouse, drawing
 * and spotlight commands. Annotation subtopics are tracked so that clear and resend messages can
 * reach them. The window topic is null until the open callback fires, so setSize, sendImageData
 * and clearAnnotations depend on open or openPrivateTopic having completed first.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.impl.AssistAEDDelegatingListenerCache;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.commands.ClearDrawingCommand;
import com.mivotor.assist.sdk.agent.commands.DrawCommand;
import com.mivotor.assist.sdk.agent.commands.MouseDownCommand;
import com.mivotor.assist.sdk.agent.commands.MouseMoveCommand;
import com.mivotor.assist.sdk.agent.commands.MouseUpCommand;
import com.mivotor.assist.sdk.agent.commands.SpotlightCommand;
import com.mivotor.assist.sdk.agent.messages.DrawExpression;
import com.mivotor.assist.sdk.agent.messages.Expression;
import com.mivotor.assist.sdk.agent.messages.MouseDownExpression;
import com.mivotor.assist.sdk.agent.messages.MouseMoveExpression;
import com.mivotor.assist.sdk.agent.messages.MouseUpExpression;
import com.mivotor.assist.sdk.agent.messages.SetDrawingExpression;
import com.mivotor.assist.sdk.agent.messages.SpotlightExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AnnotationImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlayListener;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.document.handlers.PushDocumentHandler;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the SharedWindow handed to callers and as the listener for its own topic and for
 * any subtopics it joins. Subclasses extend the set of understood agent messages through
 * addSupportedMessage.
 */
public abstract class AbstractSharedWindow implements SharedWindow, AEDPrivateTopicListener {
    /**
     * Two-byte message-type prefixes, copied into the first two bytes of the size and image
     * messages built below.
     */
    private static final byte[] SCREEN_SIZE_CHANGED_MESSAGE_TYPE = UnsignedShort.asBytes(1001);
    private static final byte[] SCREEN_REPLICATION_MESSAGE_TYPE = UnsignedShort.asBytes(1003);


    private static final String ANNOTATION_TOPIC_NAME = "annotation";
    private static final String SPOTLIGHT_TOPIC_NAME = "spotlight";
    private static final String TAG = "AbstractSharedWindow";

    /**
     * Chunk dimensions passed to the ChunkedImageSender when it is lazily created.
     */
    private static final int CHUNK_WIDTH = 40;
    private static final int CHUNK_HEIGHT = 40;

    /**
     * windowTopic is written only in the open callbacks and read through getTopic, both under
     * windowTopicLock; before a callback runs it is null.
     */
    private final AEDTopic parentTopic;
    private final Object windowTopicLock = new Object();
    private AEDTopic windowTopic;

    /**
     * Optional external listener; each topic event is forwarded to it after this window's own
     * handling, and skipped when it is null.
     */
    private AEDTopicListener aedTopicListener;

    /**
     * One interpreter shared with PushDocumentHandler, the mouse commands and the overlay
     * handlers; every expression registered in this class lands here.
     */
    private MessageInterpreter messageInterpreter = new MessageInterpreter();

    /**
     * Created together on the first mouse listener and reused afterwards, so each mouse expression
     * is registered with the interpreter once.
     */
    private MouseDownCommand mouseDownCommand;
    private MouseMoveCommand mouseMoveCommand;
    private MouseUpCommand mouseUpCommand;

    /**
     * Hold the last size passed to setSize; they stay 0 until setSize succeeds.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Built on first use and set back to null whenever the scale factor changes, so the next send
     * rebuilds it with the new factor.
     */
    private ChunkedImageSender chunkedImageSender;
    private volatile int chunkedImageScaleFactor = 1;
    /**
     * Emptied and refilled with this window and the opener's listener each time a topic opens, so
     * opening again does not leave listeners from an earlier open attached.
     */
    private final AssistAEDDelegatingListenerCache topicListenerCache = new AssistAEDDelegatingListenerCache();
    protected AssistCore core;
    private AssistConfig config;
    private boolean isInteractive;
    /**
     * Annotation subtopics keyed by topic id: added in setupAnnotationOverlay, removed in
     * onSubtopicClosed and iterated by clearAnnotations.
     */
    private ConcurrentHashMap<Integer, AEDTopic> annotationTopics;

    private final PushDocumentHandler pushDocumentHandler;

    /**
     * The PushDocumentHandler is built before any topic exists. Its TopicData therefore calls
     * getTopic on each use rather than capturing a value, so it sees the window topic once an open
     * callback has stored it.
     */
    protected AbstractSharedWindow(AEDTopic parentTopic, AssistCore core, AssistConfig config, boolean interactive) {
        this.parentTopic = parentTopic;
        this.core = core;
        this.config = config;
        this.isInteractive = interactive;
        annotationTopics = new ConcurrentHashMap<>();

        pushDocumentHandler = new PushDocumentHandler(messageInterpreter, core, config,
            new PushDocumentHandler.TopicData() {
                                                   @Override
                                                   public AEDTopic getTopic() {
                                                       return AbstractSharedWindow.this.getTopic();
                                                   }
                                               }
        );




    }

    protected AEDTopic getParentTopic() {
        return parentTopic;
    }

    public PushDocumentHandler getPushDocumentHandler() {
        return pushDocumentHandler;
    }

    /**
     * Lets subclasses register extra expressions with the same interpreter that onMessageReceived
     * uses.
     */
    protected void addSupportedMessage(Expression expression) {
        messageInterpreter.addMessageExpression(expression);
    }


    /**
     * Same sequence as open, but opens a private subtopic restricted by the given per-participant
     * permissions.
     */
    @Override
    public void openPrivateTopic(final OnSharedWindowOpenedListener listener, Map<Integer, AEDTopicPermission> participantPermissions) {
        parentTopic.openPrivateSubtopic(getMetadata(), new OnAEDTopicOpenedListener() {
            @Override
            public void onTopicOpened(AEDTopic topic) {
                Log.v(TAG, "Shared Window topic opened: " + topic.getMetadata().get("type"));

                // The topic is stored before the listeners are wired and before onOpened, so code
                // run from onOpened can already call getTopic, setSize or sendImageData.
                synchronized (windowTopicLock) {
                    windowTopic = topic;
                }

                // Drops the listeners from any earlier open; without this a second open would
                // deliver each event twice.
                topicListenerCache.removeListeners();

                topicListenerCache.addListener(AbstractSharedWindow.this);
                topicListenerCache.addListener(listener);
                // The cache is bound to the new topic only after both listeners are in place.
                topicListenerCache.setTopic(topic);

                listener.onOpened(AbstractSharedWindow.this);

            }
        }, participantPermissions);
    }

    /**
     * Opens a public subtopic whose metadata comes from getMetadata, i.e. type "shared-window"
     * plus the interactive flag.
     */
    @Override
    public void open(final OnSharedWindowOpenedListener listener) {
        parentTopic.openSubtopic(getMetadata(), new OnAEDTopicOpenedListener() {
            @Override
            public void onTopicOpened(AEDTopic topic) {
                Log.v(TAG, "Shared Window topic opened: " + topic.getMetadata().get("type"));

                synchronized (windowTopicLock) {
                    windowTopic = topic;
                }

                topicListenerCache.removeListeners();
                topicListenerCache.addListener(AbstractSharedWindow.this);
                topicListenerCache.addListener(listener);
                topicListenerCache.setTopic(topic);

                listener.onOpened(AbstractSharedWindow.this);

            }
        });
    }

    /**
     * Leaves the window topic if one was opened; before the open callback this does nothing. The
     * stored topic is not cleared.
     */
    @Override
    public void close() {
        if(getTopic() != null) {
            getTopic().leave(null);
        }
    }

    @Override
    public void sendImageChunked(Bitmap image) {
        sendImageChunked(image, false);
    }

    /**
     * The forceResend flag is passed straight to the lazily created sender.
     */
    @Override
    public void sendImageChunked(Bitmap image, boolean forceResend) {
        getChunkedImageSender().sendImage(image, forceResend);
    }

    /**
     * Builds a 12-byte header followed by the raw image bytes. Bytes 0–1 hold the type, 2–3 the x
     * offset, 4–5 the y offset, 6–7 the original chunk width, 8–9 the original chunk height and
     * 10–11 the image type id. For example, a 500-byte image yields a 512-byte message. It must
     * only be called after the window topic has opened.
     */
    @Override
    public void sendImageData(byte[] rawImage, int xOffset, int yOffset, int originalChunkWidth, int originalChunkHeight, WindowImageType imageType) {
        byte[] headerBytes = new byte[12];
        headerBytes[0] = SCREEN_REPLICATION_MESSAGE_TYPE[0];
        headerBytes[1] = SCREEN_REPLICATION_MESSAGE_TYPE[1];
        byte[] xOffsetBytes = UnsignedShort.asBytes(xOffset);
        byte[] yOffsetBytes = UnsignedShort.asBytes(yOffset);
        headerBytes[2] = xOffsetBytes[0];
        headerBytes[3] = xOffsetBytes[1];
        headerBytes[4] = yOffsetBytes[0];
        headerBytes[5] = yOffsetBytes[1];

        byte[] originalWidth = UnsignedShort.asBytes(originalChunkWidth);
        byte[] originalHeight = UnsignedShort.asBytes(originalChunkHeight);
        headerBytes[6] = originalWidth[0];
        headerBytes[7] = originalWidth[1];
        headerBytes[8] = originalHeight[0];
        headerBytes[9] = originalHeight[1];
        headerBytes[10] = imageType.getId()[0];
        headerBytes[11] = imageType.getId()[1];

        byte[] message = new byte[headerBytes.length + rawImage.length];
        System.arraycopy(headerBytes, 0, message, 0, headerBytes.length);
        System.arraycopy(rawImage, 0, message, headerBytes.length, rawImage.length);

        getTopic().sendMessage(message);
    }

    /**
     * Encodes the chunk as PNG and sends it via the byte-array overload. PNG is lossless, so the
     * quality value 90 has no effect. A failure to close the in-memory stream is only logged,
     * because the bytes have already been taken.
     */
    @Override
    public void sendImageData(Bitmap chunk, int xOffset, int yOffset, int originalChunkWidth, int originalChunkHeight, WindowImageType imageType) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        chunk.compress(Bitmap.CompressFormat.PNG , 90, bos);
        byte[] chunkedImageBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close tmp byte stream buffer when creating screenshot chunk", e);
        }
        sendImageData(chunkedImageBytes, xOffset, yOffset, originalChunkWidth, originalChunkHeight, imageType);
    }

    /**
     * The first listener creates the three commands and registers their expressions. Later
     * listeners are added to those same commands, so no expression is registered twice.
     */
    @Override
    public void addOnAgentMouseEventListener(OnMouseEventListener listener) {
        if(mouseDownCommand == null) {
            mouseDownCommand = new MouseDownCommand(listener);
            mouseUpCommand = new MouseUpCommand(listener);
            mouseMoveCommand = new MouseMoveCommand(listener);

            messageInterpreter.addMessageExpression(new MouseDownExpression(mouseDownCommand));
            messageInterpreter.addMessageExpression(new MouseUpExpression(mouseUpCommand));
            messageInterpreter.addMessageExpression(new MouseMoveExpression(mouseMoveCommand));
        } else {
            mouseDownCommand.addMouseEventListener(listener);
            mouseUpCommand.addMouseEventListener(listener);
            mouseMoveCommand.addMouseEventListener(listener);
        }
    }

    /**
     * Sends a 6-byte message made of the type, then width, then height, two bytes each;
     * setSize(1080, 1920) sends the type bytes followed by asBytes(1080) and asBytes(1920). The
     * fields are updated only after sendMessage returns, so a failed send keeps the old size.
     */
    @Override
    public void setSize(int width, int height) {
        byte[] b = new byte[6];
        b[0] = SCREEN_SIZE_CHANGED_MESSAGE_TYPE[0];
        b[1] = SCREEN_SIZE_CHANGED_MESSAGE_TYPE[1];
        byte[] x = UnsignedShort.asBytes(width);
        byte[] y = UnsignedShort.asBytes(height);
        b[2] = x[0];
        b[3] = x[1];
        b[4] = y[0];
        b[5] = y[1];

        getTopic().sendMessage(b);

        this.width = width;
        this.height = height;
    }

    /**
     * A new map on each call. Its "type" value is what onTopicReconnected matches as
     * "shared-window" for this window's own topic.
     */
    @Override
    public Map getMetadata() {
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("type", "shared-window");
        metadata.put("interactive", isInteractive);
        return metadata;
    }

    /**
     * Read under the same lock used by the open callbacks, so another thread sees the topic once
     * it has been stored.
     */
    @Override
    public AEDTopic getTopic() {
        synchronized (windowTopicLock) {
            return windowTopic;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setAEDTopicListener(AEDTopicListener listener) {
        this.aedTopicListener = listener;
    }

    /**
     * The interpreter runs first so that agent commands take effect before the external listener
     * sees the raw bytes.
     */
    @Override
    public void onMessageReceived(byte[] message, AEDParticipant source, AEDTopic topic) {
        messageInterpreter.interpretAgentCommand(message, source, topic);
        if(aedTopicListener != null) {
            aedTopicListener.onMessageReceived(message, source, topic);
        }
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
        if(aedTopicListener != null) {
            aedTopicListener.onParticipantJoined(participant, topic);
        }
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        if(aedTopicListener != null) {
            aedTopicListener.onParticipantLeft(participant, topic);
        }
    }

    /**
     * Removing a closed annotation topic from the map stops clearAnnotations from sending to it.
     */
    @Override
    public void onSubtopicClosed(AEDTopic topic) {
        if(aedTopicListener != null) {
            aedTopicListener.onSubtopicClosed(topic);
        }
        if(ANNOTATION_TOPIC_NAME.equals(topic.getMetadata().get("type"))){
            annotationTopics.remove(topic.getId());
        }
    }

    /**
     * Annotation and spotlight subtopics get their handlers registered before the topic is joined
     * and this window set as its listener, so their messages can be interpreted from the start.
     * Subtopics of any other type are still joined as "consumer" and forwarded, but get no overlay
     * setup.
     */
    @Override
    public void onSubtopicOpened(AEDTopic topic) {
        String subTopicType = (String)topic.getMetadata().get("type");
        Log.v(TAG, "onSubtopicOpened: " + subTopicType);
        if (ANNOTATION_TOPIC_NAME.equals(subTopicType)) {
            setupAnnotationOverlay(topic);
        } else if (SPOTLIGHT_TOPIC_NAME.equals(subTopicType)) {
            setupSpotlightOverlay();
        }

        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("role", "consumer");
        topic.join(metadata);
        topic.setListener(this);
        if(aedTopicListener != null) {
            aedTopicListener.onSubtopicOpened(topic);
        }
    }

    /**
     * Records the topic and routes a cleared overlay back to clearAnnotations. It then hands the
     * client listener an annotation context and registers the draw and clear-drawing expressions
     * against the overlay's view.
     */
    private void setupAnnotationOverlay(AEDTopic topic) {
        annotationTopics.put(topic.getId(), topic);
        AssistAnnotationOverlay annotationOverlay = core.getOverlayManager().getAnnotationsOverlay();
        setupAnnotationOverlayListener(annotationOverlay);
        AnnotationContextImpl annotationContext = new AnnotationContextImpl(annotationOverlay);

        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();

        setupDrawingExpressions(annotationOverlay);
        setupAssistAnnotationListener(annotationOverlay, annotationView, annotationContext);
            messageInterpreter.addMessageExpression(new DrawExpression(new DrawCommand(annotationView)));

        messageInterpreter.addMessageExpression(new SetDrawingExpression(new ClearDrawingCommand(annotationOverlay)));
    }

    /**
     * When annotations are cleared on the overlay, a clear message goes out to every tracked
     * annotation topic.
     */
    private void setupAnnotationOverlayListener(AssistAnnotationOverlay annotationOverlay) {
        annotationOverlay.setAnnotationListener(new AssistAnnotationOverlayListener() {
            @Override
            public void onAnnotationsCleared() {
                AbstractSharedWindow.this.clearAnnotations();
            }
        });
    }

    /**
     * Runs only when the config supplies an annotation listener. The listener receives the context
     * through annotationContextInitialised before the overlay is given that context.
     */
    private void setupAssistAnnotationListener(AssistAnnotationOverlay annotationOverlay, AnnotationDrawableView annotationView, AnnotationContextImpl annotationContext) {
        AssistAnnotationListener clientAssistAnnotationListener = config.getAnnotationListener();
        if(clientAssistAnnotationListener != null) {
            annotationView.setAssistAnnotationListener(clientAssistAnnotationListener);
            clientAssistAnnotationListener.annotationContextInitialised(annotationContext);
            annotationOverlay.setAnnotationContext(annotationContext, clientAssistAnnotationListener);
        }
    }

    private void setupDrawingExpressions(AssistAnnotationOverlay annotationOverlay) {
        messageInterpreter.addMessageExpression(new DrawExpression(new DrawCommand(annotationOverlay.getAnnotationView())));
        messageInterpreter.addMessageExpression(new SetDrawingExpression(new ClearDrawingCommand(annotationOverlay)));
    }

    /**
     * Lets spotlight messages from the agent drive the spotlight overlay.
     */
    private void setupSpotlightOverlay() {
        AssistSpotlightOverlay spotlightOverlay = core.getOverlayManager().getSpotlightOverlay();
        messageInterpreter.addMessageExpression(new SpotlightExpression(new SpotlightCommand(spotlightOverlay)));
    }

    /**
     * When the overlay manager is absent, the sender is built with a null annotation overlay. Once
     * built, each screen update it reports clears all annotations on the overlay.
     */
    private ChunkedImageSender getChunkedImageSender() {
        if (chunkedImageSender == null) {
            AssistAnnotationOverlay annotationOverlay = null;
            final AssistOverlayManager overlayManager = core.getOverlayManager();
            if (overlayManager != null) {
                annotationOverlay = overlayManager.getAnnotationsOverlay();
            }

            chunkedImageSender = new ChunkedImageSender(this, CHUNK_WIDTH, CHUNK_HEIGHT,chunkedImageScaleFactor, annotationOverlay);
            chunkedImageSender.setOnScreenUpdateListener(new OnScreenUpdateListener() {
                @Override
                public void onScreenUpdate() {
                    Log.v(TAG, "clear Annotations");
                    overlayManager.getAnnotationsOverlay().clearAllAnnotations();
                }
            });
        }
        return chunkedImageSender;
    }

    /**
     * Discarding the sender drops any state it held; the next sendImageChunked builds a new one
     * with this factor.
     */
    @Override
    public void setChunkedImageScaleFactor(int chunkedImageScaleFactor) {
        this.chunkedImageScaleFactor = chunkedImageScaleFactor;
        chunkedImageSender = null;
    }

    /**
     * Public entry point for the same broadcast as clearAnnotations.
     */
    public void onAnnotationsCleared() {
        clearAnnotations();
    }

    /**
     * The clear message is only the two SET_DRAWING_TYPE bytes with no payload, sent once per
     * tracked annotation topic. With no tracked topics nothing is sent.
     */
    @Override
    public void clearAnnotations() {
        for (Map.Entry<Integer, AEDTopic> topic : annotationTopics.entrySet()) {
            byte[] message = UnsignedShort.asBytes(SetDrawingExpression.SET_DRAWING_TYPE);
            topic.getValue().sendMessage(message);
        }
    }

    /**
     * Delegates to the PushDocumentHandler, which reaches the window topic through its TopicData.
     */
    public void displayWebPage(String url)  {
        core.getAssistServiceClass();
        pushDocumentHandler.displayWebPage(url);
    }

    /**
     * Permission changes need no action in this class.
     */
    @Override
    public void permissionChangedForParticipant(AEDTopicPermission newPermissions, AEDParticipant participant) {

    }

    /**
     * Private subtopic openings need no action in this class.
     */
    @Override
    public void onPrivateSubtopicOpened(AEDTopic subtopic) {

    }

    /**
     * After a reconnect, an annotation topic is resent the current annotations and the window's
     * own "shared-window" topic clears the additional overlays. Topics of other types are only
     * logged.
     */
    @Override
    public void onTopicReconnected(AEDTopic topic) {
        String topicType = (String)topic.getMetadata().get("type");
        Log.v(TAG, "AbstractSharedWindow " + "onSubtopicReconnected: " + topicType);
        if (ANNOTATION_TOPIC_NAME.equals(topicType)) {
            Log.v(TAG, "Sending annotations to agent on topic: " + topic.getId());
            sendAnnotationsToAgent(topic);
        }else if ("shared-window".equals(topicType)) {
            core.getOverlayManager().clearAdditionalOverlays();
        }
    }

    /**
     * With no annotations, sends the bare SET_DRAWING_TYPE bytes, the same message
     * clearAnnotations uses. Otherwise it sends one message per annotation list: the type bytes
     * followed by the UTF-8 bytes of the built path string. For example, a single list of two
     * annotations with 30-byte and 20-byte paths gives a 52-byte message.
     */
    public void sendAnnotationsToAgent(AEDTopic topic) {
        Map<Integer, List<Annotation>> annotations = core.getOverlayManager().getAnnotationsOverlay().getAnnotationView().getAnnotations();

        byte[] messageTypeBytes = UnsignedShort.asBytes(SetDrawingExpression.SET_DRAWING_TYPE);
        if (annotations.isEmpty()) {
            Log.v(TAG, "sending message empty annos");
            topic.sendMessage(messageTypeBytes);
        } else {

            StringBuilder annotationPath = new StringBuilder();

            for (List<Annotation> annoList : annotations.values()) {
                AnnotationImpl annotationImpl;
                int annSize = annoList.size();
                for (int j = 0; j < annSize; j++) {
                    annotationImpl = (AnnotationImpl)annoList.get(j);
                    annotationPath.append(annotationImpl.getSvgXmlPath());
                }
                Log.v(TAG, "Annotation path: " + annotationPath.toString());

                byte[] annotationPathBytes;
                try {
                    // UTF-8 is a charset every Java platform must support, so this catch exists
                    // only to satisfy the checked exception.
                    annotationPathBytes = annotationPath.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Exception decoding String to UTF-8");
                }

                byte[] annotationMsgBytes = new byte[messageTypeBytes.length + annotationPathBytes.length];

                System.arraycopy(messageTypeBytes, 0, annotationMsgBytes, 0, messageTypeBytes.length);
                System.arraycopy(annotationPathBytes, 0, annotationMsgBytes, messageTypeBytes.length, annotationPathBytes.length);

                topic.sendMessage(annotationMsgBytes);
            }


        }
    }
}
