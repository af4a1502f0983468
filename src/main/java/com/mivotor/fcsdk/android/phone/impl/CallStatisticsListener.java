package com.mivotor.fcsdk.android.phone.impl;

import org.acbrtc.StatsReport;

/**
 * Receives the remote audio and video statistics that CallStatisticsMonitor collects.
 */
public interface CallStatisticsListener {

    void onCallStatisticsData(StatsReport[] audioReports, StatsReport[] videoReports);
}
