/*
 * Draws a waveform as one line whose x values are sample times in ms. configureChart runs once the
 * view exists and installs the single Line; showBoxing refills that Line, pads its y range and
 * redraws, and clearData swaps in a fresh Line. The advance button opens a preview dialog with the
 * same lines and units.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.evnelor.app.blemulti.chart.ChartPreviewDialog;

import java.math.BigDecimal;
import java.util.List;

public class Boxing_ChartFragment extends BaseChartFragment {

    public Boxing_ChartFragment() {

    }

    @Override
    public void setFragmentTitle() {
        set_title("波形");
    }


    Line line;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureChart(chart);
    }

    /**
     * 配置chart
     *
     * @param chart
     */
    private void configureChart(LineChart chart) {
        HighLight highLight = chart.get_HighLight();
        highLight.setEnable(true);
        highLight.setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double v) {
                return "X:" + v;
            }
        });
        // Rounds the highlighted y to three decimals half up, e.g. 1.23456 shows as Y:1.235.
        highLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double v) {
                return "Y:" + new BigDecimal(v).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        });

        XAxis x = chart.get_XAxis();
        x.set_unit("ms");
        x.set_ValueAdapter(new DefaultValueAdapter(0));
        chart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(3));

        line = new Line();
        line.setDrawCircle(false);

        Lines lines = new Lines();
        lines.addLine(line);

        chart.setLines(lines);
    }

    /**
     * Sample i is placed at x = i * deltaX, so deltaX 0.5 gives x 0, 0.5, 1.0 and so on; null or
     * empty data clears the chart instead.
     */
    public void showBoxing(float[] data, float deltaX) {
        if (data != null && data.length != 0) {


            // The same Line object is reused, so its entries are emptied before the new samples
            // are added.
            List<Entry> entries = line.getEntries();
            if (entries != null) {
                entries.clear();
            }

            float xValue = 0;
            for (float i : data) {
                line.addEntry(new Entry(xValue * deltaX, i));
                xValue += 1;
            }

            // Widens the y range by 30% of its span at each end: min 2 and max 12 give span 10 and
            // a range of -1 to 15. Flat data has span 0 and gets no padding.
            double yMax = line.getmYMax();
            double yMin = line.getmYMin();
            double detal = Math.abs(yMax - yMin);

            yMax = yMax + detal * 0.3;
            yMin = yMin - detal * 0.3;

            line.setmYMax(yMax);
            line.setmYMin(yMin);

            line.setDrawCircle(false);

            chart.notifyDataChanged();
            chart.invalidate();
        } else {
            clearData();
        }
    }


    public void clearData() {
        if (chart != null) {
            chart.clearData();

            // A new Line replaces the old one, keeping the line field the same object the chart
            // draws.
            line = new Line();
            Lines lines = new Lines();
            lines.addLine(line);
            chart.setLines(lines);


        }

    }


    @Override
    public void btnAdavice() {
        ChartPreviewDialog df = ChartPreviewDialog.newInstance("预览模式");
        df.setStyle(DialogFragment.STYLE_NORMAL, 0);
        df.setCancelable(true);
        df.show(getChildFragmentManager(), null);

        // Passes the chart's current lines and both axis units so the preview shows the same data.
        df.setChartData(chart.getlines(), chart.get_XAxis().get_unit(), chart.get_YAxis().get_unit());
    }
}
