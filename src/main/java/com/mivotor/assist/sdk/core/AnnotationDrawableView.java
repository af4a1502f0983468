/*
 * Draws annotations into an off-screen bitmap that the view displays. New annotations are stored
 * per topic id, painted onto the bitmap's canvas and reported to the listener on the main thread.
 * Clearing a topic removes its list, wipes the bitmap and repaints the remaining topics, and a
 * size change creates a new bitmap and repaints everything.
 */
package com.mivotor.assist.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AnnotationDrawableView extends View {

    private static final String TAG = AnnotationDrawableView.class.getSimpleName();

    //drawing path
    private ConcurrentHashMap<Integer, List<Annotation>> annotations;
    private Paint drawPaint;
    private final WindowManager windowManager;

    //canvas
    private Canvas drawCanvas;
    //canvas bitmap
    private Bitmap canvasBitmap;
    private Paint canvasPaint;
    private final Object lock = new Object();

    private AssistAnnotationListener assistAnnotationListener;

    public AnnotationDrawableView(final Context context) {
        super(context);
        this.annotations = new ConcurrentHashMap<>();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setupDrawing();
    }

    public void setAssistAnnotationListener(AssistAnnotationListener assistAnnotationListener) {
        this.assistAnnotationListener = assistAnnotationListener;
    }

    private void setupDrawing() {
        setAnnotationPaint();
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void setAnnotationPaint() {
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only copies the cached bitmap; paths are drawn into it elsewhere, so onDraw does not
        // redraw each annotation.
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize discards the old bitmap, so every stored annotation is drawn again onto the new
        // one.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        drawAllAnnotations();
    }

    /**
     * The annotation is stored before drawing so that later repaints include it; invalidate() then
     * schedules onDraw to show the updated bitmap.
     */
    public void drawNewAnnotation(Annotation annotation, String annotationSource, int topicId) {
        addPathToAnnotationMap(annotation, topicId);
        drawAnnotationOnCanvas(annotation);
        postNewAnnotationCallBackToLooper(annotation, annotationSource);
        invalidate();
    }

    private void drawAnnotationOnCanvas(Annotation annotation) {
        setAnnotationPaint(annotation);
        drawCanvas.drawPath(annotation.getPath(), drawPaint);
    }

    private void addPathToAnnotationMap(Annotation annotation, int topicId) {
        synchronized (lock) {
            // The first annotation for a topic creates its list; later ones append to it.
            if (annotations.containsKey(topicId)) {
                List<Annotation> existingPaths = annotations.get(topicId);
                existingPaths.add(annotation);
            } else {
                List<Annotation> paths = new ArrayList<>();
                paths.add(annotation);
                annotations.put(topicId, paths);
            }
        }
    }

    private void setAnnotationPaint(Annotation annotation) {
        // setColor also sets alpha from the colour, so setAlpha must come after it; for example,
        // an opaque red with opacity 128 draws half-transparent.
        drawPaint.setColor(annotation.getStrokeColour());
        drawPaint.setAlpha(annotation.getStrokeOpacity());
        drawPaint.setStrokeWidth(annotation.getStrokeWidth());
    }

    //clear drawing for topic, then redraw the remaining annotations
    public void clearDrawingForTopic(int topicId) {
        // Example: with topic 5 holding two annotations and topic 7 one, clearing topic 5 drops
        // both, wipes the bitmap, fires annotationsCleared, and redraws only topic 7's annotation.
        Log.i(TAG, "clearing drawing for topic:" + topicId);
        synchronized (lock) {
            annotations.remove(topicId);
        }
        clearCanvas();
        drawAllAnnotations();
        invalidate();
    }

    public void clearAllDrawings() {
        Log.i(TAG, "clearing all drawings");
        // Nothing is redrawn afterwards, so the bitmap stays empty until new annotations arrive.
        annotations.clear();
        clearCanvas();
        invalidate();
    }

    private void clearCanvas() {
        // Before the first size change there is no canvas, so nothing is wiped and no cleared
        // callback fires.
        if(drawCanvas != null){
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            fireAnnotationClearedCallback();
        }
    }

    //redraw everything on the canvas
    private void drawAllAnnotations() {
        synchronized (lock) {
            for (Map.Entry<Integer, List<Annotation>> annotationPathEntry : annotations.entrySet()) {
                List<Annotation> annotations = annotationPathEntry.getValue();
                for (final Annotation annotation : annotations) {
                    drawAnnotationOnCanvas(annotation);
                }
            }
        }
    }

    //'post' the annotation callback to the main looper so it can update the main UI
    private void postNewAnnotationCallBackToLooper(final Annotation annotation, final String annotationSource) {
        // The callback is posted so the listener runs on the main thread whatever thread added the
        // annotation; the cleared callback, in contrast, runs on the caller's thread.
        if(assistAnnotationListener != null) {
            // Handler bound to the main looper.
            Handler newHandler = new Handler(Looper.getMainLooper());
            // Fire the callback on the main thread.
            newHandler.post(new Runnable() {
                @Override
                public void run() {
                    assistAnnotationListener.newAnnotation(annotation, annotationSource);
                }
            });
        }
    }

    private void fireAnnotationClearedCallback() {
        if(assistAnnotationListener != null) {
            assistAnnotationListener.annotationsCleared();
        }
    }

    /**
     * Returns true when the computed bounds of any stored annotation intersect the area; bounds
     * are rectangles, so an area near a curved stroke can match without touching it.
     */
    public boolean containsAnnotation(RectF area) {
        synchronized (lock) {
            boolean containsAnnotation = false;

            for (Map.Entry<Integer, List<Annotation>> annotationPathEntry : annotations.entrySet()) {
                List<Annotation> annotations = annotationPathEntry.getValue();

                for (final Annotation annotation : annotations) {
                    RectF pathRect = new RectF();
                    annotation.getPath().computeBounds(pathRect, true);

                    if (RectF.intersects(area, pathRect)) {
                        containsAnnotation = true;
                        break;
                    }
                }
            }

            return containsAnnotation;
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes.
     */
    public Map<Integer, List<Annotation>> getAnnotations() {
        return annotations;
    }

}
