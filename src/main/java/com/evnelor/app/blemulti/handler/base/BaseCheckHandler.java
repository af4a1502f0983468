/*
 * Turns a hex string into bytes and checks it with ByteUtil.check_packageRight, then routes it.
 * When the check passes, the second byte decides the route: if it equals BB_AckData.extCmd the
 * packet goes to onAck as a BB_AckData, and any other packet goes to handleChecked. When the check
 * fails, onError gets a DataWrongException and may queue this handler again.
 */
package com.evnelor.app.blemulti.handler.base;

import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

public class BaseCheckHandler extends BaseHandler {


    public BaseCheckHandler(B1 cmd) {
        super(cmd);
    }

    @Override
    public void handle(String hexString) {

        byte[] value = ByteUtil.hexString2Bytes(hexString);

        if (ByteUtil.check_packageRight(value)) {
            byte type = value[1];
            if ((type == BB_AckData.extCmd)) {   //ACK
                onAck(new BB_AckData(value));
            } else {
                handleChecked(value);
            }
        } else {
            RatLog.e("data wrong:" + hexString);
            onError(new DataWrongException());
        }


    }


    /**
     * Empty hook that subclasses override to read a packet that passed the check and is not an
     * acknowledgement.
     */
    public void handleChecked(byte[] value) {

    }


    /**
     * Empty hook; override it to react to an acknowledgement packet.
     */
    public void onAck(BB_AckData ack) {


    }


}
