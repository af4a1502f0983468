package com.su.device.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.zennomex.fsm.appstore.CordovaPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.ble.FakeSensor;

/** SUPlugin's actions run from MainActivity as the page runs them, against the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class SUPluginTest {
    private static final String MAC = "4E:16:04:00:00:5D";
    private CordovaPage page;
    private BluetoothAdapter adapter;
    private final List<String> events = new ArrayList<>();
    private String lastUrl;

    @Before
    public void setUp() {
        FakeSensor.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
        page = new CordovaPage();
    }

    @After
    public void tearDown() {
        page.close();
    }

    @Test
    public void openAndCloseBluetoothReportTheAdapterState() throws Exception {
        shadowOf(adapter).setEnabled(false);
        page.exec("SUPlugin", "openBlueTooth", "[]");
        JSONObject on = awaitEvent("receiveBoothToothStatus");
        assertEquals(1, on.getInt("code"));
        assertEquals("蓝牙已开启", on.getString("status"));
        assertTrue(adapter.isEnabled());

        page.exec("SUPlugin", "closeBlueTooth", "[]");
        JSONObject off = awaitEvent("receiveBoothToothStatus");
        assertEquals(2, off.getInt("code"));
        assertEquals("蓝牙已关闭", off.getString("status"));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void scanAsksForLocationThenReportsNamedDevicesUntilStopped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice sensor = adapter.getRemoteDevice(MAC);
        ((ShadowBluetoothDevice) shadowOf(sensor)).setName("SU-100A");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), null, -60, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(sensor, null, -50, 0));

        page.exec("SUPlugin", "scanDevice", "[]");
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertTrue(events.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        JSONObject found = awaitEvent("receiveDeviceInfo");
        assertEquals("SU-100A", found.getString("name"));
        assertEquals(MAC, found.getString("address"));
        assertEquals(1, events.size());

        String stop = page.exec("SUPlugin", "stopScanDevice", "[]");
        assertResult(stop, true, true, "已经停止搜索");
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectQueriesTheProductThenStatusAndDisconnect() throws Exception {
        connect();
        assertTrue(FakeSensor.of(MAC).received.contains("b1c105a001"));
        assertResult(page.exec("SUPlugin", "getConnectStatus", "[]"), true, true, "已连接设备");

        assertResult(page.exec("SUPlugin", "disconnectDevice", "[]"), true, true, "断开设备连接成功");
        assertResult(page.exec("SUPlugin", "getConnectStatus", "[]"), false, false, "暂时未连接任何设备");
        assertResult(page.exec("SUPlugin", "connectDevice", "[{}]"), false, false, "设备参数不能为空");
    }

    @Test
    public void statusListenerSendsTemperatureAndFourValues() throws Exception {
        connect();
        page.exec("SUPlugin", "startStatusListener", "[{\"isBtn\":true}]");
        FakeSensor fake = FakeSensor.of(MAC);
        JSONObject tmp = awaitEvent("receiveDeviceStatusInfo");
        assertEquals(1, tmp.getInt("statusType"));
        assertEquals("26.5", tmp.getString("tmp"));
        assertTrue(tmp.getBoolean("success"));
        for (int type = 2; type <= 5; type++) {
            JSONObject value = awaitEvent("receiveDeviceStatusInfo");
            assertEquals(type, value.getInt("statusType"));
            assertTrue(value.getBoolean("success"));
            assertEquals("success", value.getString("message"));
            assertEquals(fake.value(type - 2, 2), value.getDouble("z"), 1e-4);
        }
        // temperature frame, then the four button-first Z reads (SU100A presets)
        assertEquals("b1c408c60000803f", fake.received.get(1));
        assertEquals("b1c00aab000003040104", fake.received.get(2));
    }

    @Test
    public void connectAnswersItsOwnCallWhenAnotherActionRunsMeanwhile() throws Exception {
        String id = page.exec("SUPlugin", "connectDevice", "[{\"address\":\"" + MAC + "\"}]");
        page.exec("SUPlugin", "stopScanDevice", "[]");
        StringBuilder all = new StringBuilder();
        runUntil(() -> all.append(page.results()).indexOf(id) >= 0);
        assertTrue(all.toString(), all.toString().contains("S01 " + id + " s{\"result\":true,\"message\":\"连接成功！\"}"));
    }

    private void connect() throws Exception {
        String id = page.exec("SUPlugin", "connectDevice", "[{\"address\":\"" + MAC + "\"}]");
        StringBuilder all = new StringBuilder();
        runUntil(() -> all.append(page.results()).indexOf(id) >= 0);
        assertTrue(all.toString(), all.toString().contains("S01 " + id + " s{\"result\":true,\"message\":\"连接成功！\"}"));
    }

    /** The page's queue holds the action's answer: success (S…) or error (F…) with {"result","message"}. */
    private void assertResult(String callbackId, boolean ok, boolean result, String message) {
        String expected = (ok ? "S01 " : "F09 ") + callbackId + " s{\"result\":" + result + ",\"message\":\"" + message + "\"}";
        String queued = page.results();
        assertTrue(queued, queued.contains(expected));
    }

    /** Waits for the next document event of that name and returns its argument. */
    private JSONObject awaitEvent(String name) throws Exception {
        String prefix = "javascript:cordova.fireDocumentEvent('SUPlugin." + name + "',";
        int[] seen = {events.size()};
        String[] hit = {null};
        runUntil(() -> {
            while (seen[0] < events.size()) {
                String e = events.get(seen[0]++);
                if (e.startsWith(prefix)) {
                    hit[0] = e;
                    return true;
                }
            }
            return false;
        });
        return new JSONObject(hit[0].substring(prefix.length(), hit[0].length() - 1));
    }

    /** Runs main-looper tasks one at a time, with short real waits for the sensor's threads, recording each event. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        record();
        while (!done.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            record();
        }
    }

    private void record() {
        String url = page.lastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) {
            lastUrl = url;
            events.add(url);
        }
    }
}
