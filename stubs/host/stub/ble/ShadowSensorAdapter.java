package stub.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * STAND-IN (test host): Robolectric's adapter shadow, plus the ACTION_STATE_CHANGED broadcast a
 * real adapter sends when it is switched on or off (the library's state stream rests on it).
 */
@Implements(BluetoothAdapter.class)
public class ShadowSensorAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        boolean result = super.enable();
        sendState(BluetoothAdapter.STATE_ON);
        return result;
    }

    @Implementation
    @Override
    protected boolean disable() {
        boolean result = super.disable();
        sendState(BluetoothAdapter.STATE_OFF);
        return result;
    }

    private static void sendState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
