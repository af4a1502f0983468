// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// only the members the BLE demo screens call. Turns an axis or highlight value into its label.
package com.linheimx.app.library.adapter;

public interface IValueAdapter {
    String value2String(double value);
}
