/*
 * Four states covering Bluetooth on, Bluetooth off, location permission not granted and GPS not
 * enabled; msg maps each one to a fixed Chinese status text.
 */
package com.evnelor.app.blemulti.ble;

public enum OB_Ble{
    ON,//启用状态
    OFF,//禁用状态
    Conn_No_Location,//未授权位置
    Conn_No_GPS;//未打开GPS
    public String msg()
    {
        String msg="";
        if(this==Conn_No_Location)
            msg= "位置权限未授予！";
        else if(this==Conn_No_GPS)
            msg="请先启用GPS位置！";
        else if(this==ON)
            msg="蓝牙开启状态";
        else if(this==OFF)
            msg="蓝牙关闭状态";
        return msg;
    }
}
