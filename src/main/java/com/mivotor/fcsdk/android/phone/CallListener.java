package com.mivotor.fcsdk.android.phone;

/**
 * Events of one call.
 */
public interface CallListener {

	void onStatusChanged(Call call, CallStatus status);

	void onStatusChanged(Call call, CallStatusInfo callStatusInfo);

	void onCallFailed(Call call, String message, CallStatus status);

	void onDialFailed(Call call, String message, CallStatus status);

	void onMediaChangeRequested(Call call, boolean remoteAudio, boolean remoteVideo);

	void onRemoteDisplayNameChanged(Call call, String displayName);

	void onRemoteMediaStream(Call call);

	void onInboundQualityChanged(Call call, int quality);

	void onRemoteHeld(Call call);

	void onRemoteUnheld(Call call);
}
