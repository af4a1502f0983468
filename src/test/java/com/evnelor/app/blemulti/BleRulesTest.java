package com.evnelor.app.blemulti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.evnelor.app.blemulti.ble.OB_Ble;
import com.evnelor.app.blemulti.component.Complex;
import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.component.FFT;
import com.evnelor.app.blemulti.data.productId.B1_ProductId;
import com.evnelor.app.blemulti.data.sn.B1_SnSet;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.exception.TimeOutException;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Tmp_CB;
import com.evnelor.app.blemulti.util.ByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import stub.ble.FakeSensor;

/** The rules the BLE jobs rest on: framing and CRC, joined replies, timeouts, rejected replies, scan preconditions. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    private static final String MAC = "8A:80:82:00:00:06";
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        FakeSensor.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the library's state stream replays the adapter state it saw at start (off here) once
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesAreBuiltAndCheckedWithTheCrc8() {
        assertEquals((byte) 0xA1, Crc8.calcCrc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("b1c105a001", ByteUtil.bytesToHexString(new B1_ProductId().toBytes()));
        byte[] sn = new B1_SnSet("SU000000002".getBytes(StandardCharsets.US_ASCII)).toBytes();
        assertEquals(15, sn[2]);
        assertTrue(ByteUtil.check_packageRight(ByteUtil.hexString2Bytes("bbaf05c600")));
        assertFalse(ByteUtil.check_packageRight(ByteUtil.hexString2Bytes("bbaf05c700")));
        assertFalse(ByteUtil.check_packageRight(ByteUtil.hexString2Bytes("bbaf06c600")));
        assertFalse(ByteUtil.check_packageRight(ByteUtil.hexString2Bytes("b1af05c600")));
    }

    @Test
    public void aReplySplitOverNotificationsIsJoined() throws Exception {
        FakeSensor.of(MAC).model = "SU-100T vibration sensor"; // 28-byte reply: two notifications
        BleDevice device = connect();
        assertSame(Product.SU100T, device.getProduct());
    }

    @Test
    public void aCrcBrokenReplyIsRejectedAndTheCommandSentAgain() throws Exception {
        BleDevice device = connect();
        FakeSensor fake = FakeSensor.of(MAC);
        fake.corruptReplies = 1;
        Object result = readTemperature(device);
        assertEquals(26.5f, (Float) result, 0f);
        assertEquals(Collections.frequency(fake.received, "b1c408c60000803f"), 2);
    }

    @Test
    public void aSilentDeviceEndsInTheTimeoutError() throws Exception {
        BleDevice device = connect();
        FakeSensor fake = FakeSensor.of(MAC);
        fake.silent = true;
        Object result = readTemperature(device);
        assertTrue(String.valueOf(result), result instanceof TimeOutException);
        // first write, one resend on timeout, then two re-queued attempts
        assertEquals(4, Collections.frequency(fake.received, "b1c408c60000803f"));
    }

    @Test
    public void scanIsRefusedWhileTheAdapterIsOffOrLocationIsMissing() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(adapter).setEnabled(false);
        assertScanRefused(OB_Ble.OFF);
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        assertScanRefused(OB_Ble.Conn_No_Location);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertScanRefused(OB_Ble.Conn_No_GPS);
    }

    @Test
    public void inverseFftRestoresTheSignalAndLeavesItsInput() {
        Complex[] x = new Complex[64];
        for (int i = 0; i < x.length; i++) x[i] = new Complex(Math.sin(2 * Math.PI * 5 * i / 64) + 0.5, 0);
        Complex[] spectrum = FFT.fft(x);
        assertEquals(32, spectrum[5].abs(), 1e-9);
        Complex[] before = spectrum.clone();
        Complex[] back = FFT.ifft(spectrum);
        assertArrayEquals(before, spectrum);
        for (int i = 0; i < x.length; i++) {
            assertEquals(x[i].re(), back[i].re(), 1e-9);
            assertEquals(0, back[i].im(), 1e-9);
        }
    }

    @Test
    public void rawBlocksGiveTheSpectrumPeakAtTheSensorsTone() throws Exception {
        BleDevice device = connect();
        // a lost packet whose first resend comes back broken is asked for again, not the block
        FakeSensor fake = FakeSensor.of(MAC);
        fake.dropOnce.add(2);
        fake.corruptResends = 1;
        AtomicReference<float[]> spectrum = new AtomicReference<>();
        AtomicReference<Object> end = new AtomicReference<>();
        Recipe.newInstance(device).getBulk_MbpByRaw((byte) 0, false, false, true, new MBP_CB() {
            public void onCompleted_UI() { end.set("done"); }
            public void onMathValue_UI(float all, XYZ whichAxis) { }
            public void onBoxing_UI(float[] downSample, XYZ whichAxis) { }
            public void onPinpu_UI(float[] value, XYZ whichAxis) { spectrum.set(value); }
            public void onPinpu_Complex_UI(byte[] value, XYZ whichAxis) { }
            public void onFail_UI(BleException e) { end.set(e); }
        });
        runUntil(() -> end.get() != null, 15_000);
        assertEquals("done", end.get());
        float[] p = spectrum.get();
        int peak = 0;
        for (int i = 1; i < p.length; i++) if (p[i] > p[peak]) peak = i;
        assertEquals(FakeSensor.TONE_BIN, peak);
        assertEquals(2, fake.received.stream().filter(frame -> frame.startsWith("b1c0")).count()); // values, raw
        assertEquals(2, fake.received.stream().filter(frame -> frame.startsWith("b1c3")).count());
    }

    @Test
    public void rawBlocksOfYAndZGiveBothSpectraPeakAtTheTone() throws Exception {
        BleDevice device = connect();
        FakeSensor fake = FakeSensor.of(MAC);
        fake.channelMask = 6;
        // a block with more than ten lost packets is read again whole before any failure is told
        IntStream.range(0, 11).forEach(fake.dropOnce::add);
        Map<MBP_CB.XYZ, float[]> spectra = new ConcurrentHashMap<>();
        AtomicReference<Object> end = new AtomicReference<>();
        Recipe.newInstance(device).getBulk_MbpByRaw((byte) 0, false, true, true, new MBP_CB() {
            public void onCompleted_UI() { end.set("done"); }
            public void onMathValue_UI(float all, XYZ whichAxis) { }
            public void onBoxing_UI(float[] downSample, XYZ whichAxis) { }
            public void onPinpu_UI(float[] value, XYZ whichAxis) { spectra.put(whichAxis, value); }
            public void onPinpu_Complex_UI(byte[] value, XYZ whichAxis) { }
            public void onFail_UI(BleException e) { end.set(e); }
        });
        runUntil(() -> end.get() != null, 15_000);
        assertEquals("done", end.get());
        assertEquals(FakeSensor.TONE_BIN, peak(spectra.get(MBP_CB.XYZ.y)));
        assertEquals(FakeSensor.TONE_BIN, peak(spectra.get(MBP_CB.XYZ.z)));
        assertEquals(3, fake.received.stream().filter(frame -> frame.startsWith("b1c0")).count()); // values, raw twice
    }

    @Test
    public void aStrayNotificationIsIgnoredAndADroppedAutoLinkIsNotConnected() throws Exception {
        BleDevice device = connect(true);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        ch.setValue(new byte[]{1, 2});
        device.gattCallback.onCharacteristicChanged(device.gatt, ch);
        ((ShadowBluetoothGatt) Shadow.extract(device.gatt)).notifyDisconnection(MAC);
        assertFalse(device.isConnected());
    }

    private static int peak(float[] p) {
        int peak = 0;
        for (int i = 1; i < p.length; i++) if (p[i] > p[peak]) peak = i;
        return peak;
    }

    private void assertScanRefused(OB_Ble reason) {
        try {
            Rat.getInstance().startScan(device -> fail("no scan expected"));
            fail("scan started");
        } catch (ScanException e) {
            assertEquals(reason, e.getOb_ble());
        }
    }

    private BleDevice connect() throws InterruptedException {
        return connect(false);
    }

    private BleDevice connect(boolean auto) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        Rat.getInstance().connectDevice_Normal(auto, MAC, new SucFail() {
            @Override
            public void onSucceed_UI(String msg) {
                outcome.set("ok " + msg);
            }

            @Override
            public void onFailed_UI(String msg) {
                outcome.set("failed " + msg);
            }
        });
        runUntil(() -> outcome.get() != null, 10_000);
        assertEquals("ok 连接成功！", outcome.get());
        return Rat.getInstance().getFirstBleDevice();
    }

    /** Recipe.getTmp: the °C value, or the exception given to onFail_UI. */
    private Object readTemperature(BleDevice device) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Recipe.newInstance(device).getTmp(new Tmp_CB() {
            @Override
            public void onValue_UI(float tmp) {
                result.set(tmp);
            }

            @Override
            public void onFail_UI(BleException e) {
                result.set(e);
            }
        });
        runUntil(() -> result.get() != null, 15_000);
        return result.get();
    }

    private static void runUntil(BooleanSupplier done, long limitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
