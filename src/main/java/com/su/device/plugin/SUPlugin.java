/*
 * A Cordova plugin that maps string actions from JavaScript onto the BLE library reached through
 * Rat.getInstance(): turning Bluetooth on and off, scanning, connecting, disconnecting, checking
 * connection state, and reading five kinds of sensor value from the first connected device.
 * One-shot results go back through the call's CallbackContext as JSON with "result" and "message"
 * fields. Ongoing results (adapter state, scanned devices, sensor readings) are pushed to the page
 * as Cordova document events by loading javascript: URLs on the UI thread. initialize has to run
 * first, because it sets up Rat and creates the Handler that startStatusListener needs. The status
 * subscription and the scan callback are built lazily once and released in onDestroy, and a
 * location-permission request raised by a failed scan resumes the scan in
 * onRequestPermissionResult.
 */
package com.su.device.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.interfaces.Scan_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Tmp_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;
import com.evnelor.app.blemulti.ble.OB_Ble;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

public class SUPlugin extends CordovaPlugin {

    /**
     * These strings must match the action names the JavaScript side passes to exec. Any other name
     * falls through to the final else branch, which returns an error and false.
     */
    private static final String ACTION_OPEN_BLUETOOTH = "openBlueTooth";
    private static final String ACTION_CLOSE_BLUETOOTH = "closeBlueTooth";
    private static final String ACTION_SCAN_DEVICE = "scanDevice";
    private static final String ACTION_STOP_SCAN_DEVICE = "stopScanDevice";
    private static final String ACTION_GET_CONNECT_STATUS = "getConnectStatus";
    private static final String ACTION_CONNECT_DEVICE = "connectDevice";
    private static final String ACTION_DISCONNECT_DEVICE = "disconnectDevice";
    private static final String ACTION_START_STATUS_LISTENER = "startStatusListener";

    /**
     * Passed to cordova.requestPermissions and checked in onRequestPermissionResult. The two
     * values must match, or a granted permission will not restart the scan.
     */
    private static final int REQUEST_CODE_ACCESS_LOCATION = 100;

    /**
     * Overwritten on every execute call. The scan callback reports through this field, so its
     * results go to whichever call ran last, not necessarily the one that started it.
     */
    private CallbackContext mCallbackContext;

    /**
     * Created in initialize and bound to the looper of the thread that runs it. It stays null
     * until then, which startStatusListener checks for.
     */
    private Handler handler;

    /**
     * Built on the first scanDevice call and reused by later scans and by the retry after a
     * permission grant; onDestroy clears it.
     */
    private Scan_CB scanCallback;
    /**
     * Also serves as the "already subscribed" marker: openBlueTooth subscribes only while this is
     * null, so repeated opens do not stack subscriptions.
     */
    private BleStatusCallback mBleStatusCallback;
    /**
     * Kept so onDestroy can unsubscribe and stop status events reaching a destroyed plugin.
     */
    private Subscription mBleStatusSubscription;

    @Override
    public void initialize (CordovaInterface cordova, CordovaWebView webView){
        super.initialize(cordova, webView);
        // Rat is set up here with the application context before any action in execute calls
        // Rat.getInstance().
        Rat.initilize(cordova.getActivity().getApplicationContext());
        // The no-argument Handler constructor uses the looper of the current thread, so posted
        // work runs on that thread.
        handler = new Handler();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // This is stored before dispatch, so every action, including an invalid one, replaces the
        // context that the scan callback reports errors to.
        mCallbackContext = callbackContext;
        if (ACTION_OPEN_BLUETOOTH.equals(action)) {
            BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
            // When the adapter is already on, the page gets a code 1 status event straight away
            // instead of waiting on the status stream.
            if(blueAdapter!=null && blueAdapter.isEnabled()){  //手机支持蓝牙,并且蓝牙已经开启
                JSONObject statusObj = new JSONObject();
                try {
                    statusObj.put("code",1);
                    statusObj.put("status","蓝牙已开启");
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                sendBlueToothStatus(statusObj.toString());
            }

            // Called even when Bluetooth is already on. This action never calls success or error
            // on callbackContext, so the outcome reaches the page only as status events.
            Rat.getInstance().enableBluetooth();  //打开蓝牙

            // Only the first openBlueTooth subscribes. For example, after two calls the page still
            // receives one event per state change, not two.
            if (mBleStatusCallback == null) {
                mBleStatusCallback = new BleStatusCallback() {
                    @Override
                    public void onBleStatus(BleStatus bs) {
                        JSONObject statusObj = new JSONObject();
                        try {
                            statusObj.put("code",bs.getCode());
                            statusObj.put("status",bs.getStatus());
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendBlueToothStatus(statusObj.toString());
                    }
                };
                // The codes 0 to 4 from DeviceUtil become the "code" field of the
                // SUPlugin.receiveBoothToothStatus document event.
                mBleStatusSubscription = DeviceUtil.observeBleStatus(mBleStatusCallback);
            }
        } else if (ACTION_CLOSE_BLUETOOTH.equals(action)) {
            // No callback result is sent. If openBlueTooth subscribed earlier, the resulting OFF
            // state arrives as a code 2 status event.
            Rat.getInstance().disableBluetooth();  //关闭蓝牙
        } else if (ACTION_SCAN_DEVICE.equals(action)) {

            // A scan started while this callback already exists reuses it, so results from every
            // scan go through the same instance.
            if (scanCallback == null) {
                scanCallback = new Scan_CB() {
                    @Override
                    public void onLeScan(BluetoothDevice device) {
                        // TextUtils.isEmpty treats null as empty, so devices advertising no name
                        // are dropped. Each named device becomes its own receiveDeviceInfo event
                        // with name and address, and this code does not filter out repeats.
                        if (!TextUtils.isEmpty(device.getName())) {
                            JSONObject deviceResult = new JSONObject();
                            try {
                                deviceResult.put("name",device.getName());
                                deviceResult.put("address",device.getAddress());
                                sendDeviceInfo(deviceResult.toString());
                            }catch (JSONException e) {
                                // This goes to the context of the latest execute call, which may
                                // not be the scanDevice call.
                                mCallbackContext.error(getResultBody(false, "搜索设备失败"));
                            }
                        }
                    }
                };
            }

            // startScan runs on the UI thread. scanDevice itself never answers callbackContext, so
            // found devices arrive only as events.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On Conn_No_Location the plugin asks for location permission, and the
                        // scan resumes only if it is granted. On Conn_No_GPS it shows a toast
                        // only, so the page must call scanDevice again once GPS is on. Other
                        // failure states are only printed.
                        Rat.getInstance().startScan(scanCallback);
                    } catch (ScanException e) {
                        if (e.getOb_ble() == OB_Ble.Conn_No_Location) {
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
                            // Passing this plugin as the receiver routes the user's answer to
                            // onRequestPermissionResult below, with REQUEST_CODE_ACCESS_LOCATION
                            // as the code.
                            cordova.requestPermissions(SUPlugin.this,REQUEST_CODE_ACCESS_LOCATION,permissions);
                        } else if (e.getOb_ble() == OB_Ble.Conn_No_GPS) {
                            Toast.makeText(cordova.getActivity().getApplicationContext(),"请手动开启手机的GPS(位置信息)",Toast.LENGTH_SHORT).show();
                        }
                        e.printStackTrace();
                    }
                }
            });
        } else if (ACTION_STOP_SCAN_DEVICE.equals(action)) {
            // Success is reported as soon as stopScan returns, whether or not a scan was running.
            Rat.getInstance().stopScan();
            callbackContext.success(getResultBody(true, "已经停止搜索"));
        } else if (ACTION_GET_CONNECT_STATUS.equals(action)) {  //获取连接状态
            // With no connection, the JavaScript error callback fires and execute returns false.
            boolean connect = Rat.getInstance().haveAnyConneect();
            if(!connect) {
                callbackContext.error(getResultBody(false, "暂时未连接任何设备"));
                return false;
            }
            callbackContext.success(getResultBody(true, "已连接设备"));
        } else if (ACTION_CONNECT_DEVICE.equals(action)) {
            // Three checks lead to the same error: args missing or empty, a first element that is
            // not a JSON object, and an empty address. optString returns "" for a missing key, so
            // [{}] is rejected just like [{"address":""}].
            if (args == null || args.length() <= 0) {
                callbackContext.error(getResultBody(false, "设备参数不能为空"));
                return false;
            }
            JSONObject object = args.optJSONObject(0);
            if (object == null) {
                callbackContext.error(getResultBody(false, "设备参数不能为空"));
                return false;
            }

            String mac = object.optString("address");
            if(TextUtils.isEmpty(mac)) {
                callbackContext.error(getResultBody(false, "设备参数不能为空"));
                return false;
            }

            // The result arrives later on the UI callbacks and is sent through the callbackContext
            // of this connect call.
            Rat.getInstance().connectDevice_Normal(true, mac, new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    callbackContext.success(getResultBody(true, msg));
                }

                @Override
                public void onFailed_UI(String msg) {
                    callbackContext.error(getResultBody(false, msg));
                }
            });
        } else if (ACTION_DISCONNECT_DEVICE.equals(action)) {
            // Only the device returned by getFirstBleDevice is disconnected, and success is
            // reported right after disconnConnectDevice returns rather than after a confirmed
            // disconnect.
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice == null || TextUtils.isEmpty(bleDevice.get_macAddress())) {
                callbackContext.error(getResultBody(false, "暂时未连接任何设备"));
                return false;
            }

            Rat.getInstance().disConnectDevice(bleDevice.get_macAddress());
            callbackContext.success(getResultBody(true, "断开设备连接成功"));
        } else if (ACTION_START_STATUS_LISTENER.equals(action)) {   //开始采集数据
            // Checks run in this order: a connected device, non-empty args, an object as the first
            // argument, then an initialised handler. The first check that fails decides the error
            // text.
            final BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice == null || TextUtils.isEmpty(bleDevice.get_macAddress())) {
                callbackContext.error(getResultBody(false, "暂时未连接任何设备"));
                return false;
            }

            if (args == null || args.length() <= 0) {
                callbackContext.error(getResultBody(false, "采集参数不能为空"));
                return false;
            }

            JSONObject object = args.optJSONObject(0);
            if (object == null) {
                callbackContext.error(getResultBody(false, "采集参数不能为空"));
                return false;
            }
            // optBoolean returns true when the key is missing or its value cannot be read as a
            // boolean; a string such as "false" is read as false.
            final boolean isBtn = object.optBoolean("isBtn", true);

            // handler is still null only if initialize has not run.
            if (handler == null) {
                callbackContext.error(getResultBody(false, "handler not init"));
                return false;
            }

            // Five tasks are queued on the handler in this order: temperature (statusType 1),
            // acceleration (2), velocity (3), displacement (4) and envelope (5). Each task creates
            // its own Recipe for the same device. Every reading arrives as a
            // receiveDeviceStatusInfo event, so the page must tell them apart by statusType.
            // callbackContext gets no result for this action.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Recipe.newInstance(bleDevice).getTmp(new Tmp_CB() {
                        @Override
                        public void onValue_UI(float tmp) {
                            JSONObject statusInfo = new JSONObject();
                            try {
                                // Every event carries the same keys. Temperature is sent as a
                                // string, for example 36.5f becomes "36.5", and x, y and z are 0
                                // placeholders.
                                statusInfo.put("statusType", 1);
                                statusInfo.put("tmp", String.valueOf(tmp));
                                statusInfo.put("x", 0);
                                statusInfo.put("y", 0);
                                statusInfo.put("z", 0);
                                statusInfo.put("success", true);
                                statusInfo.put("message", "success");
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onFail_UI(BleException bEx) {
                            // A null exception gives an empty message. On failure tmp is "0", the
                            // axes are 0 and success is false, so readers must check success
                            // before trusting zero values.
                            String msg = bEx == null ? "" : bEx.getMessage();
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 1);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", 0);
                                statusInfo.put("y", 0);
                                statusInfo.put("z", 0);
                                statusInfo.put("success", false);
                                statusInfo.put("message", msg);
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }
                    });
                }
            });
            //加速度
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The byte code SignalType.ACCELERATION selects the signal, and isBtn from the
                    // arguments is passed on unchanged. Axis values are put as numbers, while tmp
                    // stays the string "0".
                    Recipe.newInstance(bleDevice).getValue_Z(SignalType.ACCELERATION, isBtn, new Value_CB() {
                        @Override
                        public void onValue_UI(float x, float y, float z) {
                            JSONObject statusInfo = new JSONObject();
                            try {
                                // statusType 2 marks acceleration, on success and on failure
                                // alike.
                                statusInfo.put("statusType", 2);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", x);
                                statusInfo.put("y", y);
                                statusInfo.put("z", z);
                                statusInfo.put("success", true);
                                statusInfo.put("message", "success");
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onFail_UI(BleException bEx) {
                            String msg = bEx == null ? "" : bEx.getMessage();
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 2);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", 0);
                                statusInfo.put("y", 0);
                                statusInfo.put("z", 0);
                                statusInfo.put("success", false);
                                statusInfo.put("message", msg);
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }
                    });
                }
            });

            //速度
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same request and event shape as acceleration, with the VELOCITY code and
                    // statusType 3.
                    Recipe.newInstance(bleDevice).getValue_Z(SignalType.VELOCITY, isBtn, new Value_CB() {
                        @Override
                        public void onValue_UI(float x, float y, float z) {
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 3);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", x);
                                statusInfo.put("y", y);
                                statusInfo.put("z", z);
                                statusInfo.put("success", true);
                                statusInfo.put("message", "success");
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onFail_UI(BleException bEx) {
                            String msg = bEx == null ? "" : bEx.getMessage();
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 3);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", 0);
                                statusInfo.put("y", 0);
                                statusInfo.put("z", 0);
                                statusInfo.put("success", false);
                                statusInfo.put("message", msg);
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }
                    });
                }
            });

            //位移
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same request and event shape, with the DISPLACEMENT code and statusType 4.
                    Recipe.newInstance(bleDevice).getValue_Z(SignalType.DISPLACEMENT, isBtn, new Value_CB() {
                        @Override
                        public void onValue_UI(float x, float y, float z) {
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 4);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", x);
                                statusInfo.put("y", y);
                                statusInfo.put("z", z);
                                statusInfo.put("success", true);
                                statusInfo.put("message", "success");
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onFail_UI(BleException bEx) {
                            String msg = bEx == null ? "" : bEx.getMessage();
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 4);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", 0);
                                statusInfo.put("y", 0);
                                statusInfo.put("z", 0);
                                statusInfo.put("success", false);
                                statusInfo.put("message", msg);
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }
                    });
                }
            });

            //包络
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same request and event shape, with the ENVELOPE code and statusType 5.
                    Recipe.newInstance(bleDevice).getValue_Z(SignalType.ENVELOPE, isBtn, new Value_CB() {
                        @Override
                        public void onValue_UI(float x, float y, float z) {
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 5);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", x);
                                statusInfo.put("y", y);
                                statusInfo.put("z", z);
                                statusInfo.put("success", true);
                                statusInfo.put("message", "success");
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void onFail_UI(BleException bEx) {
                            String msg = bEx == null ? "" : bEx.getMessage();
                            JSONObject statusInfo = new JSONObject();
                            try {
                                statusInfo.put("statusType", 5);
                                statusInfo.put("tmp", "0");
                                statusInfo.put("x", 0);
                                statusInfo.put("y", 0);
                                statusInfo.put("z", 0);
                                statusInfo.put("success", false);
                                statusInfo.put("message", msg);
                                sendDeviceStatusInfo(statusInfo.toString());
                            } catch (JSONException e) {

                            }
                        }
                    });
                }
            });
        } else {
            callbackContext.error(getResultBody(false, "无效的命令"));
            return false;
        }
        return true;
    }

    /**
     * Byte codes passed to getValue_Z. Each is one less than the statusType in its events, because
     * statusType 1 is taken by temperature: ACCELERATION 0 gives 2 and ENVELOPE 3 gives 5.
     */
    public static final class SignalType {
        public static final byte ACCELERATION = 0;
        public static final byte VELOCITY = 1;
        public static final byte DISPLACEMENT = 2;
        public static final byte ENVELOPE = 3;
    }

    /**
     * Builds the body used for every direct callback result, for example (true, "x") gives
     * {"result":true,"message":"x"}. A null message drops the "message" key, since org.json put
     * removes the mapping for null. The fallback string has no "result" field.
     */
    private String getResultBody(boolean result, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", result);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            return "{\"message\":\"未知异常\"}";
        }
        return jsonObject.toString();
    }

    /**
     * Unsubscribing stops status events. Clearing the callback lets a later openBlueTooth
     * subscribe again, and clearing scanCallback makes the next scan build a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBleStatusSubscription != null) {
            mBleStatusSubscription.unsubscribe();
            mBleStatusSubscription = null;
        }
        mBleStatusCallback = null;
        mCallbackContext = null;
        scanCallback = null;
    }

    /**
     * 发送蓝牙状态
     */
    private void sendBlueToothStatus(final String info) {
        // info is placed unquoted as the event argument, so it must be valid JavaScript object
        // text, which JSONObject.toString gives. For example {"code":1,...} produces
        // cordova.fireDocumentEvent('SUPlugin.receiveBoothToothStatus',{"code":1,...}). loadUrl is
        // posted to the UI thread because WebView calls belong on the main thread.
        final String data = String.format("cordova.fireDocumentEvent('SUPlugin.receiveBoothToothStatus',%s)", info);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + data);
            }
        });
    }

    /**
     * 搜索的设备
     */
    private void sendDeviceInfo(final String info) {
        // Uses the same event mechanism as sendBlueToothStatus, with one event per named device
        // found by the scan callback.
        final String data = String.format("cordova.fireDocumentEvent('SUPlugin.receiveDeviceInfo',%s)", info);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + data);
            }
        });
    }

    private void sendDeviceStatusInfo(final String info) {
        // All five sensor readings share this one event name, and statusType in the payload
        // identifies the reading.
        final String data = String.format("cordova.fireDocumentEvent('SUPlugin.receiveDeviceStatusInfo',%s)", info);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + data);
            }
        });
    }

    /**
     * 检查GPS是否打开
     */
    private boolean checkGpsIsOpen() {
        // Reads whether the GPS location provider is enabled.
        LocationManager locationManager
                = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only this plugin's request code is handled here, and only grantResults[0] is checked. If
        // it was granted, the scan restarts with the saved scanCallback, and a second failure is
        // only printed. If it was denied, or grantResults is empty, a long toast is shown.
        if (requestCode == REQUEST_CODE_ACCESS_LOCATION) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rat.getInstance().startScan(scanCallback);
                        } catch (ScanException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Toast.makeText(cordova.getActivity().getApplicationContext(),"未开启定位权限,请手动到设置去开启权限",Toast.LENGTH_LONG).show();
            }
        }
        // The base class is called for every request code, including this plugin's own.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
