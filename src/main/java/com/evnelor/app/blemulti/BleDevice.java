/*
 * Manages one GATT connection to a peripheral and runs commands over it one at a time. connectReal
 * opens the link, and GattCallBack then discovers the fixed service and characteristics, enables
 * notifications and reports success or failure to the stored SucFail on the main thread;
 * connect_Normal additionally asks Recipe for the product. Commands go through addJob into the
 * JobManager queue, whose worker thread calls executeSync, writes the bytes and blocks until a
 * timer wakes it. Notification bytes are appended as hex text to receiveBuffer, and when the
 * response timer fires that text goes to the job's handler. release tears all of this down and
 * tells Rat.
 */
package com.evnelor.app.blemulti;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.evnelor.app.blemulti.component.TimeComp;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleDisconnException;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.exception.BleOffException;
import com.evnelor.app.blemulti.exception.TimeOutException;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.interfaces.Product_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.util.BluetoothUtil;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * 一台有外设的蓝牙设备
 */
public class BleDevice implements Comparable {
    /**
     * Set after service discovery when autoConnect was true. After a link drop this state only
     * falls back to STATE_DISCONN and keeps the gatt, while STATE_CONN_NORM is released.
     */
    public static final int STATE_CONN_AUTO = 1;
    public static final int STATE_CONN_NORM = 2;
    public static final int STATE_DISCONN = 0;
    String macAddress;

    BluetoothDevice bluetoothDevice;

    /**
     * Null while there is no connection, and sendBytes throws BleOffException in that case. It is
     * also cleared by release.
     */
    BluetoothGatt gatt;
    /**
     * Stays null until onServicesDiscovered finds the write characteristic, so commands cannot be
     * sent before that point.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Receives the result of the pending connect. It is set to null after one report, so later
     * state changes do not call the same caller again.
     */
    SucFail connCallback;
    /**
     * Job whose reply is being collected. receiveData drops notifications while this is null.
     */
    BleJob currentJob;

    /**
     * Stays SU100A until connect_Normal's product query or setProduct replaces it. connect_Update
     * leaves it unchanged.
     */
    Product product = Product.SU100A;

    /**
     * The service and notify service UUIDs are identical. Both characteristic UUIDs are looked up
     * under them in onServicesDiscovered.
     */
    String serviceUuid = "0783b03e-8535-b5a0-7140-a304d2495cb7";
    String notifyServiceUuid = "0783b03e-8535-b5a0-7140-a304d2495cb7";
    String writeCharUuid = "0783b03e-8535-b5a0-7140-a304d2495cba";
    String notifyCharUuid = "0783b03e-8535-b5a0-7140-a304d2495cb8";

    int connState = STATE_DISCONN;
    boolean autoConnect = true; //直连or标准连接
    GattCallBack gattCallback = new GattCallBack();
    Context context;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    BluetoothAdapter bluetoothAdapter;
    JobManager jobManager;
    TimeComp timeComp;

    /**
     * Reset only in connectReal, so the single write retry in executeSync is shared by all jobs of
     * one connection.
     */
    int retryCount = 0; //重试计数器
    /**
     * Holds the hex text of the reply being collected. It is appended from the GATT callback and
     * read when the response timer fires, and sendBytes clears it before every write.
     */
    StringBuffer receiveBuffer;

    BleDevice(Context context, BluetoothAdapter bluetoothAdapter) {
        // Only the application context is kept, so the device does not hold on to the caller's
        // Context.
        this.context = context.getApplicationContext();
        this.bluetoothAdapter = bluetoothAdapter;
        receiveBuffer = new StringBuffer();
        jobManager = new JobManager();
        timeComp = new TimeComp();
    }

    public boolean isConnected() {
        return connState == STATE_CONN_NORM || connState == STATE_CONN_AUTO;
    }

    @UiThread
    protected void connect_Normal(final boolean autoConn, @NonNull final String address, @NonNull final SucFail connSF) {
        // Posted so that connectReal and its callbacks start from the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectReal(autoConn, address, new SucFail() {
                    @Override
                    public void onSucceed_UI(@Nullable String msg) {
                        // Once the link is ready, the product id is queried over the same
                        // connection. Success stores the product before reporting; failure reports
                        // and then releases the link.
                        new Recipe(BleDevice.this).getProductId(new Product_CB() {
                            @Override
                            public void onProduct_UI(Product product) {
                                BleDevice.this.product = product;
                                RatLog.e("连接上的产品：" + product.name());
                                connSF.onSucceed_UI("连接成功！");
                            }

                            @Override
                            public void onFail_UI(@NonNull BleException e) {
                                connSF.onFailed_UI("连接失败请重试");
                                release();
                            }
                        });
                    }

                    @Override
                    public void onFailed_UI(@Nullable String msg) {
                        connSF.onFailed_UI(msg);
                    }
                });
            }
        });
    }

    @UiThread
    protected void connect_Update(final boolean autoConn, @NonNull final String address, @NonNull final SucFail connSF) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same as connect_Normal except that no product query follows, so product keeps
                // its previous value.
                connectReal(autoConn, address, new SucFail() {
                    @Override
                    public void onSucceed_UI(@Nullable String msg) {
                        connSF.onSucceed_UI("连接成功！");
                    }

                    @Override
                    public void onFailed_UI(@Nullable String msg) {
                        connSF.onFailed_UI(msg);
                    }
                });
            }
        });
    }

    //@return
    //true : 连接开启成功
    //false: 连接开启失败
    @UiThread
    protected boolean connectReal(boolean autoConn, @NonNull String address, @NonNull SucFail connSF) {
        // connCallback is stored before connectGatt so that GattCallBack has a target for the
        // result.
        retryCount = 0;
        this.connCallback = connSF;
        // Previously connected device: release it first.
        if (TextUtils.isEmpty(macAddress) || gatt == null) {

        } else {
            release();
        }
        // An address the platform rejects makes getRemoteDevice throw rather than return null, and
        // that exception propagates to the caller.
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            RatLog.e("Device not found.  Unable to connect_Normal.");
            connSF.onFailed_UI("连接失败");
            return false;
        }
        // connectGatt returns at once and the outcome arrives through gattCallback. autoConnect is
        // stored here so onServicesDiscovered can choose between STATE_CONN_AUTO and
        // STATE_CONN_NORM.
        gatt = bluetoothDevice.connectGatt(context, autoConn, gattCallback);
        autoConnect = autoConn;
        macAddress = address;

        return true;
    }

    protected void disConnect() {
        connState = STATE_DISCONN;
        release();
    }

    // ---------------------------------------------------------------------------------------------
    public void addJob(BleJob bleJob) {
        // The job is only queued here. It runs later on the JobManager worker thread, after any
        // earlier jobs.
        jobManager.addJob(bleJob);
    }


    /**
     * Runs on the worker thread. It arms the write timer, sends the bytes, then blocks in
     * awaitResponse until the response timer, the write timer or stop wakes it.
     */
    protected void executeSync(final BleJob bleJob) {
        try {
            bleJob.handler.setBleDevice(this);
            // If nothing wakes the worker before writeTimeout, the first timeout resends the same
            // job from the timer's callback. A later timeout wakes the worker and reports
            // TimeOutException to the handler.
            timeComp.startTimeOut(new TimeComp.DoListener() {
                @Override
                public void onTimeout() {
                    try {
                        if (retryCount < 1) {
                            retryCount++;
                            executeSync(bleJob);
                        } else {
                            jobManager.wakeWaiters();
                            bleJob.handler.onError(new TimeOutException("写数据超时！"));
                        }
                    } catch (Exception e) {

                    }
                }
            }, bleJob.writeTimeout);
            try {
                // Set before the write so receiveData can attach incoming notifications to this
                // job.
                currentJob = bleJob;
                sendBytes(bleJob.commandBytes);
                // Blocks here, so the worker takes the next job only after this one ends.
                jobManager.awaitResponse();
            } catch (BleException e) {
                // A failed send reports the error and drops the whole connection, which also stops
                // the job queue worker.
                if (bleJob.handler != null) {
                    bleJob.handler.onError(e);
                    release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bleJob.handler != null) {
                bleJob.handler.onError(new BleException("蓝牙数据发送失败"));
                release();
            }
        }
    }

    /********************************************************************
     * 指令发送和接收
     *******************************************************************/
    private synchronized void sendBytes(final byte[] bytes) throws BleException {
        // Fails early when discovery has not yet supplied the write characteristic or the link was
        // released.
        if (gatt == null || writeCharacteristic == null)
            throw new BleOffException();
        if (connState == BleDevice.STATE_DISCONN) {
            throw new BleDisconnException();
        }
        // Clearing before the write means the reply contains only data that arrives after this
        // command.
        receiveBuffer.delete(0, receiveBuffer.length());
        //状态量
        writeCharacteristic.setValue(bytes);
        //发送出去
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            throw new BleDisconnException();
        }
        RatLog.e("BleDevice", "---> send: " + ByteUtil.bytesToHexString(bytes));
    }

    /**
     * 回调 蓝牙接收
     *
     * @param bs
     */
    private void receiveData(byte[] bs) {
        // Snapshot of the job; when no job is waiting, unsolicited notifications are discarded.
        final BleJob job = currentJob;
        if (job == null) {
            return;
        }
        // Each incoming chunk calls startTimeOut again with the job's responseTimeout. When the
        // timer fires, the buffer holds all chunks in arrival order, and that text becomes the
        // reply.
        timeComp.startTimeOut(new TimeComp.DoListener() {
            @Override
            public void onTimeout() {
                try {
                    final String reply = receiveBuffer.toString();
                    final BaseHandler handler = currentJob.handler;
                    // The handler runs on RatExecutor, so a slow handler does not hold up the
                    // timer or the worker.
                    RatExecutor.getInstance().submitTask(new Runnable() {
                        @Override
                        public void run() {
                            handler.handle(reply);
                        }
                    });
                    // Clearing currentJob before waking the worker makes later notifications,
                    // which belong to no job, get dropped.
                    currentJob = null;
                    jobManager.wakeWaiters();
                } catch (Exception e) {

                }
            }
        }, job.responseTimeout);
        // Chunks are stored as hex text. For example, two notifications become one string holding
        // the hex of the first followed by the hex of the second.
        receiveBuffer.append(ByteUtil.bytesToHexString(bs));
    }

    /********************************************************************
     * 蓝牙链接实例
     *******************************************************************/
    //释放蓝牙
    public synchronized void release() {
        // connState is reset on every call, but teardown runs only while a gatt exists, so calling
        // release again does nothing else.
        connState = STATE_DISCONN;
        if (gatt != null) {
            try {
                BluetoothUtil.closeBluetoothGatt(gatt);
                timeComp.cancelTimeOut();
            } catch (Exception e) {
            }
            macAddress = null;
            gatt = null;
            bluetoothDevice = null;
            writeCharacteristic = null;
            notifyCharacteristic = null;
            currentJob = null;
            jobManager.stop();
            // Tells the Rat singleton that this device is gone, after all fields are cleared.
            Rat.getInstance().onDeviceRelease(this);
        }
    }

    //获取当前链接设备的mac地址
    public String get_macAddress() {

        return macAddress;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void refreshBle() {
        // Does nothing when not connected.
        if (gatt != null)
            BluetoothUtil.refreshDeviceCache(gatt);
    }

    /********************************************************************
     * 蓝牙链接实例回调
     *******************************************************************/
    //连接状态变更
    public class GattCallBack extends BluetoothGattCallback {
        // 连接状态改变时触发
        // @param status 连接指定设备是否成功，成功为GATT_SUCCESS
        // @param newState 当前设备状态
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            //断开@newState=0 BluetoothProfile.STATE_CONNECTED=2 BluetoothProfile.STATE_DISCONNECTED=0
            RatLog.e("BleDevice", "蓝牙状态---> conn_state:" + newState + " (2:onSuccess   0:onFail) op_state:" + status + "  gatt:" + gatt.getDevice().getName());
            // Any non-success status is treated as a failed connection, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    //获取每个service和你需要的service
                    if (BleDevice.this.gatt != null) {
                        BleDevice.this.gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //蓝牙主动断开或者被系统回收
                    notifyFailed();
                    // notifyFailed above reports only if a connect is still pending. In auto mode
                    // the gatt is kept open and only the state drops; in normal mode the device is
                    // released.
                    switch (connState) {
                        case STATE_CONN_AUTO:
                            connState = STATE_DISCONN;
                            break;
                        case STATE_CONN_NORM:
                            release();
                            break;
                    }
                }
            } else {
                // Reports the failure to a pending connect and tears the link down.
                notifyFailed();
                release();
            }
        }

        // 当设备是否找到服务时，触发回调（发现新服务，回调此方法）
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //发现服务并成功
                RatLog.e("onServicesDiscovered.");
                //获得某一个服务
                BluetoothGattService write_gattService = BleDevice.this.gatt.getService(UUID.fromString(serviceUuid));
                if (write_gattService == null) {
                    notifyFailed();
                    release();
                    return;
                }
                //获得其中一个具体特征值
                writeCharacteristic = write_gattService.getCharacteristic(UUID.fromString(writeCharUuid));

                //获得某一个服务
                BluetoothGattService notify_gattService = BleDevice.this.gatt.getService(UUID.fromString(notifyServiceUuid));
                if (notify_gattService == null) {
                    notifyFailed();
                    release();
                    return;
                }
                //获得其中一个具体特征值
                notifyCharacteristic = notify_gattService.getCharacteristic(UUID.fromString(notifyCharUuid));
                //registerBle This Characteristic
                BleDevice.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);

                // For example, connectReal(false, …) ends here in STATE_CONN_NORM. Success is
                // reported only after notifications are enabled, so replies to the first command
                // are not lost.
                connState = (!autoConnect) ? STATE_CONN_NORM : STATE_CONN_AUTO;
                notifySucceed();
            } else {
                // A failed discovery marks the device disconnected and reports failure with a null
                // message, but it does not release the gatt.
                connState = STATE_DISCONN;
                if (connCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connCallback.onFailed_UI(null);
                            connCallback = null;
                        }
                    });
                }
            }
        }

        // 特征值通知时触发，收到的数据保存在BluetoothGattCharacteristic中
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            //接收到数据
            RatLog.e("BleDevice", "<--- rece: " + ByteUtil.bytesToHexString(characteristic.getValue()));
            byte[] bs = characteristic.getValue();
            // Empty notifications return early, so they do not restart the response timer.
            if (bs == null || bs.length == 0) {
                RatLog.e("BleDevice", "小蘑菇发过来的数据为：bs==null||bs.length==0");
                return;
            }
            receiveData(bs);
        }
    }

    /**
     * Serialises command execution. A single worker thread takes jobs from jobQueue and calls
     * executeSync, and the shared lock lets timers wake the worker when a job finishes.
     */
    public class JobManager {
        Object lock = new Object();
        final LinkedBlockingQueue<BleJob> jobQueue = new LinkedBlockingQueue<BleJob>();
        Thread workerThread;
        boolean running = true;

        JobManager() {
        }

        private void startWorker() {
            running = true;
            workerThread = new Thread() {
                @Override
                public void run() {
                    // The thread exits once stop clears running, or once it is no longer the
                    // current workerThread because stop set it to null or a new worker replaced
                    // it.
                    while (running && this == workerThread) {
                        BleJob bleJob;
                        try {
                            bleJob = jobQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt from stop lands here, and the loop check then ends the
                            // thread.
                            continue;
                        }
                        executeSync(bleJob);
                    }
                }
            };
            workerThread.setPriority(Thread.MAX_PRIORITY);
            workerThread.start();
        }

        public void addJob(BleJob bleJob) {
            jobQueue.offer(bleJob);
            // The worker starts lazily and is restarted after stop. Jobs left in the queue by stop
            // are then processed by the new worker.
            if (workerThread == null || !workerThread.isAlive()) {
                startWorker();
            }
        }

        /**
         * Waits until wakeWaiters is called. An interrupt only logs and returns, which also ends
         * the job's wait.
         */
        void awaitResponse() {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void wakeWaiters() {
            synchronized (lock) {
                try {
                    lock.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Order matters. running is cleared before the interrupt, so an interrupted take exits the
         * loop. The final wake releases a worker blocked in awaitResponse. Queued jobs are not
         * removed.
         */
        void stop() {
            running = false;
            if (workerThread != null) {
                workerThread.interrupt();
            }
            workerThread = null;
            wakeWaiters();
        }
    }
    /**************************************************************************************************
     ******************************  通知回调 **********************************************************
     **************************************************************************************************/

    //通知连接通道建立成功回调
    private synchronized void notifySucceed() {
        //异步转成主线程
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null callback means the result was already reported or no connect is pending.
                if (connCallback != null) {
                    connCallback.onSucceed_UI("连接成功");
                    connCallback = null;
                }
            }
        });
    }

    //通知连接通道建立失败回调
    private synchronized void notifyFailed() {
        //异步转成主线程
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same one-shot rule as notifySucceed: the first report wins and clears the
                // callback.
                if (connCallback != null) {
                    connCallback.onFailed_UI("连接失败！");
                    connCallback = null;
                }
            }
        });
    }

    /**************************************************************************************************
     ******************************  Override  ********************************************************
     **************************************************************************************************/
    @Override
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public String toString() {
        //约定：name macAddress
        return ((bluetoothDevice != null ? bluetoothDevice.getName() : "") + " " + macAddress);
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0, so all devices compare as equal.
        return 0;
    }

    public String getDeviceName() {
        // Returns an empty string before a device is resolved or after release.
        return (bluetoothDevice != null ? bluetoothDevice.getName() : "");
    }
}
