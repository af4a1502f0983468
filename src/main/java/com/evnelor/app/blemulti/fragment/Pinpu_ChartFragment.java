/*
 * Draws a spectrum as one line whose x values are frequencies in Hz, built from evenly spaced
 * bins. configureChart installs a single Line once the view exists; showPinpu refills it, pads the
 * y range and redraws; clearData swaps in a fresh Line; the advance button opens a preview of the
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
import com.linheimx.app.library.model.XAxis;
import com.evnelor.app.blemulti.chart.ChartPreviewDialog;

import java.math.BigDecimal;
import java.util.List;

/**
 * 频谱
 */

public class Pinpu_ChartFragment extends BaseChartFragment {


    public Pinpu_ChartFragment() {
    }


    @Override
    public void setFragmentTitle() {
        set_title("频谱");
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
        // Highlight labels show x as is and y rounded to three decimals half up, e.g. 0.12345
        // shows as Y:0.123.
        chart.get_HighLight().setEnable(true);
        chart.get_HighLight().setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double v) {
                return "X:" + v;
            }
        });
        chart.get_HighLight().setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double v) {
                return "Y:" + new BigDecimal(v).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        });

        XAxis x = chart.get_XAxis();
        x.set_unit("HZ");
        x.set_ValueAdapter(new DefaultValueAdapter(0));
        chart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(3));

        line = new Line();
        line.setDrawCircle(false);

        Lines lines = new Lines();
        lines.addLine(line);

        chart.setLines(lines);
    }

    /**
     * Bin i goes to x = i * deltaX, so 4 bins with deltaX 10 sit at 0, 10, 20 and 30 Hz; null or
     * empty data clears the chart.
     */
    public void showPinpu(float[] data, float deltaX) {
        if (data != null && data.length != 0) {

            // Empties the reused Line so old bins don't remain alongside the new ones.
            List<Entry> entries = line.getEntries();
            if (entries != null) {
                entries.clear();
            }

            float xValue = 0;
            for (float i : data) {
                line.addEntry(new Entry(xValue * deltaX, i));
                xValue += 1;
            }

            // Adds 30% of the y span above and below: values from 0 to 4 get a range of -1.2 to
            // 5.2, while a constant spectrum keeps its zero-height range.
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

            // Replacing the Line keeps the line field pointing at what the chart now draws, so a
            // later showPinpu fills the visible line.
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

        // Called right after show, so the preview receives the chart's current lines and the x and
        // y units.
        df.setChartData(chart.getlines(), chart.get_XAxis().get_unit(), chart.get_YAxis().get_unit());
    }
}
