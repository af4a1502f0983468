/*
 * Turns the Bluetooth state stream from Rat.getInstance().Obserable_Ble() into BleStatus objects
 * with a numeric code and a message, and passes each one to the caller's callback. The returned
 * Subscription is the only handle for stopping delivery, so the caller must keep it and
 * unsubscribe.
 */
package com.su.device.plugin;

import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.ble.OB_Ble;

import rx.Subscription;
import rx.functions.Action1;

public class DeviceUtil {

    public static Subscription observeBleStatus(final BleStatusCallback callback) {
        return Rat.getInstance().Obserable_Ble().subscribe(new Action1<OB_Ble>() {
            @Override
            public void call(OB_Ble state) {
                // Mapping: ON gives 1, OFF gives 2, Conn_No_GPS gives 3 and Conn_No_Location gives
                // 4. Any other state keeps code 0 and the fallback text, so the callback still
                // receives an event.
                int code = 0;
                String status = "未知状态";
                if (state == OB_Ble.ON) {
                    code = 1;
                    status = "蓝牙已开启";
                } else if (state == OB_Ble.OFF) {
                    code = 2;
                    status = "蓝牙已关闭";
                } else if (state == OB_Ble.Conn_No_GPS) {
                    code = 3;
                    status = "手机的GPS未打开,会导致蓝牙搜索失败";
                } else if (state == OB_Ble.Conn_No_Location) {
                    code = 4;
                    status = "手机的位置权限未启用,会导致蓝牙搜索失败";
                }
                BleStatus bs = new BleStatus();
                bs.setCode(code);
                bs.setStatus(status);
                callback.onBleStatus(bs);
            }
        });
    }

}
