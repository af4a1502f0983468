package com.zennomex.fsm.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Plays the page's side of the Cordova bridge against the real MainActivity: runs plug-in actions the
 * way cordova.exec does and reads back the results queued for the page.
 */
public class CordovaPage implements AutoCloseable {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView appView;
    private final NativeToJsMessageQueue queue;
    private int callbackIds;

    public CordovaPage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = (CordovaWebView) field(CordovaActivity.class, "appView", activity);
        queue = (NativeToJsMessageQueue) field(appView.getClass(), "nativeToJsMessageQueue", appView);
        queue.setBridgeMode(0); // NoOp: results stay queued until read
    }

    public PluginManager plugins() {
        return appView.getPluginManager();
    }

    /** Runs an action on the calling thread as the JavaScript bridge does; returns the callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++callbackIds);
        plugins().exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** Everything queued for the page since the last call, e.g. "11 S01 SUPlugin1 sOK". */
    public String results() {
        shadowOf(Looper.getMainLooper()).idle();
        String all = queue.popAndEncode(false);
        return all == null ? "" : all;
    }

    /** The last javascript: URL loaded into the web view (document events fired by the plug-ins). */
    public String lastLoadedUrl() {
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }

    private static Object field(Class<?> type, String name, Object target) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
