package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.mivotor.fcsdk.android.impl.ListenerTargetImpl;
import com.mivotor.fcsdk.android.phone.AudioDeviceManager;
import com.mivotor.fcsdk.android.phone.AudioDeviceManagerListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio through the platform AudioManager: the speaker phone, or the default routing
 * (earpiece, or a wired or Bluetooth headset when one is connected).
 */
public class AudioDeviceManagerImpl extends ListenerTargetImpl<AudioDeviceManagerListener>
        implements AudioDeviceManager {

    private static final String TAG = AudioDeviceManagerImpl.class.getSimpleName();

    private final Context context;
    private final AudioManager audioManager;
    private final Set<AudioDevice> devices = new HashSet<AudioDevice>();
    private AudioDevice defaultDevice = AudioDevice.NONE;
    private AudioDevice selectedDevice = AudioDevice.NONE;
    private boolean started;
    private int savedMode;
    private boolean savedSpeakerphone;

    private AudioDeviceManagerImpl(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioDeviceManager create(Context context) {
        return new AudioDeviceManagerImpl(context);
    }

    @Override
    public synchronized void start() {
        if (started || audioManager == null) {
            return;
        }
        started = true;
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        updateDevices();
        select(defaultDevice);
    }

    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        if (audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        selectedDevice = AudioDevice.NONE;
    }

    @Override
    public synchronized void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device == null ? AudioDevice.NONE : device;
        if (started) {
            select(defaultDevice);
        }
    }

    @Override
    public synchronized Set<AudioDevice> getAudioDevices() {
        if (started) {
            updateDevices();
        }
        return new HashSet<AudioDevice>(devices);
    }

    @Override
    public synchronized AudioDevice getSelectedAudioDevice() {
        return selectedDevice;
    }

    @Override
    public synchronized void setAudioDevice(AudioDevice device) {
        if (!started) {
            Log.w(TAG, "setAudioDevice before start: " + device);
            return;
        }
        updateDevices();
        select(device == null ? AudioDevice.NONE : device);
    }

    private void updateDevices() {
        devices.clear();
        devices.add(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        if (audioManager.isBluetoothScoAvailableOffCall() && audioManager.isBluetoothA2dpOn()) {
            devices.add(AudioDevice.BLUETOOTH);
        }
    }

    /** NONE, or a device that is not present, means the default routing. */
    private void select(AudioDevice device) {
        AudioDevice target = device == AudioDevice.NONE || devices.contains(device) ? device : AudioDevice.NONE;
        if (target == AudioDevice.BLUETOOTH) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setSpeakerphoneOn(target == AudioDevice.SPEAKER_PHONE);
        }
        selectedDevice = target;
        Set<AudioDevice> current = new HashSet<AudioDevice>(devices);
        for (AudioDeviceManagerListener listener : listeners()) {
            listener.onDeviceListChanged(current, target);
        }
    }
}
