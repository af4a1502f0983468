/*
 * Shows a dialog that holds two chart fragments, a spectrum chart in R.id.pinpu and a waveform
 * chart in R.id.boxing, and forwards sample arrays to them. The children are created and added
 * once the view exists, so the show methods work only after those fragments have built their own
 * charts.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnelor.app.blemulti.R;

public class BPFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bp, null);
    }

    Pinpu_ChartFragment pinpuChart;
    Boxing_ChartFragment boxingChart;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pinpuChart = new Pinpu_ChartFragment();
        boxingChart = new Boxing_ChartFragment();

        addChartFragment(pinpuChart, R.id.pinpu);
        addChartFragment(boxingChart, R.id.boxing);

    }

    /**
     * Uses the child manager so the charts belong to this dialog; commit is asynchronous, so the
     * child views are created on a later pass, not during this call.
     */
    private void addChartFragment(Fragment f, int resId) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(resId, f)
                .commit();
    }

    public void showBoxing(float[] data, float deltaX) {
        boxingChart.showBoxing(data, deltaX);
    }

    public void showPinpu(float[] data, float deltaX) {
        pinpuChart.showPinpu(data, deltaX);
    }
}
