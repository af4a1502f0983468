/*
 * Keeps one process-wide Bluetooth LE manager, built by initilize and fetched with getInstance,
 * that owns the adapter, a bound BluetoothLeService and a map of BleDevice objects keyed by
 * address. Adapter state broadcasts feed bleStateSubject, and an OFF state disconnects and clears
 * every tracked device. GATT broadcasts route connTmp results to a weakly held SucFail and route
 * received text to dataSubject. Scanning uses the pre-Lollipop or the BluetoothLeScanner API
 * depending on SDK level. The devices map is guarded by synchronizing on this instance, and
 * unInitilize undoes the receivers and service binding set up by the constructor.
 */
package com.evnelor.app.blemulti;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.widget.Toast;

import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.interfaces.Scan_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.ble.OB_Ble;
import com.evnelor.app.blemulti.ble.OB_Data;
import com.evnelor.app.blemulti.util.LocationServicesStatus;
import com.evnelor.app.blemulti.util.RatLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public class Rat {
    private static Rat instance;
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * A TreeMap, so entries are ordered by address string and getFirstBleDevice returns the
     * lexicographically smallest address.
     */
    private SortedMap<String, BleDevice> devices;
    /**
     * SerializedSubject lets the broadcast receiver and other threads call onNext without
     * overlapping emissions; the inner PublishSubject gives subscribers only items emitted after
     * they subscribe.
     */
    SerializedSubject<Object, Object> dataSubject = new SerializedSubject<>(PublishSubject.create());
    /**
     * Held by resetBle so that a later reset can cancel the earlier state watch before starting a
     * new one.
     */
    Subscription bleSubscription;
    /**
     * Null until the asynchronous bind started in the constructor reaches onServiceConnected, and
     * null again after a disconnect; connTmp calls through it.
     */
    private BluetoothLeService bluetoothService;
    private LocationServicesStatus locationStatus;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // A failed initialize is only logged; the service reference is kept either way.
            if (!bluetoothService.initialize()) {
                RatLog.e("Unable to initialize Bluetooth");
            }
            RatLog.e("mBluetoothLeService is ok");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    private Rat(Context context) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        devices = new TreeMap<>();
        locationStatus=new LocationServicesStatus(context,(LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
        RatExecutor.initlize();
        if (bluetoothAdapter != null) {
            // Seeded with the adapter's current state, so every new subscriber immediately
            // receives ON or OFF. It must exist before the state receiver and observeBleStateOff
            // use it, and it is left null when the device has no adapter.
            this.bleStateSubject = BehaviorSubject.create(bluetoothAdapter.isEnabled() ? OB_Ble.ON : OB_Ble.OFF);
            registerAdapterStateReceiver();
            observeBleStateOff();
        }
        // bindService returns before the connection is made, so bluetoothService stays null for a
        // while after construction.
        this.context.bindService(new Intent(this.context, BluetoothLeService.class), serviceConnection,
                this.context.BIND_AUTO_CREATE);
        this.context.registerReceiver(gattReceiver, createGattIntentFilter());
    }

    //region  connTmp
    /**
     * Callback for connections made through connTmp
     */
    WeakReference<SucFail> sucFailRef;
    /**
     * CONNECTED is ignored, DISCONNECTED reports failure, SERVICES_DISCOVERED reports success, and
     * DATA_AVAILABLE emits the trimmed text as OB_Data; success therefore waits for service
     * discovery rather than the bare link.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // Only the callback from the most recent connTmp call is reached, and nothing
                // happens once it has been garbage collected.
                SucFail fail = sucFailRef == null ? null : sucFailRef.get();
                if (fail != null) {
                    fail.onFailed_UI("连接失败！");
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                RatLog.e("---> diconn");
                if (sucFailRef != null) {
                    SucFail fail = sucFailRef.get();
                    if (fail != null) {
                        fail.onSucceed_UI("连接成功！");
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                String data = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                // Broadcasts without the data extra are dropped rather than emitted.
                if (data != null) {
                    data = data.trim();
                    RatLog.e("---> RECV DATA:" + data);
                    dataSubject.onNext(new OB_Data(data));
                }
            }
        }
    };

    private static IntentFilter createGattIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("android.bluetooth.device.action.UUID");
        return filter;
    }


    /**
     * Connects through the bound service rather than through a BleDevice, so the address is not
     * added to devices and disConnAll does not touch it.
     */
    public void connTmp(boolean autoConn, String addr, @NonNull SucFail cb) {
        try {
            bluetoothService.connect(autoConn,addr);
            // The weak reference is stored only after connect returns normally; if connect throws,
            // including while the service is still unbound, failure is posted to the main thread
            // through the strong cb instead.
            sucFailRef=new WeakReference<>(cb);
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onFailed_UI("连接失败！");
                }
            });
        }
    }
    //endregion

    //region  connDevice
    //Normal/Update
    @UiThread
    public void connectDevice_Normal(boolean autoConn, String address, @NonNull SucFail cb) {
        // Look-up-or-create under the lock, so two calls for one address share a single BleDevice
        // and the second reuses it.
        synchronized (this) {
            BleDevice device = devices.get(address);
            if (device == null) {
                device = new BleDevice(context,bluetoothAdapter);
                devices.put(address, device);
            }
            device.connect_Normal(autoConn, address,cb);
        }
    }

    @UiThread
    public void connectDevice_Update(String address, @NonNull SucFail cb) {
        synchronized (this) {
            BleDevice device = devices.get(address);
            if (device == null) {
                device = new BleDevice(context,bluetoothAdapter);
                devices.put(address, device);
            }
            // Update connections always pass autoConn as false.
            device.connect_Update(false,address,cb);
        }
    }

    public void disConnectDevice(String address) {
        BleDevice device;
        synchronized (this) {
            // Removal happens under the lock, but disconnect runs after the lock is released.
            device = devices.remove(address);
        }
        if (device != null) {
            device.disConnect();
        }
    }
    //endregion

    final Handler mainHandler=new Handler(Looper.getMainLooper());

    boolean bleResetting = false;
    /**
     * Turns Bluetooth off and back on. Example: disable, OFF arrives, enable is scheduled 500 ms
     * later with bleResetting set, ON arrives, sucFail gets "ok" and the watch unsubscribes.
     */
    public void resetBle(@Nullable final SucFail sucFail) {
        // Cancels an earlier reset's watch so two resets cannot both re-enable the adapter.
        if (bleSubscription != null) {
            bleSubscription.unsubscribe();
        }
        bluetoothAdapter.disable();
        bleResetting = false;
        bleSubscription = Obserable_Ble().subscribe(new Action1() {
            @Override
            public void call(Object o) {
                final OB_Ble ble = (OB_Ble) o;
                if (ble == OB_Ble.OFF) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bleResetting = true;
                            bluetoothAdapter.enable();
                        }
                    }, 500);
                } else if (ble == OB_Ble.ON) {
                    // An ON seen before the OFF, such as the BehaviorSubject replaying the
                    // still-current ON right after subscribing, is ignored because bleResetting is
                    // still false.
                    if (bleResetting) {
                        if(sucFail!=null){
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sucFail.onSucceed_UI("ok");
                                }
                            });
                        }
                        bleSubscription.unsubscribe();
                        bleSubscription = null;
                    }
                }
            }
        });
    }

    public static void initilize(Context context) {
        // Each call replaces any earlier instance without unInitilize being run on it.
        instance = new Rat(context);
    }

    public static Rat getInstance() {
        if (instance == null) {
            throw new NullPointerException(" rabbit==null please call initilize()");
        }
        return instance;
    }

    public void unInitilize() {
        if (context != null) {
            // stateReceiver is only registered when an adapter exists, hence the null check.
            if (stateReceiver != null) {
                context.unregisterReceiver(stateReceiver);
            }
            context.unregisterReceiver(gattReceiver);
            context.unbindService(serviceConnection);
        }
    }

    //region  scan
    BluetoothAdapter.LeScanCallback leScanCallback;
    ScanCallback scanCallback;

    @UiThread
    @RequiresPermission(allOf = {android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.BLUETOOTH})
    public boolean startScan(final Scan_CB callback) throws ScanException {
        // Enforces the UiThread annotation at runtime.
        if ((Looper.myLooper() != Looper.getMainLooper())) {
            throw new RuntimeException("startScan must be run in ui thread");
        }
        // Returns false only when there is no adapter; the other failure cases throw instead.
        boolean isStartOp = true;
        if (bluetoothAdapter == null) {
            Toast.makeText(context, "您的设备不支持低功耗蓝牙！", Toast.LENGTH_LONG).show();
            isStartOp = false;
        } else {
            // Checks run in order: adapter off, then location permission, then location provider,
            // so the first failing one decides the ScanException state.
            if (!bluetoothAdapter.isEnabled()) {
                throw new ScanException(OB_Ble.OFF);
            }
            if (isLocationBlocked()) {
                throw new ScanException(OB_Ble.Conn_No_Location);
            }
            if (isGpsBlocked()) {
                throw new ScanException(OB_Ble.Conn_No_GPS);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice btDevice, int rssi,
                                         byte[] scanRecord) {
                        if (callback != null) {
                            callback.onLeScan(btDevice);
                        }
                    }
                };
                bluetoothAdapter.startLeScan(leScanCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stops a still-running Lollipop scan first, so at most one ScanCallback is
                // registered at a time.
                if (scanCallback != null) {
                    stopScan();
                }
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            callback.onLeScan(result.getDevice());
                        }
                    }
                };
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
        }
        return isStartOp;
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    public void stopScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Passes whichever pre-Lollipop callback startScan stored last.
            bluetoothAdapter.stopLeScan(leScanCallback);
            leScanCallback = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scaner = bluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off, in which case the scan is
            // simply forgotten.
            if (scaner != null) {
                scaner.stopScan(scanCallback);
            }
            scanCallback = null;
        }
    }
    //endregion

    //region  BlueTooth state, disConnAll  ...
    BehaviorSubject<OB_Ble> bleStateSubject;
    @RequiresPermission(allOf = {android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN})
    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    public void disableBluetooth() {
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    public void disConnAll() {
        synchronized (this) {
            if (devices.size() > 0) {
                // Iterates over a copy so the map can change during disconnects without breaking
                // the loop.
                for (BleDevice device : new ArrayList<>(devices.values())) {
                    device.disConnect();
                }
                devices.clear();
            }
        }
    }

    protected synchronized void onDeviceRelease(BleDevice device) {
        // Removes the first entry whose value equals this device, whatever its address key.
        devices.values().remove(device);
    }

    public List<BleDevice> getConnectedDevice() {
        List<BleDevice> bleDevices = new ArrayList<>();
        synchronized (this) {
            // Iterating over a copied TreeMap allows devices.remove inside the loop; each
            // disconnected entry is released and dropped, so the call also prunes stale devices.
            for (Iterator<Map.Entry<String, BleDevice>> it = new TreeMap<>(devices).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, BleDevice> entry = it.next();
                BleDevice value = entry.getValue();
                if (value.isConnected()) {
                    bleDevices.add(value);
                } else {
                    value.release();
                    devices.remove(entry.getKey());
                }
            }
        }
        return bleDevices;
    }

    public synchronized BleDevice getFirstBleDevice() {
        BleDevice device = null;
        try {
            // firstKey throws NoSuchElementException on an empty map, which the catch turns into a
            // null result.
            String key = devices.firstKey();
            device = devices.get(key);
        } catch (Exception e) {

        }
        return device;
    }

    public boolean haveAnyConneect() {
        BleDevice bleDevice = getFirstBleDevice();
        // Only the first device by address is checked, so false can be returned while another
        // tracked device is connected.
        return bleDevice == null ? false : bleDevice.isConnected();
    }
    //endregion

    //region  Observable
    @UiThread
    public Observable<OB_Ble> Obserable_Ble() {
        // Subscribers receive the latest adapter state at once, followed by each later ON or OFF.
        return bleStateSubject.asObservable().subscribeOn(AndroidSchedulers.mainThread());
    }

    public Observable<OB_Data> Obserable_Data() {
        // ofType filters the Object stream down to OB_Data items only.
        return dataSubject.ofType(OB_Data.class)
                .asObservable().subscribeOn(AndroidSchedulers.mainThread());
    }
    //endregion

    //region Eps
    private void registerAdapterStateReceiver() {
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Defaults to -1 when the extra is missing; that value and the transitional
                    // TURNING states fall through the switch unnoticed.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            bleStateSubject.onNext(OB_Ble.ON);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            bleStateSubject.onNext(OB_Ble.OFF);
                            break;
                    }
                }
            }
        };
        context.registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    BroadcastReceiver stateReceiver;
    private void observeBleStateOff() {
        Obserable_Ble().subscribe(new Action1() {
            @Override
            public void call(Object o) {
                OB_Ble ble = (OB_Ble) o;
                if (ble == OB_Ble.OFF) {
                    // Whenever the adapter reports OFF, every tracked device is disconnected and
                    // forgotten.
                    disConnAll();
                }
            }
        });
    }

    /**
     * Check if location is required but the location permission is not approved
     */
    private boolean isLocationBlocked() {
        // Location checks apply only where the helper says scanning requires location.
        return locationStatus.isLocationProviderRequired() && !locationStatus.isLocationPermissionApproved();
    }

    /**
     * Check if we/user blocks the location provider at the time in the system settings
     */
    private boolean isGpsBlocked() {
        return locationStatus.isLocationProviderRequired() && !locationStatus.isLocationProviderEnabled();
    }
    //endregion

    public float getY(float input) {
        return input;
    }

    /**
     * The int is widened to float; 0 gives 6.25 and any other value gives 2.5.
     */
    public float getX(int signalType) {
        return pickScale(signalType);
    }

    private float pickScale(float model) {
        float r;
        if(model == 0){
            r = 6.25f; //X轴显示比例
        }else{
            r = 2.5f;
        }
        return r;
    }
}
