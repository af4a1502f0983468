package com.zennomex;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/** Log a message and show it to the user. */
public final class Utils {

    private Utils() {
    }

    public static void logAndToast(Context ctx, String tag, int priority, String msg) {
        logAndToast(ctx, tag, priority, msg, Toast.LENGTH_SHORT);
    }

    /** Logs {@code msg} at {@code priority}, then toasts it when there is a context and a message. */
    public static void logAndToast(Context ctx, String tag, int priority, String msg, int duration) {
        Log.println(priority, tag, String.valueOf(msg));
        if (ctx != null && msg != null) {
            Toast.makeText(ctx, msg, duration).show();
        }
    }
}
