/*
 * Builds, on first request, a draggable overlay holding the remote video surface, an end-call
 * button and a menu button that opens a popup list with a mute item and a video item.
 * getOverlayContent inflates the layout once and wires every click handler; getVideoSurface,
 * getViewToResize, getStaticImage and setVideoLoadingInProgress rely on the fields it sets. The
 * two flags allMuted and localVideoMuted are shared by the popup builder and the item click
 * handler to choose icons. A single listener field receives button presses, whichever of the two
 * setters stored it.
 */
package com.mivotor.assist.sdk.call.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.call.overlay.AssistUIButtonsOverlay;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.impl.AssistDraggableOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.video.impl.CaptureableTouchableVideoSurfaceImpl;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Draggable Assist Overlay used to hold the received Video and the call buttons.
 */
public class AssistAgentVideoOverlayImpl extends AssistDraggableOverlay
        implements AssistAgentVideoOverlay, AssistUIButtonsOverlay {

    /**
     * Position of the mute item in the popup list; it matches the order in which the mute entry is
     * added to the adapter data first.
     */
    private static final int MUTE_BUTTON_INDEX = 0;

    /**
     * Position of the video item; it is also used to find the video row through parent.getChildAt
     * when the mute item changes its icon.
     */
    private static final int VIDEO_BUTTON_INDEX = 1;

    /** Progress bar for video loading feedback. */
    private ProgressBar videoLoadingProgress;

    /**
     * Used for inflating the layout, building the popup and every ResourceHelper lookup.
     */
    private Context context;

    /** Content view for the overlay. */
    private ViewGroup contentView;

    /** The caller provided Video surface listener (the agent one) for this view. */
    private VideoSurfaceListener videoSurfaceListener;

    /** The video surface to receive images from the stack. */
    private VideoSurface videoSurface;

    /** Notified when the call buttons are pressed. */
    private AssistUIButtonListener listener;

    /**
     * Anchor for the popup window; clicking it shows or dismisses the popup.
     */
    private View menuButton;

    /**
     * Set from outside through setLocalVideoMuted and flipped here when the video item is pressed;
     * when true the video item shows the "video on" icons.
     */
    private boolean localVideoMuted;

    /**
     * Flipped by the mute item; while true, presses on the video item are ignored and the video
     * icons use their disabled variants.
     */
    private boolean allMuted = false;

    /**
     * Stores the context and listener only; the view tree is not built until getOverlayContent is
     * called.
     */
    public AssistAgentVideoOverlayImpl(Context context,
                                       AssistSharedDocumentViewConstraints layoutConstraints,
                                       View contentSource,
                                       VideoSurfaceListener videoSurfaceListener) {

        // The video's own size is not taken from this Point; getOverlayContent computes it
        // separately with AgentVideoSizeScaler.
        super(context, layoutConstraints, contentSource, new Point(100, 100));
        this.context = context;
        this.videoSurfaceListener = videoSurfaceListener;
    }

    @Override
    protected View getViewToResize() {
        // Null until getOverlayContent has created the surface.
        return videoSurface;
    }

    @Override
    public Bitmap getStaticImage() {
        // Captures the whole content view, then makes transparent pixels opaque black within a
        // region the size of the video container.
        View drawableView = getOverlayContent();
        Bitmap image = null;

        // The finally block turns the drawing cache off again even if copying or pixel work
        // throws.
        try {
            // Get the image from the view.
            drawableView.setDrawingCacheEnabled(true);
            // Copies the cache so the returned image does not depend on the cache that is disabled
            // in the finally block.
            image = Bitmap.createBitmap(drawableView.getDrawingCache());

            // The container's size sets the pixel region, which is read from the top-left corner
            // of the captured image.
            ViewGroup videoContainer = (ViewGroup) contentView.findViewById(ResourceHelper.getId(context, "assist_video_content"));

            // Change all fully transparent pixels to opaque black pixels.
            int width = videoContainer.getWidth();
            int height = videoContainer.getHeight();
            // One int per pixel, e.g. a 312 x 234 container needs 73008 entries.
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);

            for (int i = 0; i < pixels.length; i++) {
                // A value of 0 is fully transparent ARGB; 0xff << 24 is 0xFF000000, opaque black.
                if (pixels[i] == 0) {
                    pixels[i] = 0xff << 24;
                }
            }
            image.setPixels(pixels, 0, width, 0, 0, width, height);

        }
        finally {
            drawableView.setDrawingCacheEnabled(false);
        }

        return image;
    }

    @Override
    public View getOverlayContent() {
        // Builds the view tree only once; later calls return the same contentView.
        if (contentView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);

            int resourceId = ResourceHelper.getLayoutId(context, "assist_video_popup");
            contentView = (ViewGroup) inflater.inflate(resourceId, null);
            contentView.setFocusable(true);
            // Lets the content view take focus, including in touch mode.
            contentView.setFocusableInTouchMode(true);

            // Ensure the screen stays on.
            contentView.setKeepScreenOn(true);

            // Add a TouchableVideoSurface for displaying the video.
            Point size = AgentVideoSizeScaler.getVideoSize(context);
            // Size comes from AgentVideoSizeScaler: on a screen whose largest side is 960 dp this
            // is 234 x 176 dp converted to px.
            videoSurface = new CaptureableTouchableVideoSurfaceImpl(context,
                                                                    size,
                                                                    videoSurfaceListener);
            // Opaque black behind the video until frames arrive.
            videoSurface.setBackgroundColor(0xFF000000);

            ViewGroup videoContainer = (ViewGroup) contentView.findViewById(ResourceHelper.getId(context, "assist_video_content"));
            videoContainer.addView(videoSurface);

            // The end call button closes the overlay and notifies the listener.
            View rootEndCallButton = contentView.findViewById(ResourceHelper.getId(context, "assist_video_end"));
            // Closes the overlay before notifying; the null check covers a listener that has not
            // been set yet.
            View.OnClickListener endCallListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    close(true);
                    if (listener != null) {
                        listener.onEndCallInitiated();
                    }
                }
            };
            rootEndCallButton.setOnClickListener(endCallListener);

            menuButton = contentView.findViewById(ResourceHelper.getId(context, "assist_menu_button"));
            // One popup instance is shared by the menu click handler and the item click handler
            // for the life of this content view.
            final ListPopupWindow popupWindow = new ListPopupWindow(context);

            View.OnClickListener menuClickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    // A press while the popup is showing dismisses it, so the menu button acts as
                    // a toggle.
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    else {

                        // The adapter data is rebuilt on every open so the icons reflect the
                        // current allMuted and localVideoMuted values.
                        List<HashMap<String, Object>> displayData =
                                new ArrayList<HashMap<String, Object>>();

                        final HashMap<String, Object> muteButtons = new HashMap<String, Object>();
                        muteButtons.put("icon", ResourceHelper.getDrawableId(context, allMuted ? "assist_unmute_button" : "assist_mute_button"));

                        final HashMap<String, Object> videoButtons = new HashMap<String, Object>();

                        // localVideoMuted picks the "video on" or "video off" icon, and allMuted
                        // picks the disabled variant, e.g. true and false gives
                        // assist_video_on_button.
                        int iconId;
                        if (localVideoMuted) {
                            iconId = ResourceHelper.getDrawableId(context,
                                                                  allMuted ? "assist_video_on_disabled_button" : "assist_video_on_button");
                        }
                        else {
                            iconId = ResourceHelper.getDrawableId(context,
                                                                  allMuted ? "assist_video_off_disabled_button" : "assist_video_off_button");
                        }
                        videoButtons.put("icon", iconId);
                        displayData.add(muteButtons);
                        displayData.add(videoButtons);

                        // Binds each row's "icon" entry to the image view with id
                        // assist_popup_button in the row layout.
                        final ListAdapter listAdapter = new SimpleAdapter(
                                context,
                                displayData,
                                ResourceHelper.getLayoutId(context, "assist_popup_context_button"),
                                new String[]{
                                        "icon"
                                },
                                new int[]{
                                        ResourceHelper.getId(context, "assist_popup_button")
                                }
                        );

                        Drawable background = context.getResources().getDrawable(ResourceHelper.getDrawableId(context, "video_popup_background"));
                        popupWindow.setBackgroundDrawable(background);
                        // Shows the list next to the menu button that was pressed.
                        popupWindow.setAnchorView(view);
                        popupWindow.setAdapter(listAdapter);
                        popupWindow.show();
                    }
                }

            };
            menuButton.setOnClickListener(menuClickListener);
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position equals the index in displayData, so mute comes first and video
                    // second.
                    switch (position) {
                        case MUTE_BUTTON_INDEX:
                            if (listener != null) {
                                // The listener is told before the local flag flips; with no
                                // listener the whole block is skipped and no icon changes.
                                listener.onMuteCallToggleInitiated();

                                ImageView muteButton = (ImageView)view.findViewById(ResourceHelper.getId(context, "assist_popup_button"));
                                // The video row must be updated too, because its icon switches
                                // between disabled and normal variants with the mute state.
                                ImageView videoButton = (ImageView)parent.getChildAt(VIDEO_BUTTON_INDEX).findViewById(ResourceHelper.getId(context, "assist_popup_button"));

                                // Flipped after notifying; the branches below read the new value.
                                allMuted = !allMuted;

                                if (allMuted) {
                                    muteButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                             "assist_unmute_button"));
                                    if (localVideoMuted) {
                                        videoButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                                  "assist_video_on_disabled_button"));
                                    }
                                    else {
                                        videoButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                                  "assist_video_off_disabled_button"));
                                    }
                                }
                                else {
                                    muteButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                             "assist_mute_button"));
                                    if (localVideoMuted) {
                                        videoButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                                  "assist_video_on_button"));
                                    }
                                    else {
                                        videoButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                                  "assist_video_off_button"));
                                    }
                                }
                            }
                            break;
                        case VIDEO_BUTTON_INDEX:
                            // With all media muted or no listener, the press does nothing and the
                            // icon stays as it is.
                            if (allMuted || listener == null) {
                                // All remote media is muted don't allow video toggle.
                                break;
                            }

                            listener.onMuteVideoToggleInitiated();

                            ImageView videoButton = (ImageView)view.findViewById(ResourceHelper.getId(context, "assist_popup_button"));

                            // The icon is chosen from the value before the flip, e.g. false (video
                            // on) shows assist_video_on_button, since the flag becomes true next.
                            if (!localVideoMuted) {
                                videoButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                          "assist_video_on_button"));
                            }
                            else {
                                videoButton.setImageResource(ResourceHelper.getDrawableId(context,
                                                                                          "assist_video_off_button"));
                            }

                            // Flipped after the icon update so the next popup build matches what
                            // was shown.
                            localVideoMuted = !localVideoMuted;
                            break;
                    }
                }
            });

            // Get the progress bar.
            videoLoadingProgress = (ProgressBar)contentView.findViewById(ResourceHelper.getId(context, "assist_video_progress"));

        }

        return contentView;
    }

    @Override
    public void setVideoLoadingInProgress(boolean isInProgress) {

        // INVISIBLE hides the indicator but keeps its layout space, so the other views do not
        // shift.
        if (isInProgress) {
            videoLoadingProgress.setVisibility(View.VISIBLE);
        }
        else {
            videoLoadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public VideoSurface getVideoSurface() {
        return videoSurface;
    }

    @Override
    public void setAssistAgentVideoListener(AssistUIButtonListener listener) {
        // Shares one field with setUIButtonListener; whichever setter is called last decides the
        // listener.
        this.listener = listener;
    }

    @Override
    public void setUIButtonListener(AssistUIButtonListener listener) {
        // Overwrites any listener set through setAssistAgentVideoListener.
        this.listener = listener;
    }

    @Override
    public void setLocalVideoMuted(boolean localVideoMuted) {
        // Only stores the flag; the icons change the next time the popup is built or an item is
        // pressed.
        this.localVideoMuted = localVideoMuted;
    }
}
