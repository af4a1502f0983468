/*
 * Shows the latest reading as text above a trend chart and keeps the most recent waveform and
 * spectrum arrays. addEntry updates the text and appends the value to the trend chart at the next
 * integer x; tapping the text opens a dialog that shows the stored waveform and spectrum.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.linheimx.app.library.data.Entry;
import com.evnelor.app.blemulti.R;

public class OneFragment extends Fragment implements View.OnClickListener {

    TextView valueText;

    FrameLayout chartContent;

    Qushi_ChartFragment qushiChart;

    Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_one, container, false);

        valueText = (TextView) v.findViewById(R.id.tv);
        chartContent = (FrameLayout) v.findViewById(R.id.chart_content);

        valueText.setOnClickListener(this);

        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        qushiChart = new Qushi_ChartFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.chart_content, qushiChart)
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


    /**
     * X position of the next trend point; it starts at 0 and counts up by one per addEntry call.
     */
    int entryIndex = 0;

    public void addEntry(float v) {
        // Needs the view and the trend chart to exist; before onCreateView, valueText is null.
        valueText.setText(v + "");
        qushiChart.addEntry(new Entry(entryIndex++, v));
    }

    @Override
    public void onClick(View view) {
        showDetailDialog();
    }


    void showDetailDialog() {
        BPFragment bpFragment = new BPFragment();
        bpFragment.show(getChildFragmentManager(), null);

        // The dialog and its child charts are built asynchronously after show, so the data is
        // pushed 500 ms later, once those charts exist; arrays that are still null take the
        // charts' clear path.
        valueText.postDelayed(new Runnable() {
            @Override
            public void run() {
                bpFragment.showPinpu(pinpuValues, pinpuDeltaX);
                bpFragment.showBoxing(boxingValues, boxingDeltaX);
            }
        }, 500);


    }


    float[] boxingValues;
    float boxingDeltaX;

    /**
     * 设置波形数据
     *
     * @param data
     */
    public void setData_Boxing(float[] data, float deltaX) {
        // Only stores the reference; the array is read when the detail dialog is next opened.
        boxingValues = data;
        boxingDeltaX = deltaX;
    }

    float[] pinpuValues;
    float pinpuDeltaX;

    /**
     * 设置频谱数据
     *
     * @param data
     */
    public void setData_Pinpu(float[] data, float deltaX) {
        pinpuValues = data;
        pinpuDeltaX = deltaX;
    }
}
