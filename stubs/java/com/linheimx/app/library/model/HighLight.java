// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// when enabled, a touch marks the nearest point, labelled by the two adapters.
package com.linheimx.app.library.model;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

public class HighLight {

    private boolean enable;
    private IValueAdapter xValueAdapter = new DefaultValueAdapter(1);
    private IValueAdapter yValueAdapter = new DefaultValueAdapter(1);

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setxValueAdapter(IValueAdapter xValueAdapter) {
        this.xValueAdapter = xValueAdapter;
    }

    public IValueAdapter getxValueAdapter() {
        return xValueAdapter;
    }

    public void setyValueAdapter(IValueAdapter yValueAdapter) {
        this.yValueAdapter = yValueAdapter;
    }

    public IValueAdapter getyValueAdapter() {
        return yValueAdapter;
    }
}
