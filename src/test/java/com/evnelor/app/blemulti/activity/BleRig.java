package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;

import com.evnelor.app.blemulti.BluetoothLeService;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.interfaces.SucFail;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stub.ble.FakeSensor;

/** Test set-up for the BLE demo screens: phone ready, links to the fake sensor, bounded waits. */
final class BleRig {
    private BleRig() {
    }

    /** Adapter on, location permission and storage granted, location on, no fakes, no saved files. */
    static void phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        FakeSensor.reset();
        File[] old = new File(BledemoActivity.BULK_DIR).listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    /** Connects the fake at mac the way the screens' scan tap does (connect + product id). */
    static void connect(String mac) {
        AtomicReference<String> result = new AtomicReference<>();
        Rat.getInstance().connectDevice_Normal(false, mac, new SucFail() {
            @Override
            public void onSucceed_UI(String msg) {
                result.set("ok");
            }

            @Override
            public void onFailed_UI(String error) {
                result.set("failed " + error);
            }
        });
        await("link to " + mac, () -> result.get() != null);
        if (!"ok".equals(result.get())) fail(result.get());
    }

    /** Runs the main looper alongside real time (replies come from real threads) until cond holds. */
    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps an options-menu item: the activity inflates its menu, the item runs its android:onClick. */
    static void menu(Activity activity, int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
