/*
 * Draws circles that grow from the bottom centre of the view and fade as they grow. start runs the
 * ticker, which adds a ripple and reposts itself every speed ms while running is true. onDraw
 * drops ripples older than duration, draws the rest and asks for a new frame every 10 ms while any
 * remain. stop ends spawning but lets drawn ripples finish; stopImmediately also clears them.
 */
package com.evnelor.app.blemulti.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaveView extends View {

	private float viewHeight;
    private float initialRadius;

    private long duration = 2000; //扩散效果的持续时间
    private int speed = 1000;     //扩散的速度，即多久扩散一个圆形

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); //画笔

    private List<Ripple> ripples = new ArrayList<>();
    /**
     * spawnRipple skips any tick that comes less than speed ms after this time.
     */
    private long lastSpawnTime;
    private boolean running;
    private Interpolator interpolator = new LinearInterpolator();

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewHeight = h;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * 开始扩散
     */
    public void start() {
        // Does nothing while running, so repeated calls do not start a second ticker chain.
        if (!running) {
            running = true;
            ticker.run();
        }
    }

    /**
     * 停止扩散
     */
    public void stop() {
        running = false;
    }

    /**
     * 立即停止
     */
    public void stopImmediately() {
        running = false;
        ripples.clear();
        invalidate();
    }

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (running) {
                spawnRipple();
                WaveView.this.postDelayed(ticker, speed);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        for (Iterator<Ripple> iterator = ripples.iterator(); iterator.hasNext(); ) {
            Ripple ripple = iterator.next();
            float radius = ripple.radius();
            if (System.currentTimeMillis() - ripple.startTime < duration) {
                paint.setAlpha(ripple.alpha());
                // The centre is at half the width, integer-divided, on the bottom edge, so circles
                // grow upward from there.
                canvas.drawCircle(getWidth() / 2, getHeight(), radius, paint);
            } else {
                iterator.remove();
            }
        }
        // Frames stop once the list is empty; the invalidate in spawnRipple starts them again.
        if (ripples.size() > 0) {
            postInvalidateDelayed(10);
        }
    }

    /**
     * 设置波纹的初始半径
     *
     * @param initialRadius
     */
    public void setInitialRadius(float initialRadius) {
        this.initialRadius = initialRadius;
    }

    /**
     * 设置持续时间
     *
     * @param duration
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 设置波纹扩散的间隔
     *
     * @param speed
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * 添加一个波纹
     */
    private void spawnRipple() {
        long now = System.currentTimeMillis();
        if (now - lastSpawnTime >= speed) {
            Ripple ripple = new Ripple();
            ripples.add(ripple);
            invalidate();
            lastSpawnTime = now;
        }
    }

    /**
     * 设置扩散速度插值器
     *
     * @param interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        // Null falls back to linear, so radius and alpha never call a null interpolator.
        if (this.interpolator == null) {
            this.interpolator = new LinearInterpolator();
        }
    }

    private class Ripple {
        private long startTime;

        Ripple() {
            this.startTime = System.currentTimeMillis();
        }

        int alpha() {
            // Share of the way from the initial radius to the view height: with initialRadius 20,
            // viewHeight 500 and radius 260 it is 0.5, which a linear interpolator turns into 255
            // - 127.5, cast to 127.
            float time = ((radius() - initialRadius) / (viewHeight - initialRadius));
            return (int) (0xff - interpolator.getInterpolation(time) * 0xff);
        }

        float radius() {
            // Elapsed share of duration: 1000 ms of 2000 gives 0.5 and, with a linear
            // interpolator, a radius of 0.5 * 480 + 20 = 260; until onSizeChanged runs, viewHeight
            // is 0.
            float time = (System.currentTimeMillis() - startTime) * 1.0f / duration;
            return interpolator.getInterpolation(time) * (viewHeight - initialRadius) + initialRadius;
        }
    }
}
