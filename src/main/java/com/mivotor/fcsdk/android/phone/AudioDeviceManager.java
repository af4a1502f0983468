package com.mivotor.fcsdk.android.phone;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.Set;

/**
 * Chooses where call audio is played.
 */
public interface AudioDeviceManager extends ListenerTarget<AudioDeviceManagerListener> {

	enum AudioDevice {
		SPEAKER_PHONE,
		WIRED_HEADSET,
		EARPIECE,
		BLUETOOTH,
		/** No specific device: the default routing. */
		NONE
	}

	void start();

	void stop();

	void setDefaultAudioDevice(AudioDevice device);

	Set<AudioDevice> getAudioDevices();

	AudioDevice getSelectedAudioDevice();

	void setAudioDevice(AudioDevice device);
}
