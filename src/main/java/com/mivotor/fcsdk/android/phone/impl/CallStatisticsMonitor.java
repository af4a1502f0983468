/*
 * Samples WebRTC statistics for the first audio and first video track of the remote stream and
 * passes the latest pair of reports to a listener. start() schedules a Timer task every five
 * seconds; each run posts a collection runnable to the main looper, which asks the PeerConnection
 * for stats per track, and the StatsObserver callbacks store the reports asynchronously. The timer
 * thread then sleeps one second and reports whatever arrays are present, which can be null or left
 * over from an earlier cycle. stop() cancels the timer and advances a generation counter under
 * mStatsLock so that callbacks from earlier requests are discarded.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.acbrtc.AudioTrack;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnection;
import org.acbrtc.StatsObserver;
import org.acbrtc.StatsReport;
import org.acbrtc.VideoTrack;

/**
 * 
 * <p>
 * Class that receives and collects call statistics and fires call statistic data events to the
 * previously registered listener.
 * </p>
 * 
 */
public class CallStatisticsMonitor {

    private static final String TAG = "CallStatisticsMonitor";

    /**
     * Key used to look up the remote stream in the active-streams table; if no entry has this
     * label, the cycle collects nothing.
     */
    private static final String MEDIA_STREAM_LABEL_REMOTE = "remote_media_stream";

    /**
     * Milliseconds, used as both the initial delay and the period, so the first report comes five
     * seconds after start().
     */
    private static final int FIVE_SECONDS = 5000; // 5 seconds

    /**
     * Wait on the timer thread between posting the collection and reporting; stats that arrive
     * later are reported on the next cycle instead.
     */
    private static final long ONE_SECOND = 1000L; // 1 second

    private PeerConnection mPeerConnection;

    /**
     * The caller's table, read on the main thread each cycle, so streams added after construction
     * are picked up.
     */
    private Hashtable<String, MediaStream> mActiveStreams;

    private Timer mTimer;

    private TimerTask mTimerTask;

    /**
     * Volatile because the main-thread runnable reads it without holding csmLock.
     */
    private volatile boolean mRunning;

    private CallStatisticsListener mListener;

    /**
     * Latest reports, written by the stats callbacks and read by the timer task; null until the
     * first callback and again after stop().
     */
    private StatsReport[] mLastFiveSecondsRemoteAudioStats;

    private StatsReport[] mLastFiveSecondsRemoteVideoStats;

    /**
     * Guards the two stats arrays and the generation below. stop() advances the generation so that
     * callbacks from requests issued before it leave the arrays alone.
     */
    private final Object mStatsLock = new Object();

    /**
     * Changed only by stop(); each posted runnable captures its current value.
     */
    private int mStatsGeneration;

    private Object csmLock = new Object();

    Context mContext;

    /**
     * Constructor
     * 
     * @param peerConnection the peer connection
     * @param activeStreams the active media streams
     * @param listener the listener
     * @param context a context.
     */
    CallStatisticsMonitor(final PeerConnection peerConnection, 
                          final Hashtable<String, MediaStream> activeStreams,
                          final CallStatisticsListener listener,
                          final Context context) {
        // All four are required; the context supplies the main looper that stats collection is
        // posted to.
        if ((peerConnection == null) || 
            (activeStreams == null) ||
            (listener == null) ||
            (context == null)) {
            throw new IllegalArgumentException("Constructor arguments cannot be null");
        }
        
        synchronized (csmLock) {
            mPeerConnection = peerConnection;
            mActiveStreams = activeStreams;
            mListener = listener;
            mContext = context;

            mRunning = false;
        }
    }

    public void start() {
        synchronized (csmLock) {
            Log.i(TAG, "Starting CallStatisticsMonitor"); //$NON-NLS-1$

            mTimer = new Timer();
            mTimerTask = new GetStatisticsTimerTask();
            // Each run sleeps one second, well inside the five-second period, so runs do not pile
            // up.
            mTimer.scheduleAtFixedRate(mTimerTask, FIVE_SECONDS, FIVE_SECONDS);
            mRunning = true;

            Log.i(TAG, "Started CallStatisticsMonitor"); //$NON-NLS-1$
        }
    }

    public void stop() {
        synchronized (csmLock) {
            Log.i(TAG, "Stopping CallStatisticsMonitor"); //$NON-NLS-1$

            // Clearing the flag first makes any runnable still queued on the main looper skip
            // collection.
            mRunning = false;
            synchronized (mStatsLock) {
                mStatsGeneration++;
                mLastFiveSecondsRemoteAudioStats = null;
                mLastFiveSecondsRemoteVideoStats = null;
            }

            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }

            if (mTimer != null) {
                mTimer.cancel();
                // purge() drops the cancelled task from the timer's queue before the reference is
                // released.
                mTimer.purge();
                mTimer = null;
            }

            Log.i(TAG, "Stopped CallStatisticsMonitor"); //$NON-NLS-1$
        }

    }

    private class GetStatisticsTimerTask extends TimerTask {
        @Override
        public void run() {
            // The lock is held through the one-second sleep, so a stop() called during a run waits
            // until that run has reported.
            synchronized (csmLock) {
                // The generation is read here, on the timer thread, tying the runnable and its
                // observers to this cycle.
                if (mRunning) {
                    
                    // Collect the statistics on the main looper's thread
                    new Handler(mContext.getMainLooper()).post(new GetStatisticsRunnable(mStatsGeneration));

                    /*
                     * Callback received for peerconnection::getStats is received asynchronously. So
                     * need to wait for the callback to be received. Wait 1 second
                     */
                    try {
                        Thread.sleep(ONE_SECOND);
                    } catch (InterruptedException ie) {
                        // Empty
                    }

                    /*
                     * Only report if still running
                     */
                    if (mRunning &&
                        mListener != null) {

                        // Either array can be null when no callback has arrived yet or the remote
                        // stream has no track of that kind.
                        mListener.onCallStatisticsData(mLastFiveSecondsRemoteAudioStats,
                                                       mLastFiveSecondsRemoteVideoStats);
                    }
                }
            }
        }
    }

    private class GetStatisticsRunnable implements Runnable {
        private final int mGeneration;

        GetStatisticsRunnable(final int generation) {
            mGeneration = generation;
        }

        @Override
        public void run() {
            // Checked again because stop() may run between posting and execution on the main
            // looper.
            if (mRunning) {
                Log.i(TAG, "Collecting remote stream call statistics"); //$NON-NLS-1$

                if (mActiveStreams == null) {
                    Log.i(TAG, "Not collecting remote stream call statistics as there are no active streams"); //$NON-NLS-1$
                } else {
                    MediaStream remoteStreams = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);

                    if (remoteStreams == null) {
                        Log.i(TAG, "Not collecting remote stream call statistics as there are no remote streams"); //$NON-NLS-1$
                    } else {
                        // Get  audio track stats
                        AudioTrack remoteAudioTrack = remoteStreams.audioTracks.peekFirst();
                        // peekFirst() yields null on an empty track list, so only the first track
                        // is sampled and a stream without audio is skipped.
                        if (remoteAudioTrack != null) {
                            // getStats returns at once; the observer is called later, possibly
                            // after the timer task has already reported.
                            mPeerConnection.getStats(
                                    new StatsObserver() {
                                        @Override
                                        public void onComplete(StatsReport[] stats) {
                                            synchronized (mStatsLock) {
                                                // A mismatch means stop() ran after this request was
                                                // made, so the result is dropped and the arrays stay
                                                // null.
                                                if (mGeneration == mStatsGeneration) {
                                                    mLastFiveSecondsRemoteAudioStats = stats;
                                                }
                                            }
                                        }
                                    }, remoteAudioTrack);                      
                        }

                        // Get video track stats
                        VideoTrack remoteVideoTrack = remoteStreams.videoTracks.peekFirst();
                        if (remoteVideoTrack != null) {
                            mPeerConnection.getStats(
                                    new StatsObserver() {
                                        @Override
                                        public void onComplete(StatsReport[] stats) {
                                            synchronized (mStatsLock) {
                                                if (mGeneration == mStatsGeneration) {
                                                    mLastFiveSecondsRemoteVideoStats = stats;
                                                }
                                            }
                                        }
                                    }, remoteVideoTrack);                      
                        }

                        // Logs the track objects, not statistics, which have not arrived yet at
                        // this point.
                        Log.i(TAG,
                              "Collected remote stream call statistics - " + 
                              "audio= " + remoteAudioTrack + " video= " + remoteVideoTrack); //$NON-NLS-1$
                    }
                }
            } else {
                Log.i(TAG, "Not collecting remote stream call statistics"); //$NON-NLS-1$
            }
        }
    }
}
