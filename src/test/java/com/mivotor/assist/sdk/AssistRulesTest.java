package com.mivotor.assist.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.impl.AEDMessageInterpreter;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.overlay.view.impl.AssistRelativeLayout;
import com.mivotor.assist.sdk.parser.AnnotationXmlParser;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rules the jobs rest on: AED frames, private and marked views, annotation paths, content types, redraw callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AssistRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aedFrameNeedsSixBytes() {
        AEDMessageInterpreter interpreter = new AEDMessageInterpreter(new AEDRootTopic(null));
        interpreter.interpretMessage(new byte[] {(byte) 200, 0, 0, 0, 0, 0}); // the server's pong: ignored
        try {
            interpreter.interpretMessage(new byte[] {(byte) 200, 0, 0, 0});
            fail("a 4-byte frame was read");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // why the server's pong must be at least six bytes
        }
    }

    @Test
    public void privateAndMarkedViewsAreMasked() {
        PermissionChecker checker = new PermissionChecker(app);
        View view = new View(app);
        assertFalse(PermissionChecker.isPrivateTagSet(view));
        view.setTag(Assist.PRIVATE_VIEW_TAG, Boolean.FALSE);
        assertFalse(PermissionChecker.isPrivateTagSet(view));
        view.setTag(Assist.PRIVATE_VIEW_TAG, true);
        assertTrue(PermissionChecker.isPrivateTagSet(view));

        View marked = new View(app);
        assertTrue(checker.isPermissionMarkerInPermissionSet(marked, Collections.singleton("default")));
        int permissionsId = app.getResources().getIdentifier(Assist.PERMISSIONS_RES_ID_KEY, "id", app.getPackageName());
        marked.setTag(permissionsId, "secret");
        assertFalse(checker.isPermissionMarkerInPermissionSet(marked, Collections.singleton("default")));
    }

    @Test
    public void annotationPathDataBecomesAPath() throws Exception {
        Annotation annotation = new AnnotationXmlParser().parse(
                "<path d=\"M10,10h40v20 l-40 0z m0,30 c0 10 20 10 20 0 s20-10 20 0 q10-20 20 0 t20 0"
                        + " a10 10 0 0 1 20 0\" stroke=\"#00ff00\" stroke-width=\"2\" stroke-opacity=\"0.5\"/>");
        RectF bounds = new RectF();
        annotation.getPath().computeBounds(bounds, false);
        // control-point bounds: the cubic and reflected controls reach y=60 and y=30, the arc ends at x=110
        assertEquals(new RectF(10, 10, 110, 60), bounds);

        Annotation broken = new AnnotationXmlParser().parse("<path d=\"M5-5.5.5L20 x\" stroke=\"#000000\"/>");
        broken.getPath().computeBounds(bounds, false);
        assertEquals(new RectF(5, -5.5f, 5, -5.5f), bounds);
    }

    @Test
    public void onlyImagesPdfAndUrlsAreValidContentTypes() {
        assertTrue(new SharedItem(1, "image/png").isValidType());
        assertTrue(new SharedItem(1, "application/pdf").isValidType());
        assertTrue(new SharedItem(1, "url").isValidType());
        assertFalse(new SharedItem(1, "text/html").isValidType());
    }

    /** update() reaches the view-changed listener on the main thread. */
    @Test
    public void documentLayoutUpdateCallsListenerOnMainThread() throws Exception {
        AssistRelativeLayout layout = new AssistRelativeLayout(app);
        List<View> changed = new CopyOnWriteArrayList<>();
        layout.setOnViewChangedListener(view -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            changed.add(view);
        });
        Thread bridge = new Thread(layout::update);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(layout), changed);
    }
}
