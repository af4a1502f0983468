package com.mivotor.fcsdk.android.phone;

/**
 * One call, outgoing or incoming.
 */
public interface Call {

	String getRemoteAddress();

	String getRemoteDisplayName();

	void answer(boolean audio, boolean video);

	void end();

	void hold();

	void resume();

	void addListener(CallListener listener);

	void removeListener(CallListener listener);

	String getCallId();

	CallStatus getCallStatus();

	boolean hasLocalAudio();

	boolean hasLocalVideo();

	boolean hasRemoteAudio();

	boolean hasRemoteVideo();

	void setVideoView(VideoSurface videoView);

	void playDTMFCode(String dtmfCode, boolean localPlayback);

	/** True while the remote side holds the call. */
	boolean isHeld();
}
