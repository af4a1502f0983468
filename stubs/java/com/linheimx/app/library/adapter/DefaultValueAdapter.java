// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// labels a value with a fixed number of decimals.
package com.linheimx.app.library.adapter;

import java.math.BigDecimal;

public class DefaultValueAdapter implements IValueAdapter {

    private final int decimals;

    public DefaultValueAdapter(int decimals) {
        this.decimals = decimals;
    }

    @Override
    public String value2String(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        return new BigDecimal(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
