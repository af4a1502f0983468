/*
 * Turns cumulative inbound packet statistics into one call quality score, from 14 at total loss up
 * to 100 at none, or -1 if the division fails. calculateQuality, called from
 * CallImpl.onCallStatisticsData with each batch of audio and video reports, gets from the
 * per-medium helpers the percentage of packets received since the previous batch, combines them
 * and maps the resulting loss onto a curve. The helpers keep the previous cumulative totals as
 * instance state, so batches must reach the same instance in order; CallImpl builds one per call.
 * The first batch is measured against a zero baseline.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.util.Log;

import org.acbrtc.StatsReport;

class CallQualityCalculator {

    protected static final String TAG = "CallQualityCalculator";

    /**
     * Last score computed; overwritten on every calculateQuality call and only read there.
     */
    private int inboundQuality;

    public CallQualityCalculator() {
        super();
    }

    /**
     * calculates the call quality
     * @param audioReports current audio report stats
     * @param videoReports current video report stats
     * @return int : call quality, higher is better (100 = no loss), -1 if the calculation failed
     */
    public int calculateQuality(StatsReport[] audioReports, StatsReport[] videoReports) {
        int audioPacketsReceivedPercent = 0;
        int videoPacketsReceivedPercent = 0;
        int averagePacketsReceivedPercent = 0;

        // With both media present, a zero percentage from one medium (no packets in the interval,
        // or negative deltas) counts as absent: the sum then equals the other medium's figure
        // instead of being halved. Example: audio 96, video 0 gives 96; audio 96, video 80 gives
        // 88. When both arrays are null the average stays 0.
        if (audioReports != null && videoReports != null) {
            audioPacketsReceivedPercent = calculatePercentageAudioPacketsReceived(audioReports);
            videoPacketsReceivedPercent = calculatePercentageVideoPacketsReceived(videoReports);
            if (audioPacketsReceivedPercent == 0 || videoPacketsReceivedPercent == 0) {
                averagePacketsReceivedPercent =
                        (audioPacketsReceivedPercent + videoPacketsReceivedPercent);
            } else {
                averagePacketsReceivedPercent =
                        (audioPacketsReceivedPercent + videoPacketsReceivedPercent) / 2;
            }
        } else if (audioReports != null) {
            audioPacketsReceivedPercent = calculatePercentageAudioPacketsReceived(audioReports);
            averagePacketsReceivedPercent = audioPacketsReceivedPercent;
        } else if (videoReports != null) {
            videoPacketsReceivedPercent = calculatePercentageVideoPacketsReceived(videoReports);
            averagePacketsReceivedPercent = videoPacketsReceivedPercent;
        }

        // Quality drops from 100 as the packet loss percentage rises.
        int packetLoss = 100 - averagePacketsReceivedPercent;
        // The loss goes through 100 - 95*loss/(loss+10) with integer division, which falls steeply
        // for small losses and then flattens. Example: 0% loss gives 100; 10% loss gives 100 -
        // 950/20 = 53; 100% loss gives 100 - 9500/110 = 14.
        int scaledLoss = packetLoss * 95;
        int divisor = packetLoss + 10;
        try{
            inboundQuality = 100 - scaledLoss / divisor;
        } catch (ArithmeticException e){
            Log.d(TAG, TAG + " quality calculation failed averagePercentage=" + averagePacketsReceivedPercent + " audio=" + audioReports + " video=" + videoReports);
            inboundQuality = -1;
        }


        Log.d(TAG, TAG + " audio packets received="
                + audioPacketsReceivedPercent + " video packets received="
                + videoPacketsReceivedPercent + " quality=" + inboundQuality);

        return inboundQuality;
    }

    /**
     * Cumulative audio totals from the previous batch, used as the baseline for the next interval.
     */
    private int previousAudioPacketsReceived = 0;
    private int previousAudioPacketsLost = 0;

    private int calculatePercentageAudioPacketsReceived(StatsReport[] statsReport) {
        // The values are cumulative, and the differences from the previous call give this
        // interval's counts. As with video, a drop in the totals rebases the baseline to 0.
        int totalAudioPacketsReceived = getValueFromStatsReportId(statsReport,"ssrc", "packetsReceived");
        int totalAudioPacketsLost = getValueFromStatsReportId(statsReport,"ssrc", "packetsLost");

        if (packetsReceivedHasBeenReset(totalAudioPacketsReceived, previousAudioPacketsReceived)) {
            previousAudioPacketsReceived = 0;
        }

        if (packetsLostHasBeenReset(totalAudioPacketsLost, previousAudioPacketsLost)) {
            previousAudioPacketsLost = 0;
        }

        // Example: previous totals of 1000 received and 20 lost, current 1090 and 30, give 90
        // received and 10 lost in this interval, i.e. 90%. Had the received total dropped to 120,
        // the baseline would be 0 and the interval count 120.
        int audioPacketsReceived = totalAudioPacketsReceived - previousAudioPacketsReceived;
        int audioPacketsLost = totalAudioPacketsLost - previousAudioPacketsLost;

        Log.d(TAG, "CQ stats - previous audio packets="+previousAudioPacketsReceived+", previous audio packets lost="+previousAudioPacketsLost);
        // Stored only after the differences are taken, so the next batch is measured from this
        // one.
        previousAudioPacketsReceived = totalAudioPacketsReceived;
        previousAudioPacketsLost = totalAudioPacketsLost;
        Log.d(TAG, "CQ stats - total audio packets="+totalAudioPacketsReceived+", total audio packets lost="+totalAudioPacketsLost);
        Log.d(TAG, "CQ stats - new audio packets="+audioPacketsReceived+", new audio packets lost="+audioPacketsLost);

        return calculatePacketReceivedPercentage(audioPacketsReceived, audioPacketsLost);
    }

    /**
     * Video baseline, kept apart from the audio pair so the two streams' counters never mix.
     */
    private int previousVideoPacketsReceived = 0;
    private int previousVideoPacketsLost = 0;

    private int calculatePercentageVideoPacketsReceived(StatsReport[] statsReport) {
        int totalVideoPacketsReceived = getValueFromStatsReportId(statsReport,"ssrc", "packetsReceived");
        int totalVideoPacketsLost = getValueFromStatsReportId(statsReport,"ssrc", "packetsLost");

        Log.d(TAG, "CQ stats - previous video packets="+previousVideoPacketsReceived+", previous video packets lost="+previousVideoPacketsLost);

        if (packetsReceivedHasBeenReset(totalVideoPacketsReceived, previousVideoPacketsReceived)) {
            previousVideoPacketsReceived = 0;
        }

        if (packetsLostHasBeenReset(totalVideoPacketsLost, previousVideoPacketsLost)) {
            previousVideoPacketsLost = 0;
        }

        int videoPacketsReceived = totalVideoPacketsReceived - previousVideoPacketsReceived;
        int videoPacketsLost = totalVideoPacketsLost - previousVideoPacketsLost;

        previousVideoPacketsReceived = totalVideoPacketsReceived;
        previousVideoPacketsLost = totalVideoPacketsLost;

        Log.d(TAG, "CQ stats - total video packets="+totalVideoPacketsReceived+", total video packets lost="+totalVideoPacketsLost);
        Log.d(TAG, "CQ stats - new video packets="+videoPacketsReceived+", new video packets lost="+videoPacketsLost);

        return calculatePacketReceivedPercentage(videoPacketsReceived, videoPacketsLost);
    }

    /**
     * A cumulative total smaller than the stored one is taken as a counter reset; an equal total
     * is not, and yields a zero delta.
     */
    private boolean packetsLostHasBeenReset(int packetsLost, int previousPacketLost) {
        return (packetsLost < previousPacketLost);
    }

    private boolean packetsReceivedHasBeenReset(int packetsLost, int previousPacketLost) {
        return (packetsLost < previousPacketLost);
    }

    /**
     * calculates the percentage of packets that have been received
     * @param packetsReceived the packets received since the last report
     * @param packetsLost the packets lost since the last report
     * @return percentage between 0-100 0 = bad 100 = good
     */
    private int calculatePacketReceivedPercentage(int packetsReceived, int packetsLost){
        int packetsReceivedPercent = 0;

        // Negative counts give 0. With nothing lost, any received packet gives 100 and an empty
        // interval gives 0, which calculateQuality then treats as a missing medium. Otherwise the
        // integer percentage, e.g. 90 received and 10 lost gives 90.
        if (packetsLost >= 0 && packetsReceived >= 0) {
            if (packetsLost == 0) {
                packetsReceivedPercent = packetsReceived != 0 ? 100 : 0;
            } else {
                packetsReceivedPercent =
                        packetsReceived * 100 / (packetsReceived + packetsLost);
            }
        }

        return packetsReceivedPercent;
    }

    /**
     * Scans the reports in order and returns the first value named valueName (case-insensitive) in
     * any report whose id contains reportId, or 0 when none matches. The text is parsed by
     * Integer.valueOf, which throws NumberFormatException on non-numeric input; calculateQuality
     * does not catch it.
     */
    private int getValueFromStatsReportId(StatsReport[] statsReport, String reportId, String valueName) {
        for (final StatsReport report : statsReport) {
            if (report.id.contains(reportId)) {
                for (final StatsReport.Value value : report.values) {
                    if (value.name.equalsIgnoreCase(valueName)) {
                        return Integer.valueOf(value.value);
                    }
                }
            }
        }
        return 0;
    }

}
