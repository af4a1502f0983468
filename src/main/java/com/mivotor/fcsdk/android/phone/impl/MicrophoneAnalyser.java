package com.mivotor.fcsdk.android.phone.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Tells whether another application holds the microphone, by trying to record briefly.
 */
public final class MicrophoneAnalyser {

    private static final String TAG = MicrophoneAnalyser.class.getSimpleName();
    private static final int SAMPLE_RATE = 44100;

    private MicrophoneAnalyser() {
    }

    /**
     * True only when recording could be set up but did not start; false when it started or when
     * the device cannot tell.
     */
    public static boolean isMicrophoneInUse() {
        AudioRecord recorder = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize <= 0) {
                return false;
            }
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            recorder.startRecording();
            boolean inUse = recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING;
            recorder.stop();
            return inUse;
        } catch (Throwable t) {
            Log.w(TAG, "Cannot check the microphone: " + t);
            return false;
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
