// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// what the X and Y axes share: a unit and the adapter labelling the ticks.
package com.linheimx.app.library.model;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

public class Axis {

    private String unit = "";
    private IValueAdapter valueAdapter = new DefaultValueAdapter(1);

    public void set_unit(String unit) {
        this.unit = unit == null ? "" : unit;
    }

    public String get_unit() {
        return unit;
    }

    public void set_ValueAdapter(IValueAdapter valueAdapter) {
        this.valueAdapter = valueAdapter;
    }

    public IValueAdapter get_ValueAdapter() {
        return valueAdapter;
    }
}
