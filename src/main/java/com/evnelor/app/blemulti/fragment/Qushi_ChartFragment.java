/*
 * Draws a running trend line one point at a time for live readings. configureChart installs one
 * Line with circle markers once the view exists; addEntry appends a point, grows the y range
 * around it and, once x passes 20, scrolls the view to the latest 20 x units; clearData swaps in a
 * fresh Line.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.utils.RectD;

/**
 * 趋势
 */

public class Qushi_ChartFragment extends BaseChartFragment {


    public Qushi_ChartFragment() {

    }


    @Override
    public void setFragmentTitle() {
        set_title("趋势");
    }

    Line line;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The trend chart has no preview, so the advance button is hidden.
        btn_advance.setVisibility(View.GONE);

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
        highLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double v) {
                return "Y:" + v;
            }
        });

        chart.get_XAxis().set_ValueAdapter(new DefaultValueAdapter(0));
        chart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(2));

        line = new Line();
        line.setDrawCircle(true);
        line.setCircleR(4);

        Lines lines = new Lines();
        lines.addLine(line);

        chart.setLines(lines);
    }

    /**
     * Points added before the view exists are dropped because chart is still null.
     */
    public void addEntry(Entry entry) {
        if (chart != null) {
            line.addEntry(entry);
            double yMax = line.getmYMax();
            double yMin = line.getmYMin();

            double y = entry.getY();

            // Keeps a 30% margin around each new y: y 10 gives 7 to 13, and the range only grows,
            // so after 10 and then 5 it is at least 3.5 to 13.
            double addYmax = y + 0.3 * y;
            double addYmin = y - 0.3 * y;

            yMax = addYmax > yMax ? addYmax : yMax;
            yMin = addYmin < yMin ? addYmin : yMin;

            line.setmYMax(yMax);
            line.setmYMin(yMin);

            chart.notifyDataChanged();
            double mXMax = line.getmXMax();
            double keepCount = 20;
            // With x at 25 the viewport becomes left 5, right 25, so only the last 20 x units stay
            // visible; up to x 20 the viewport is left unchanged.
            if (mXMax > keepCount) {
                RectD rectD = chart.get_currentViewPort();

                rectD.right = line.getmXMax();
                rectD.left = rectD.right - keepCount;

                chart.set_currentViewPort(rectD);
            }

            chart.invalidate();


        }
    }

    public void clearData() {
        if (chart != null) {
            chart.clearData();

            line = new Line();
            Lines lines = new Lines();
            lines.addLine(line);
            chart.setLines(lines);
        }
    }

}
