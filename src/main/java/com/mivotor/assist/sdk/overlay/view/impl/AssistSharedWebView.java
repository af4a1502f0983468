package com.mivotor.assist.sdk.overlay.view.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public class AssistSharedWebView extends WebView {

    private int lastAction = -1;
    private AssistOnViewChangedListener listener;
    private View screenShotRootView;
    private ViewChangedCallBackScheduler scheduler;

    public AssistSharedWebView(Context context) {
        super(context);
    }

    public AssistSharedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Remembered so onDraw can tell whether a touch gesture is still in progress.
        lastAction = ev.getAction();
        return super.onTouchEvent(ev);
    }

    public void setOnViewChangedListener(AssistOnViewChangedListener listener) {
        this.listener = listener;
        // Replacing the listener also replaces the scheduler, so callbacks already pending in the
        // old one still reach the old listener.
        this.scheduler = new ViewChangedCallBackScheduler(listener);
    }

    public void setViewScreenShotRoot(View viewScreenShotRootView) {
        this.screenShotRootView = viewScreenShotRootView;
    }


    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // If not touch event you don't really need to do this stuff.
        if ((listener != null) && ((lastAction == -1) || (lastAction == MotionEvent.ACTION_UP) || (lastAction == MotionEvent.ACTION_CANCEL)) && (screenShotRootView != null)) {
            // Runs only before any touch (-1) or after ACTION_UP or ACTION_CANCEL, and only when both a listener
            // and a root view are set.
            scheduler.scheduleScreenshot(screenShotRootView);
        }
    }

}
