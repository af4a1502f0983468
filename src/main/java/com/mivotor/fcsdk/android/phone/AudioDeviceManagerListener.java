package com.mivotor.fcsdk.android.phone;

import java.util.Set;

/**
 * Told when the available audio devices or the selected one change.
 */
public interface AudioDeviceManagerListener {

	void onDeviceListChanged(Set<AudioDeviceManager.AudioDevice> devices, AudioDeviceManager.AudioDevice selected);
}
