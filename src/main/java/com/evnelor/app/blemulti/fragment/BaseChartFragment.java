/*
 * Common base for the line-chart fragments: inflates the shared chart layout, keeps the LineChart
 * and the advance button, and lets subclasses set a title and react to the button. Subclasses
 * configure the chart in their own onViewCreated, after this class has filled chart in
 * onCreateView.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.linheimx.app.library.charts.LineChart;
import com.evnelor.app.blemulti.R;

public abstract class BaseChartFragment extends Fragment {

    Button btn_advance;

    String title = "";

    /**
     * Runs the subclass override before the subclass's own fields are initialised, so overrides
     * may only touch state declared here, such as title.
     */
    public BaseChartFragment() {
        setFragmentTitle();
    }

    public abstract void setFragmentTitle();


    LineChart chart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chart, container, false);

        chart = (LineChart) v.findViewById(R.id.linechart);

        btn_advance = (Button) v.findViewById(R.id.btn_advance);
        btn_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnAdavice();
            }
        });

        unbinder = ButterKnife.bind(this, v);

        return v;
    }

    Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public String get_title() {
        return title;
    }

    public void set_title(String title) {
        this.title = title;
    }


    /**
     * Before onCreateView the chart is null and the unit is dropped; invalidate makes the new unit
     * appear.
     */
    public void setXUnit(String unit) {
        if (chart != null) {
            chart.get_XAxis().set_unit(unit);
            chart.invalidate();

        }
    }

    public void setYunit(String unit) {
        if (chart != null) {
            chart.get_YAxis().set_unit(unit);
            chart.invalidate();

        }
    }


    /**
     * Does nothing here; subclasses override it to handle the advance button.
     */
    public void btnAdavice() {

    }
}
