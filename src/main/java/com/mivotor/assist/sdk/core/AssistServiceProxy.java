/*
 * Starts and binds AssistService and forwards messenger and refresh calls to the instance that the
 * binding delivers. Calls made before the connection, after stopService or after a disconnect are
 * silently dropped because the service reference is null then. The lock guards that reference.
 */
package com.mivotor.assist.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

public class AssistServiceProxy implements AssistServiceController {

    private static final String TAG = AssistServiceProxy.class.getSimpleName();

    private AssistCore core;
    private Context context;
    private AssistService assistService;

    private final Object lock = new Object();
    private OnServiceStartedListener listener;
    private Intent serviceIntent;

    public AssistServiceProxy(final AssistCore core) {
        this.core = core;
        this.context = core.getApplicationContext();
    }

    @Override
    public void startService(Messenger messengerService, final OnServiceStartedListener listener) {
        this.listener = listener;
        serviceIntent = new Intent(context, core.getAssistServiceClass());
        serviceIntent.putExtra("messenger",messengerService);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);

    }

    @Override
    public void startService(final OnServiceStartedListener listener) {
        this.listener = listener;
        serviceIntent = new Intent(context, core.getAssistServiceClass());
        context.startService(serviceIntent);
        context.bindService(serviceIntent, connection, Context.BIND_WAIVE_PRIORITY);

    }


    @Override
    public void stopService() {
        // serviceIntent is non-null only between a start and a stop, so repeated stopService calls
        // do nothing.
        if(serviceIntent!=null){
            Log.v(TAG, "Unbinding and stopping service");
            context.unbindService(connection);
            context.stopService(serviceIntent);
            serviceIntent = null;
            synchronized (lock) {
                assistService = null;
            }
        }
    }

    @Override
    public void addMessenger(Messenger messenger) {
        synchronized (lock) {
            if(assistService != null){
                assistService.addMessenger(messenger);
            }
        }
    }

    @Override
    public void removeMessenger(Messenger messenger) {
        synchronized (lock) {
            if(assistService != null){
                assistService.removeMessenger(messenger);
            }
        }
    }

    @Override
    public void forceRefreshScreenData() {
        synchronized (lock) {
            if(assistService != null){
                assistService.forceRefreshScreenData();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to service, cast the IBinder and get instance
            AssistServiceBinder binder = (AssistServiceBinder) service;
            assistService = binder.getService();
            // The listener runs after the reference is set, so it can call addMessenger and have
            // the call reach the service.
            if(listener != null){
                listener.onServiceStarted();
            }
            Log.i(TAG, "Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later forwarding calls no-ops until a new connection.
            synchronized (lock) {
                assistService = null;
            }
        }
    };
}
