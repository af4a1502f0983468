/* STAND-IN: the BLE sensor this machine lacks, a fake peripheral speaking its protocol (see the class comment). */
package stub.ble;

import com.evnelor.app.blemulti.component.Crc8;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * STAND-IN (test host) for the "小蘑菇" BLE vibration/temperature sensor (SU-100A/100C/100T), which this
 * machine lacks. One fake per MAC, made on demand. It checks each written frame with the project's
 * own rules (B1/BF framing, CRC-8 via Crc8.calcCrc8), computes the answer from the request (command
 * table of specs/ble.md §5.4-5.6) and sends it back from its own thread a few ms later, split into
 * notifications of at most 20 bytes. Plugged in by {@link ShadowSensorGatt}.
 */
public class FakeSensor {
    private static final Map<String, FakeSensor> SENSORS = new ConcurrentHashMap<>();
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fake-sensor");
        t.setDaemon(true);
        return t;
    });

    public final String address;
    // device state
    public volatile String model = "SU-100A";
    public volatile String bleName = "SU-100A";
    public volatile float temperature = 26.5f;
    public volatile float emissivity = Float.NaN;
    public volatile int channelMask = 4; // X=1 Y=2 Z=4
    public volatile float speed = 1480f;
    public volatile float sensitivity = 1.0f;
    public volatile float battery = 0.8f;
    public volatile byte[] sn = "SU000000001".getBytes(StandardCharsets.US_ASCII);
    public volatile int sleepSeconds = 300;
    public volatile int offSeconds = 7200;
    public final byte[] hardVersion = {1, 2, 0, 0};
    public final byte[] codeVersion = {3, 1, 2, 0};
    public volatile boolean iapMode;
    public final java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
    public final List<String> received = new ArrayList<>();
    // test knobs
    /** Answers nothing while true. */
    public volatile boolean silent;
    /** The next reply goes out with a broken CRC byte. */
    public volatile int corruptReplies;
    /** Packet indexes of the next raw reply left out once (fetched again with C3). */
    public final Set<Integer> dropOnce = new HashSet<>();
    /** The next resends (C3) go out with a broken CRC byte. */
    public volatile int corruptResends;

    private final List<byte[]> lastRawPackets = new ArrayList<>();

    private FakeSensor(String address) {
        this.address = address;
    }

    public static FakeSensor of(String address) {
        return SENSORS.computeIfAbsent(address, FakeSensor::new);
    }

    public static void reset() {
        SENSORS.clear();
    }

    /** A frame the app wrote: answer it later through {@code notifier}, chunk by chunk. */
    public void onWrite(byte[] frame, Consumer<byte[]> notifier) {
        final byte[] request = frame.clone();
        synchronized (received) {
            received.add(hex(request));
        }
        if (silent) return;
        SENDER.execute(() -> {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
            byte[] reply = answer(request);
            if (reply == null) return;
            if (corruptReplies > 0) {
                corruptReplies--;
                reply[3] ^= 0x5A;
            }
            for (int i = 0; i < reply.length; i += 20) {
                notifier.accept(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
            }
        });
    }

    byte[] answer(byte[] f) {
        if (f.length < 4 || (f[0] != (byte) 0xB1 && f[0] != (byte) 0xBF)) return ack(0x04);
        boolean iapData = f[0] == (byte) 0xBF;
        int crcSlot = iapData ? 1 : 3;
        if (!iapData && f[2] != (byte) f.length) return ack(0x01);
        byte[] c = f.clone();
        c[crcSlot] = (byte) f.length;
        if (Crc8.calcCrc8(c) != f[crcSlot]) return ack(0x02);
        if (iapData) {
            int index = u16(f, 2);
            payload.write(f, 4, f.length - 4);
            return frame(0xEF, le16(index), new byte[]{0, 0});
        }
        switch (f[1] & 0xFF) {
            case 0xC1:
                return frame(0xC1, model.getBytes(StandardCharsets.US_ASCII));
            case 0xC4:
                emissivity = f32(f, 4);
                return frame(0xC4, le32f(temperature));
            case 0xC0:
                return sample(f[4], f[5], f[6]);
            case 0xC3:
                int idx = f[4] & 0xFF;
                if (corruptResends > 0) {
                    corruptResends--;
                    corruptReplies++;
                }
                return idx < lastRawPackets.size() ? lastRawPackets.get(idx).clone() : ack(0x04);
            case 0xCB:
                return frame(0xCB, sn);
            case 0xCA:
                sn = Arrays.copyOfRange(f, 4, 15);
                return ack(0);
            case 0xC7:
                if (f.length == 4) return frame(0xC7, le32f(speed));
                channelMask = f[5];
                return ack(0);
            case 0xD0:
                return frame(0xD0, le32f(sensitivity));
            case 0xD1:
                sensitivity = f32(f, 4);
                return ack(0);
            case 0xD2:
                if (!"000000".equals(new String(f, 4, 6, StandardCharsets.US_ASCII))) return ack(0x02);
                bleName = new String(f, 10, f.length - 10, StandardCharsets.UTF_8);
                return ack(0);
            case 0xD3:
                return frame(0xD3, hardVersion, Arrays.copyOfRange(sn, 7, 11), new byte[]{0x19, 0x05, 0x01, 0x00}, new byte[]{7, 7, 7, 7});
            case 0xD5:
                return frame(0xD5, le32f(battery));
            case 0xD6:
                sleepSeconds = ByteBuffer.wrap(f, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                offSeconds = ByteBuffer.wrap(f, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                return ack(0);
            case 0xD8:
                return frame(0xD8, le32(sleepSeconds), le32(offSeconds));
            case 0xDA:
                return ack(0);
            case 0xE0:
                return frame(0xE0, new byte[]{1, 0, 0, 0}, codeVersion,
                        iapMode ? new byte[]{0x19, (byte) 0x89, 0x45, 0x13} : new byte[]{0x06, 0x03, 0x58, 0x53});
            case 0xE5:
                iapMode = true;
                payload.reset();
                return ack(0);
            case 0xE1:
                payload.reset();
                return ack(iapMode ? 0 : 0x05);
            case 0xE2:
                int size = ByteBuffer.wrap(f, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (size != payload.size()) return ack(0x01);
                iapMode = false;
                return ack(0);
            default:
                return ack(0x04);
        }
    }

    // ---- signal model: per signal type a tone on an exact bin above 10 Hz plus a smaller one ----
    /** Frequency step per spectrum bin, as Product.getDalta_Pinpu: 6.25 Hz for SU100A acceleration, else 2.5. */
    double step(int signalType) {
        return signalType == 0 && !model.contains("100T") ? 6.25 : 2.5;
    }

    /** Amplitude of the main tone (units of the signal type), axis 0..2 = X,Y,Z. */
    public double amplitude(int signalType, int axis) {
        double base;
        switch (signalType) {
            case 0: base = 2.0; break;   // m/s²
            case 1: base = 3.0; break;   // mm/s
            case 2: base = 40.0; break;  // µm
            default: base = 1.0; break;  // envelope
        }
        return base * (1 + axis * 0.25);
    }

    public static final int TONE_BIN = 16;
    public static final int SMALL_BIN = 40;

    /** Overall value (RMS) the device reports for dataType 0. */
    public float value(int signalType, int axis) {
        double a = amplitude(signalType, axis);
        return (float) Math.sqrt(a * a / 2 + (a / 4) * (a / 4) / 2);
    }

    float scale(int signalType, int axis) {
        return (float) (amplitude(signalType, axis) * 1.5 / 30000);
    }

    private byte[] sample(byte signalType, byte dataType, byte sampleLen) {
        List<byte[]> parts = new ArrayList<>();
        if (dataType == 0 || dataType == 5 || dataType == 6) {
            for (int axis = 0; axis < 3; axis++) {
                if ((channelMask & (1 << axis)) == 0) continue;
                parts.add(le32f(dataType == 6 ? scale(signalType, axis) : value(signalType, axis)));
            }
            return frame(0xC0, parts.toArray(new byte[0][]));
        }
        if (dataType == 7) {
            int points = 256 << Math.max(1, Math.min(5, sampleLen));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            lastRawPackets.clear();
            for (int axis = 0; axis < 3; axis++) {
                if ((channelMask & (1 << axis)) == 0) continue;
                short[] s = new short[points];
                double sc = scale(signalType, axis);
                double a = amplitude(signalType, axis);
                for (int i = 0; i < points; i++) {
                    double v = a * Math.sin(2 * Math.PI * TONE_BIN * i / points)
                            + a / 4 * Math.sin(2 * Math.PI * SMALL_BIN * i / points);
                    s[i] = (short) Math.round(v / sc);
                }
                writeBlock(out, s);
            }
            return out.toByteArray();
        }
        return ack(0x04);
    }

    /** Head BB A0 + packets BB A5 (32 data bytes), samples nudged so no "bba0"/"bba5" appears off a frame start. */
    private void writeBlock(java.io.ByteArrayOutputStream out, short[] s) {
        int size = s.length * 2;
        int num = (size + 31) / 32;
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(size).putShort((short) num).putShort((short) 38);
        byte[] h = frame(0xA0, head.array());
        String tail = hex(h);
        out.write(h, 0, h.length);
        List<byte[]> packets = new ArrayList<>();
        for (int p = 0; p < num; p++) {
            byte[] pk;
            for (int attempt = 0; ; attempt++) {
                ByteBuffer d = ByteBuffer.allocate(Math.min(32, size - p * 32)).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = p * 16; i < Math.min(s.length, p * 16 + 16); i++) d.putShort(s[i]);
                pk = frame(0xA5, le16(p), d.array());
                String text = tail.substring(tail.length() - 3) + hex(pk);
                int bad = badMarker(text);
                if (bad < 0) break;
                int sampleIdx = Math.max(0, Math.min(15, ((bad - 3) / 2 - 6) / 2));
                int i = Math.min(s.length - 1, p * 16 + sampleIdx);
                s[i] += (attempt % 2 == 0) ? 1 : -2;
            }
            tail = hex(pk);
            packets.add(pk);
        }
        for (int p = 0; p < packets.size(); p++) {
            if (dropOnce.remove(p)) continue;
            out.write(packets.get(p), 0, packets.get(p).length);
        }
        lastRawPackets.addAll(packets);
    }

    /** Position of a "bba0"/"bba5" in text other than the frame start at index 3, or -1. */
    private static int badMarker(String text) {
        for (String m : new String[]{"bba0", "bba5"}) {
            int from = 0;
            int i;
            while ((i = text.indexOf(m, from)) >= 0) {
                if (i != 3) return i;
                from = i + 1;
            }
        }
        return -1;
    }

    // ---- framing ----
    static byte[] ack(int state) {
        return frame(0xAF, new byte[]{(byte) state});
    }

    /** BB type len crc payload…, CRC-8 over the frame with the length in slot 3. */
    static byte[] frame(int type, byte[]... payloads) {
        int n = 4;
        for (byte[] p : payloads) n += p.length;
        byte[] f = new byte[n];
        f[0] = (byte) 0xBB;
        f[1] = (byte) type;
        f[2] = (byte) n;
        f[3] = (byte) n;
        int pos = 4;
        for (byte[] p : payloads) {
            System.arraycopy(p, 0, f, pos, p.length);
            pos += p.length;
        }
        f[3] = Crc8.calcCrc8(f);
        return f;
    }

    static byte[] le32f(float v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array();
    }

    static byte[] le32(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static byte[] le16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    static int u16(byte[] f, int at) {
        return (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8;
    }

    static float f32(byte[] f, int at) {
        return ByteBuffer.wrap(f, at, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
