/*
 * Handles a GENERIC_ERROR server message by reading its errorType and reasonPhrase strings and
 * passing them to UCImpl.onGenericError, which passes them on to every listener.
 */
package com.mivotor.fcsdk.android.uc.impl.handler;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;
import com.mivotor.fcsdk.android.uc.impl.UCServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericErrorHandler extends UCServerMessageHandler {

    public GenericErrorHandler(UCImpl uc) {
        super(uc);
    }

    @Override
    public final void handleServerMessage(final JSONObject serverMessage)
        throws JSONException {
        // getString throws JSONException if either field is missing, and then no listener is
        // called.
        String error = serverMessage.getString(UCServerMessageBuilder.MESSAGE_FIELD_ERROR);
        String reason = serverMessage.getString(UCServerMessageBuilder.MESSAGE_FIELD_REASON);
        getUc().onGenericError(error, reason);
    }
}
