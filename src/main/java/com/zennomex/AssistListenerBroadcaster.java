package com.zennomex;

import android.content.Context;
import android.content.Intent;

import com.mivotor.assist.sdk.core.AssistError;
import com.mivotor.assist.sdk.core.AssistListener;

/**
 * Passes the Assist SDK's end and error events on as app broadcasts, which CDXCisco's receiver turns
 * into toasts. The extras are spelt as the receiver reads them.
 */
public class AssistListenerBroadcaster implements AssistListener {
    public static final String SUPPORT_ENDED = "com.mivotor.assist.sample.SUPPORT_ENDED";
    public static final String SUPPORT_ERROR = "com.mivotor.assist.sample.SUPPORT_ERROR";

    private final Context context;

    public AssistListenerBroadcaster(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSupportEnded(boolean wasInitiatedLocally) {
        send(new Intent(SUPPORT_ENDED).putExtra("endIntiatedLocally", wasInitiatedLocally));
    }

    @Override
    @Deprecated
    public void onSupportError(AssistError error, String message) {
        send(new Intent(SUPPORT_ERROR)
                .putExtra("ERROR_TYPE", error != null ? error : AssistError.ERROR_DURING_SUPPORT)
                .putExtra("ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
