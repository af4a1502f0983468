package com.evnelor.app.blemulti.chart;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelor.app.blemulti.R;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Lines;

/**
 * Full-size preview of a chart's lines. setChartData may come right after show(), before the
 * view exists: the data is kept and applied once the view is created.
 */
public class ChartPreviewDialog extends DialogFragment {

    LineChart chart;
    Lines lines;
    String xUnit = "";
    String yUnit = "";

    public static ChartPreviewDialog newInstance(String title) {
        ChartPreviewDialog dialog = new ChartPreviewDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_chart_preview, container, false);
        String title = getArguments() == null ? "" : getArguments().getString("title", "");
        ((TextView) v.findViewById(R.id.tv_preview_title)).setText(title);
        chart = (LineChart) v.findViewById(R.id.preview_chart);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyData();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void setChartData(Lines lines, String xUnit, String yUnit) {
        this.lines = lines;
        this.xUnit = xUnit;
        this.yUnit = yUnit;
        applyData();
    }

    void applyData() {
        if (chart != null && lines != null) {
            chart.get_XAxis().set_unit(xUnit);
            chart.get_YAxis().set_unit(yUnit);
            chart.get_HighLight().setEnable(true);
            chart.setLines(lines);
        }
    }
}
