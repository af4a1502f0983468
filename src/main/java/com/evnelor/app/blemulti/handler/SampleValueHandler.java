/*
 * Handles replies to MATH_VALUE or DPH sampling after BaseCheckHandler has checked them. A packet
 * whose type byte is the ack type becomes BB_AckData for onAck. Any other packet is read as up to
 * three 4-byte floats from byte 4 on, one per enabled axis in X, Y, Z order, and passed to onXyz.
 * The values are kept in public fields between packets.
 */
package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

/**
 * Descrpition:
 * <br/>只有0,5
 */

public class SampleValueHandler extends BaseCheckHandler {

    public SampleValueHandler(B1_SampleData cmd) {
        super(cmd);
        if (cmd.getDataType() != B1_SampleData.DataType.MATH_VALUE && cmd.getDataType() != B1_SampleData.DataType.DPH) {
            throw new IllegalArgumentException("SampleValueHandler 中的 cmd 的 dataType 必须为 MATH_VALUE 或者 DPH！current:" + cmd.getDataType());
        }
    }

    /**
     * Start at Float.MAX_VALUE and are only overwritten for enabled axes. A disabled axis
     * therefore keeps its last value, or MAX_VALUE if it was never set, across packets.
     */
    public float fx = Float.MAX_VALUE;
    public float fy = Float.MAX_VALUE;
    public float fz = Float.MAX_VALUE;

    @Override
    public void handleChecked(byte[] ackBytes) {
        super.handleChecked(ackBytes);
        // BB_AckData.extCmd (0xAF) marks an ack. Every other checked packet is read as sample values.
        if (BB_AckData.extCmd == ackBytes[1]) {//response ack
            handleAck(ackBytes);
        } else {//response data
            handleSamples(ackBytes);
        }
    }

    private void handleAck(byte[] ackBytes) {
        BB_AckData ackData = new BB_AckData(ackBytes);
        RatLog.e("ack: " + ackData.getState());
        onAck(ackData);
    }

    /**
     * The layout is the same as in ADModulusHandler. With only X and Z enabled, fx comes from
     * bytes 4–7 and fz from bytes 8–11, and fy is left unchanged.
     */
    private void handleSamples(byte[] ackBytes) {
        B1_SampleData cfg = (B1_SampleData) cmd;
        byte[] dst = new byte[4];
        int position = 4;
        if (cfg.isX) {
            System.arraycopy(ackBytes, position, dst, 0, 4);
            fx = ByteUtil.bytes2float(dst);
            position += 4;
        }
        if (cfg.isY) {
            System.arraycopy(ackBytes, position, dst, 0, 4);
            fy = ByteUtil.bytes2float(dst);
            position += 4;
        }
        if (cfg.isZ) {
            System.arraycopy(ackBytes, position, dst, 0, 4);
            fz = ByteUtil.bytes2float(dst);
            position += 4;
        }
        RatLog.e("fx:" + fx + " fy:" + fy + " fz:" + fz);
        onXyz(fx, fy, fz);
    }

    /**
     * Empty by default. Subclasses override it to receive acks.
     */
    @Override
    public void onAck(BB_AckData ackData) {

    }

    public void onXyz(float x, float y, float z) {

    }
}
