/*
 * Reads the AD modulus values from an AD-type sampling reply after BaseCheckHandler has checked
 * and handled it. Up to three 4-byte floats are packed from byte 4 on, one per enabled axis in X,
 * Y, Z order. Disabled axes keep Float.MAX_VALUE. With only Y and Z enabled, y comes from bytes
 * 4–7 and z from bytes 8–11. onXYZ only logs by default.
 */
package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

public class ADModulusHandler extends BaseCheckHandler {

    public ADModulusHandler(B1_SampleData cmd) {
        super(cmd);
        if (cmd.getDataType() != B1_SampleData.DataType.AD) {
            throw new IllegalArgumentException("ADModulusHandler: 采集类型DataType 必须为 AD");
        }
    }

    @Override
    public void handleChecked(byte[] ackBytes) {
        super.handleChecked(ackBytes);
        parseXyz(ackBytes);
    }

    private void parseXyz(byte[] ackBytes) {
        B1_SampleData cfg = (B1_SampleData) cmd;
        // Float.MAX_VALUE marks an axis the command did not enable.
        float[] matrix = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        byte[] dst = new byte[4];
        // start moves forward only for enabled axes, so the floats sit next to each other with no
        // gaps.
        int start = 4;
        if (cfg.isX) {
            System.arraycopy(ackBytes, start, dst, 0, 4);
            matrix[0] = ByteUtil.bytes2float(dst);
            start += 4;
        }
        if (cfg.isY) {
            System.arraycopy(ackBytes, start, dst, 0, 4);
            matrix[1] = ByteUtil.bytes2float(dst);
            start += 4;
        }
        if (cfg.isZ) {
            System.arraycopy(ackBytes, start, dst, 0, 4);
            matrix[2] = ByteUtil.bytes2float(dst);
            start += 4;
        }
        onXYZ(matrix[0], matrix[1], matrix[2]);
    }

    public void onXYZ(float x, float y, float z) {
        RatLog.e("--->z:" + x + "--->y:" + y + " --->z:" + z);
    }


}
