package com.mivotor.fcsdk.android.phone;

/**
 * Events of the phone.
 */
public interface PhoneListener {

	void onIncomingCall(Call call);

	void onLocalMediaStream();

	void onCaptureSettingChange(PhoneVideoCaptureSetting setting, int camera);
}
