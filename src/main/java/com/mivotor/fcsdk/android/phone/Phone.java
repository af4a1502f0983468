package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.graphics.Point;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.List;

/**
 * Places and lists calls and controls local media.
 */
public interface Phone extends ListenerTarget<PhoneListener> {

	Call createCall(String remoteAddress, boolean audio, boolean video, CallListener listener)
			throws CallCreationWithErrorException;

	List<Call> getCurrentCalls();

	VideoSurface createVideoSurface(Context context, Point screenSize, VideoSurfaceListener listener);

	void setPreviewView(VideoSurface previewView);

	void setVideoOrientation(int orientation);

	void setCamera(int camera);

	int getCamera();

	List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings();

	List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings(int camera);

	void setPreferredCaptureResolution(PhoneVideoCaptureResolution resolution);

	void setPreferredCaptureFrameRate(int frameRate);

	PhoneVideoCaptureResolution getPreferredCaptureResolution();

	int getPreferredCaptureFrameRate();

	void enableLocalAudio(boolean enabled);

	void enableLocalVideo(boolean enabled);

	AudioDeviceManager getAudioDeviceManager();
}
