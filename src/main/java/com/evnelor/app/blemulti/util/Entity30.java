/*
 * Pairs a long date with one float value; getF and setF read and write the float, and both fields
 * stay mutable after construction.
 */
package com.evnelor.app.blemulti.util;

public class Entity30 {
    /**
     * 当前数据日期
     */
    private long date;

    private float value;

    public Entity30(long date, float value) {
        this.date = date;
        this.value = value;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public float getF() {
        return value;
    }

    public void setF(float value) {
        this.value = value;
    }

}
