package com.mivotor.assist.sdk.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Default cobrowse listener. It shows a toast and an ongoing notification when cobrowse starts,
 * and a toast plus removal of that notification when cobrowse stops.
 */
public class AssistCobrowseListenerDefaultImpl implements AssistCobrowseListener {

    private static final String TAG = AssistCobrowseListenerDefaultImpl.class.getSimpleName();

    private static final String NOTIFICATION_ICON_NAME = "assist64";

    // id to uniquely allow us to dismiss the notification
    private static final int NOTIFICATION_ID = 1000;

    /**
     * Resource names are looked up at runtime through ResourceHelper, so each must match a string
     * resource name in the host app exactly as spelled here.
     */
    private static final String COBROWSE_NOTIFICATION_TITLE_KEY = "cobrowse_notifcation_title";
    private static final String COBROWSE_NOTIFICATION_TEXT_KEY = "cobrowse_notifcation_text";
    private static final String COBROWSE_ENDED_TEXT_KEY = "cobrowse_ended_text";
    private static final String COBROWSE_STARTED_TEXT_KEY = "cobrowse_started_text";

    private Context context;

    /**
     * Id of the notification icon resource
     */
    private final int notificationIconId;

    /**
     * Indicator of whether cobrowse is currently active or not
     */
    private boolean cobrowseActive;

    /**
     * The icon id is resolved once, by name, so the drawable must exist before this listener is
     * constructed.
     */
    public AssistCobrowseListenerDefaultImpl(Context context) {
        this.context = context;
        notificationIconId = ResourceHelper.getDrawableId(context, NOTIFICATION_ICON_NAME);
    }

    /**
     * Default implementation for the CobrowseStarted callback
     */
    @Override
    public void onCobrowseActive() {
        Log.i(TAG, "onCobrowseStarted fired");
        // Set before any UI is shown so that a later onCobrowseInactive knows there is a
        // notification to cancel.
        cobrowseActive = true;
        showCobrowseActiveToast();

        showCobrowseNotification();
    }

    /**
     * Displays the notification when cobrowse is active
     */
    private void showCobrowseNotification() {
        String notificationTitle = context.getResources().getString(ResourceHelper.getStringId(context, COBROWSE_NOTIFICATION_TITLE_KEY));
        String notificationText = context.getResources().getString(ResourceHelper.getStringId(context, COBROWSE_NOTIFICATION_TEXT_KEY));

        // setOngoing(true) keeps the user from swiping the notification away. It stays until
        // cancelCobrowseNotification removes it by NOTIFICATION_ID.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(notificationIconId)
                        .setOngoing(true)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText);

        // Show the notification
        NotificationManager  mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = mBuilder.build();
        // Using the same fixed id means a repeated onCobrowseActive replaces the existing
        // notification rather than adding a second one.
        mNotificationManager.notify(NOTIFICATION_ID, notif);
    }

    /**
     * Display a toast when cobrowe is active
     */
    private void showCobrowseActiveToast() {
        String toastActiveString = context.getResources().getString(ResourceHelper.getStringId(context, COBROWSE_STARTED_TEXT_KEY));
        Toast toast = Toast.makeText(context, toastActiveString, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Default implementation for the CobrowseStopped callback
     */
    @Override
    public void onCobrowseInactive() {
        Log.i(TAG, "onCobrowseStopped fired, cobrowseActive=" + cobrowseActive);
        // Ignore repeated calls while cobrowse is already inactive
        if (cobrowseActive) {
            cobrowseActive = false;
            showCobrowseInactiveToast();

            // Only remove notification if it we created it
            cancelCobrowseNotification();
        }
    }

    /**
     * Display a Toast when cobrowse stops
     */
    private void showCobrowseInactiveToast() {
        String cobrowseInactive = context.getResources().getString(ResourceHelper.getStringId(context, COBROWSE_ENDED_TEXT_KEY));
        Toast toast = Toast.makeText(context, cobrowseInactive, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Removes the cobrowse active notification
     */
    private void cancelCobrowseNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the id passed to notify, so only this listener's notification is removed.
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
