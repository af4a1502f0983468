/*
 * Draws short-lived red dots over the application: getOverlayContent supplies a transparent
 * FrameLayout, and each showSpotlight call adds one oval ImageView centred on the given point,
 * blinks it by fading and enlarging it several times, then removes it. A lock-guarded flag
 * suppresses new spotlights while the application is in the background; leaving the application
 * sets it, and returning or requesting content again clears it. getOverlayContent must have run
 * before showSpotlight, since only it creates the container the dots are added to.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;

/**
 * Implementation of the overlay that shows a red blinking spotlight at a given location.
 */
public class AssistSpotlightOverlayImpl extends AssistOverlayImpl implements AssistSpotlightOverlay {

    private static String TAG = AssistSpotlightOverlayImpl.class.getSimpleName();

    private static final float SPOTLIGHT_END_ALPHA = 0.0f;
    private static final float SPOTLIGHT_START_ALPHA = 0.9f;
    private static final int SPOTLIGHT_COLOR = 0xFFFF0000;
    private static final int SPOTLIGHT_DIAMETER_DP = 5;
    private static final int SPOTLIGHT_BLINK_DURATION = 325;
    private static final int SPOTLIGHT_GROWTH_SCALE = 10;

    /**
     * Guards every read and write of applicationLeft.
     */
    private final Object appStatusLock = new Object();
    private ViewGroup contentView;
    /**
     * Fixed at construction from the screen density; for example 5 dp at density 2.0 gives 10 px.
     */
    private final int spotlightDiameterInPix;
    private Context context;

    private boolean applicationLeft = false;

    public AssistSpotlightOverlayImpl(final Context context, View localApplicationView) {
        super(context, localApplicationView, false, -1, -1, null, 0);
        this.context = context;
        spotlightDiameterInPix = convertDpToPixels(SPOTLIGHT_DIAMETER_DP);
    }

    @Override
    public void init() {
        super.init();
        // Marks the popup outside-touchable once the base class has set it up.
        getPopup().setOutsideTouchable(true);
    }

    @Override
    public Bitmap getStaticImage() {
        return null;
    }

    @Override
    public View getOverlayContent() {
        synchronized(appStatusLock) {
            // Requesting content counts as being back in the foreground, so spotlights are allowed
            // again.
            applicationLeft = false;
        }
        // The container is built once and reused; its transparent background leaves only the dots
        // visible, and it does not take focus.
        if(contentView == null) {
            contentView = new FrameLayout(context);
            contentView.setBackgroundColor(0);
            contentView.setFocusable(false);
        }

        return contentView;
    }

    @Override
    public void showSpotlight(int x, int y) {
        synchronized(appStatusLock) {
            // A spotlight requested in the background is dropped rather than queued, so it is not
            // shown later.
            if(applicationLeft) {
                Log.v(TAG, "Not displaying spotlight - app in background");
                return;
            }
        }

        Log.d(TAG, "showSpotlight at: x=" + x + ", y=" + y);

        ImageView spotlightImgView = createSpotlightImageView();
        // The dot is added before it is positioned and animated, and stays in the container until
        // its listener removes it at the end of the blink sequence.
        contentView.addView(spotlightImgView);
        centerSpotlightAtLocation(x, y, spotlightImgView);
        animateSpotlight(spotlightImgView);
    }

    private ImageView createSpotlightImageView() {
        Drawable spotlight = createSpotlightDrawable();
        ImageView spotlightImgView = new ImageView(context);

        spotlightImgView.setBackgroundDrawable(spotlight);
        // Width and height both equal the diameter, so the oval is a circle.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(spotlightDiameterInPix, spotlightDiameterInPix);
        spotlightImgView.setLayoutParams(layoutParams);
        spotlightImgView.setAlpha(SPOTLIGHT_START_ALPHA);
        return spotlightImgView;
    }

    private Drawable createSpotlightDrawable() {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(SPOTLIGHT_COLOR);
        drawable.setIntrinsicHeight(spotlightDiameterInPix);
        drawable.setIntrinsicWidth(spotlightDiameterInPix);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        return drawable;
    }

    private void centerSpotlightAtLocation(int x, int y, ImageView spotlightImgView) {
        // Shifts the top-left corner by half the diameter so the circle's centre lands on (x, y);
        // with a 10 px diameter, x=100 gives 95, and a 15 px diameter shifts by 7.
        int xLocation = x - (spotlightDiameterInPix / 2);
        int yLocation = y - (spotlightDiameterInPix / 2);
        spotlightImgView.setX(xLocation);
        spotlightImgView.setY(yLocation);
    }

    private void animateSpotlight(ImageView spotlightImgView) {
        SpotlightAnimationListener spotlightListener = new SpotlightAnimationListener(spotlightImgView);
        // First pass: alpha goes from 0.9 to 0 while the dot scales to 10 times its size over 325
        // ms. The view's animator keeps this listener, so the later passes started inside the
        // listener also report to it.
        spotlightImgView.animate()
                .alpha(SPOTLIGHT_END_ALPHA)
                .scaleX(SPOTLIGHT_GROWTH_SCALE)
                .scaleY(SPOTLIGHT_GROWTH_SCALE)
                .setDuration(SPOTLIGHT_BLINK_DURATION)
                .setListener(spotlightListener)
                .start();
    }

    private int convertDpToPixels(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates the float result, so 5 dp at density 1.5 gives 7.5, stored as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @Override
    public void onApplicationLeft() {
        synchronized(appStatusLock) {
            applicationLeft = true;
        }
    }

    @Override
    public void onApplicationReturned() {
        synchronized(appStatusLock) {
            applicationLeft = false;
        }
    }

    @Override
    public void onActivityChanged(Activity activity) {

    }

    /**
     * Drives the blink sequence from successive animation ends: even counts reset the dot, odd
     * counts start another grow-and-fade pass, and the seventh end removes the dot.
     */
    private class SpotlightAnimationListener implements Animator.AnimatorListener {

        private static final int ANIMATION_REPEAT_COUNT = 6;

        private final ImageView spotlightImage;
        /**
         * Counts finished animations, including the zero-length resets.
         */
        private int animationCycleCounter = 0;

        public SpotlightAnimationListener(ImageView spotlightImage) {
            this.spotlightImage = spotlightImage;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Trace: ends 0, 2 and 4 reset the dot; ends 1, 3 and 5 grow and fade it again; end 6
            // removes the view. Together with the first pass, that makes four visible blinks.
            if(animationCycleCounter < ANIMATION_REPEAT_COUNT) {
                if(animationCycleCounter % 2 == 1) {
                    spotlightImage.animate()
                            .alpha(SPOTLIGHT_END_ALPHA)
                            .scaleX(SPOTLIGHT_GROWTH_SCALE)
                            .scaleY(SPOTLIGHT_GROWTH_SCALE)
                            .setDuration(SPOTLIGHT_BLINK_DURATION)
                            .start();
                } else {
                    resetSpotlightSizeAndAlpha();
                }
            } else {
                contentView.removeView(spotlightImage);
            }

            animationCycleCounter++;
        }

        /**
         * A zero duration snaps the dot back to full size and starting alpha at once, but the snap
         * still ends through the listener, which advances the counter.
         */
        private void resetSpotlightSizeAndAlpha() {
            spotlightImage.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(0)
                    .alpha(SPOTLIGHT_START_ALPHA)
                    .start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    }
}
