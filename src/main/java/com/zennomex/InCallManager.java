package com.zennomex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call screen's list of active calls and the remote video surface given to each. The selected
 * (current) call is the first of the list, as in the call SDK's phone.
 */
public class InCallManager {

    private final Activity mActivity;
    private final List<Call> mCalls = new ArrayList<Call>();
    private final Map<Call, VideoSurface> mVideoSurfaces = new HashMap<Call, VideoSurface>();
    /** A remote surface made before there was a call to give it to. */
    private VideoSurface mPendingVideoSurface;
    private CallListener mCallListener;

    public InCallManager(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    /** Kept only: the calls already report to the listener they were created with. */
    public void setCallListener(CallListener listener) {
        mCallListener = listener;
    }

    public void updateActiveCalls(List<Call> calls) {
        mCalls.clear();
        if (calls != null) {
            mCalls.addAll(calls);
        }
        if (mPendingVideoSurface != null && getCurrentCall() != null) {
            VideoSurface surface = mPendingVideoSurface;
            mPendingVideoSurface = null;
            assignVideoSurfaceToCall(surface);
        }
    }

    public void removeCall(Call call) {
        mCalls.remove(call);
        mVideoSurfaces.remove(call);
    }

    public boolean contains(Call call) {
        return mCalls.contains(call);
    }

    public Call getCurrentCall() {
        return mCalls.isEmpty() ? null : mCalls.get(0);
    }

    public int getNumberOfActiveCalls() {
        return mCalls.size();
    }

    public boolean hasVideoBeenAssignedToCurrentCall() {
        Call call = getCurrentCall();
        return call != null && mVideoSurfaces.containsKey(call);
    }

    /** The remote surface of the selected call (or the one waiting for a call); null before any is made. */
    public VideoSurface getVideoSurfaceForSelectedCall() {
        Call call = getCurrentCall();
        return call != null && mVideoSurfaces.containsKey(call) ? mVideoSurfaces.get(call) : mPendingVideoSurface;
    }

    /** Gives the surface to the current call, or keeps it until there is one. */
    public void assignVideoSurfaceToCall(VideoSurface surface) {
        if (surface == null) {
            return;
        }
        Call call = getCurrentCall();
        if (call == null) {
            mPendingVideoSurface = surface;
        } else {
            call.setVideoView(surface);
            mVideoSurfaces.put(call, surface);
        }
    }

    /** Forgets the call's remote surface and takes it off the screen; true if it had one. */
    public boolean removeVideoSurfaceForCall(Call call) {
        VideoSurface surface = mVideoSurfaces.remove(call);
        if (surface == null) {
            return false;
        }
        call.setVideoView(null);
        detach(surface);
        return true;
    }

    public int getNumberOfVideoSurfaces() {
        return mVideoSurfaces.size() + (mPendingVideoSurface != null ? 1 : 0);
    }

    public void pauseVideoSurfaces() {
        for (VideoSurface surface : allSurfaces()) {
            surface.onPause();
        }
    }

    public void resumeVideoSurfaces() {
        for (VideoSurface surface : allSurfaces()) {
            surface.onResume();
        }
    }

    /** A new remote surface the size of the container, given to the current call; the caller adds it. */
    public View generateRemoteVideoViews(Phone phone, RelativeLayout container, VideoSurfaceListener listener, int numberOfCalls) {
        Point size = new Point(container.getWidth(), container.getHeight() / Math.max(numberOfCalls, 1));
        VideoSurface surface = phone.createVideoSurface(mActivity, size, listener);
        assignVideoSurfaceToCall(surface);
        return surface;
    }

    /** A new remote surface the size of the small window, given to the current call in place of the main one. */
    public View getSmallRemoteView(Phone phone, RelativeLayout smallLayout, VideoSurfaceListener listener, int numberOfCalls) {
        Point size = new Point(smallLayout.getWidth(), smallLayout.getHeight() / Math.max(numberOfCalls, 1));
        VideoSurface surface = phone.createVideoSurface(mActivity, size, listener);
        assignVideoSurfaceToCall(surface);
        return surface;
    }

    /** The largest size with the frame's aspect ratio that fits the container's share (and maxSize if given). */
    public Point getRemoteVideoViewSize(RelativeLayout container, int frameWidth, int frameHeight, Point maxSize, int numberOfViews) {
        int width = container.getWidth();
        int height = container.getHeight() / Math.max(numberOfViews, 1);
        if (maxSize != null) {
            width = Math.min(width, maxSize.x);
            height = Math.min(height, maxSize.y);
        }
        if (frameWidth <= 0 || frameHeight <= 0) {
            return new Point(width, height);
        }
        float scale = Math.min((float) width / frameWidth, (float) height / frameHeight);
        return new Point((int) (frameWidth * scale), (int) (frameHeight * scale));
    }

    public Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** Nothing to keep: the calls live in the call SDK and the surfaces belong to the old activity. */
    public void saveState(Bundle outState) {
    }

    /** Nothing to restore (see saveState); the activity makes new surfaces. */
    public void restoreState(Bundle savedInstanceState) {
    }

    /** Pauses and drops the surfaces, detaching them from their calls, and forgets the calls. */
    public void destroy() {
        pauseVideoSurfaces();
        for (Map.Entry<Call, VideoSurface> entry : mVideoSurfaces.entrySet()) {
            entry.getKey().setVideoView(null);
        }
        mVideoSurfaces.clear();
        mPendingVideoSurface = null;
        mCalls.clear();
        mCallListener = null;
    }

    private List<VideoSurface> allSurfaces() {
        List<VideoSurface> surfaces = new ArrayList<VideoSurface>(mVideoSurfaces.values());
        if (mPendingVideoSurface != null) {
            surfaces.add(mPendingVideoSurface);
        }
        return surfaces;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
