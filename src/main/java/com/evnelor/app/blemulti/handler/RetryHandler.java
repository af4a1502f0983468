/*
 * Wraps each checked reply to a retry command in a BB_BulkTrans and passes it to onBulkTran, an
 * empty hook for subclasses.
 */
package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.B1_Retry;
import com.evnelor.app.blemulti.data.BB_BulkTrans;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;

public class RetryHandler extends BaseCheckHandler {

    public RetryHandler(B1_Retry cmd) {
        super(cmd);
    }

    @Override
    public void handleChecked(byte[] ackBytes) {
        super.handleChecked(ackBytes);
        onBulkTran(new BB_BulkTrans(ackBytes));
    }

    public void onBulkTran(BB_BulkTrans bulkTrans) {

    }

}
