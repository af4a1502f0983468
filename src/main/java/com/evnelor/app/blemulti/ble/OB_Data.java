/*
 * Mutable holder for one string, set at construction and replaceable afterwards.
 */
package com.evnelor.app.blemulti.ble;

public class OB_Data {

	String data;
	public OB_Data(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
