/* STAND-IN: Robolectric shadow of BluetoothGatt that plugs the fake sensor in (see the class comment). */
package stub.ble;

import static android.os.Build.VERSION_CODES.O;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/**
 * STAND-IN (test host): Robolectric shadow of BluetoothGatt that puts the fake sensor
 * ({@link FakeSensor}) behind every GATT link. connectGatt hands it the app's callback: it then
 * offers the sensor's service (write …cba, notify …cb8), names the device after the fake and
 * reports the connection on the main looper. writeCharacteristic gives the frame to the fake,
 * whose replies come back through onCharacteristicChanged.
 */
@Implements(value = BluetoothGatt.class, minSdk = O)
public class ShadowSensorGatt extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    static final UUID WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    static final UUID NOTIFY = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");

    @RealObject
    BluetoothGatt realGatt;
    private BluetoothGattCharacteristic notifyChar;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (notifyChar != null || callback == null) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notifyChar);
        addDiscoverableService(service);
        allowCharacteristicNotification(notifyChar);
        final String address = realGatt.getDevice().getAddress();
        ((ShadowBluetoothDevice) Shadow.extract(realGatt.getDevice())).setName(FakeSensor.of(address).bleName);
        new Handler(Looper.getMainLooper()).post(() -> notifyConnection(address));
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        FakeSensor.of(realGatt.getDevice().getAddress()).onWrite(characteristic.getValue(), chunk -> {
            BluetoothGattCallback callback = getGattCallback();
            if (callback == null || isClosed()) {
                return;
            }
            notifyChar.setValue(chunk);
            callback.onCharacteristicChanged(realGatt, notifyChar);
        });
        return true;
    }
}
