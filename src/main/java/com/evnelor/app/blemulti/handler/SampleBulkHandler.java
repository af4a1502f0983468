/*
 * Handles spectrum or waveform sampling replies given as hex strings. Ack packets are checked and
 * passed to onAck as BB_AckData. All other packets are decoded as one bulk block by
 * ProcessOneBlock, with the flag false where ADHandler passes true, and delivered to onBulk. Bad
 * input or a failure while decoding reports DataWrongException.
 */
package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.handler.run.ProcessOneBlock;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

public class SampleBulkHandler extends BaseHandler {

    public SampleBulkHandler(B1_SampleData cmd) {
        super(cmd);
        if (cmd.getDataType() != B1_SampleData.DataType.SPECTRUM_VALUE && cmd.getDataType() != B1_SampleData.DataType.WAVEFORM_VALUE) {
            throw new IllegalArgumentException("SampleValueHandler 中的 cmd 的 dataType 必须为 SPECTRUM_VALUE 或者 WAVEFORM_VALUE！");
        }
    }

    @Override
    public void handle(String dataStr) {
        // Fewer than two bytes leave no type byte at index 1 to dispatch on, so such input is
        // reported as an error.
        byte[] ackBytes = ByteUtil.hexString2Bytes(dataStr);
        if (ackBytes == null || ackBytes.length < 2) {
            onError(new DataWrongException());
            return;
        }

        // BB_AckData.extCmd is 0xAF. Only ack packets go through check_packageRight here; any other packet is
        // treated as a data block.
        if (BB_AckData.extCmd == ackBytes[1]) {//response ack
            if (ByteUtil.check_packageRight(ackBytes)) {
                handleAck(ackBytes);
            } else {
                onError(new DataWrongException());
            }
        } else {//response data
            RatLog.e("receive bulk:" + dataStr);
            try {
                // An exception while decoding the block is turned into a DataWrongException, and
                // onBulk is not called.
                onBulk(new ProcessOneBlock(dataStr, getBleDevice(), false).call());
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
            }
        }
    }

    private void handleAck(byte[] ackBytes) {
        BB_AckData ackData = new BB_AckData(ackBytes);
        RatLog.e("ack: " + ackData.getState());
        onAck(ackData);
    }

    public void onAck(BB_AckData ackData) {

    }

    public void onBulk(float[] data) {

    }

}
