/*
 * Passes each checked in-app-programming reply to a typed callback. The packet type byte selects
 * the ack class, that class is filled with bytes2Obj, and the matching empty hook is called for
 * subclasses to override.
 */
package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.iap.BB_IapAck;
import com.evnelor.app.blemulti.data.iap.BB_IapInfo_Ack;
import com.evnelor.app.blemulti.data.iap.BB_IapTransAck;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;

public class IapHandler extends BaseCheckHandler {


    public IapHandler(B1 cmd) {
        super(cmd);
    }

    @Override
    public void handleChecked(byte[] ackBytes) {
        super.handleChecked(ackBytes);
        dispatchAck(ackBytes);
    }

    /**
     * The packet type is read from byte index 1.
     */
    private void dispatchAck(byte[] ackBytes) {
        byte type = ackBytes[1];
        // The types are the extCmd bytes 0xE0, 0xB3 and 0xEF of the ack classes. Any other type is
        // ignored without a callback.
        if (type == BB_IapInfo_Ack.extCmd) {
            BB_IapInfo_Ack info = new BB_IapInfo_Ack();
            info.bytes2Obj(ackBytes);
            onInfo(info);
        } else if (type == BB_IapAck.extCmd) {
            BB_IapAck ack = new BB_IapAck();
            ack.bytes2Obj(ackBytes);
            onAck(ack);
        } else if (type == BB_IapTransAck.extCmd) {
            BB_IapTransAck tansAck = new BB_IapTransAck();
            tansAck.bytes2Obj(ackBytes);
            onTransAck(tansAck);
        }
    }

    public void onInfo(BB_IapInfo_Ack infoAck) {
    }

    public void onAck(BB_IapAck iapAck) {
    }

    public void onTransAck(BB_IapTransAck transAck) {
    }
}
