/*
 * Wraps device commands so callers get results through callback interfaces. Most public methods
 * build a command object, wrap it in a handler subclass whose reply, ack and error hooks report to
 * the caller, and queue it through exeHandler as a BleJob on the shared BleDevice. Most results
 * are posted to the main thread through runUI, while some error and AD paths call the callback
 * straight from the hook. Chained reads, such as a value followed by temperature, or a channel set
 * followed by a read, queue the next job only from the previous job's callback. They run one after
 * another and never overlap.
 */
package com.evnelor.app.blemulti.easy;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleJob;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.channel.B1_ChannelSet;
import com.evnelor.app.blemulti.data.coief.FixE;
import com.evnelor.app.blemulti.data.factory.B1_SysCFGGet;
import com.evnelor.app.blemulti.data.iap.B1_IapInfo;
import com.evnelor.app.blemulti.data.iap.BB_IapInfo_Ack;
import com.evnelor.app.blemulti.data.modules.B1_SysInit;
import com.evnelor.app.blemulti.data.modules.B1_SysInitGet;
import com.evnelor.app.blemulti.data.power.B1_Power;
import com.evnelor.app.blemulti.data.productId.B1_ProductId;
import com.evnelor.app.blemulti.data.pwd.B1_SET;
import com.evnelor.app.blemulti.data.sleep.B1_SleepGet;
import com.evnelor.app.blemulti.data.sleep.B1_SleepSet;
import com.evnelor.app.blemulti.data.sn.B1_SnGet;
import com.evnelor.app.blemulti.data.sn.B1_SnSet;
import com.evnelor.app.blemulti.data.speed.B1_Speed;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.handler.ADHandler;
import com.evnelor.app.blemulti.handler.ADModulusHandler;
import com.evnelor.app.blemulti.handler.IapHandler;
import com.evnelor.app.blemulti.handler.SampleValueHandler;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.interfaces.ADModulus_CB;
import com.evnelor.app.blemulti.interfaces.AD_CB;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.JustFloat_CB;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.Modulus_CB;
import com.evnelor.app.blemulti.interfaces.Product_CB;
import com.evnelor.app.blemulti.interfaces.Sleep_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Tmp_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;
import com.evnelor.app.blemulti.interfaces.Value_Tmp_CB;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

/**
 * 设备业务指令的封装, 结果回调到 UI 线程
 */

public class Recipe {

    /**
     * These are the values for the type argument of Cal_CharacterValue. They pick which
     * characteristic value a raw sample is converted to.
     */
    public static final int TYPE_Peak = 0;  //峰值
    public static final int TYPE_PeakPeak = 1;  //峰峰值
    public static final int TYPE_Virtual = 2;   //有效值

    /**
     * Every queued job goes to this device. Its product type chooses the SU100T read path and the
     * variant of each sample command, and setBleName asks it to refresh after a successful rename.
     */
    BleDevice device;
    /**
     * This is bound to the main looper when the object is built. Every runUI post lands here, so
     * callbacks posted by one Recipe run on the main thread in the order they were posted.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());

    public Recipe(BleDevice device) {
        this.device = device;
    }

    /**
     * Starts at 1 and is changed only by setTempCoef. It is read when getValue_Z builds a
     * non-SU100T command whose signal byte is -60, so a change has no effect on commands that are
     * already built.
     */
    float tempCoef=1f;

    /**
     * Equivalent to the constructor. Each instance keeps its own tempCoef, so a coefficient set on
     * one instance is not seen by another built for the same device.
     */
    public static Recipe newInstance(BleDevice device) {
        return new Recipe(device);
    }

    /**
     * 读取产品系列号
     */
    public void getSN(@NonNull SucFail cb) {
        final B1_SnGet snGet = new B1_SnGet();
        // super.handleChecked runs first, so the base handler finishes its work before the reply
        // is decoded.
        final BaseCheckHandler handler = new BaseCheckHandler(snGet) {
            @Override
            public void handleChecked(final byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // Decoding happens inside the posted Runnable, so bytes2Obj runs on the
                        // main thread after handleChecked has returned. It uses the captured reply
                        // array.
                        snGet.bytes2Obj(bytes);
                        cb.onSucceed_UI(snGet.getSn());
                    }
                });

            }

            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // Only the exception's text is passed on. Exception.getMessage returns
                        // null when the exception was built without a message, so cb may receive
                        // null.
                        cb.onFailed_UI(e.getMessage());
                    }
                });
            }
        };
        exeHandler(handler);
    }

    /**
     * 系列号写入
     * @param sn 11字节
     */
    public void setSN(byte[] sn, @NonNull SucFail cb) {
        // The length is checked before any command exists, so a wrong-length array throws on the
        // caller's thread and nothing is queued. A null array fails here with a
        // NullPointerException.
        if (sn.length != 11)
            throw new IllegalArgumentException("sn's length must =11");
        final B1_SnSet snSet = new B1_SnSet(sn);
        final BaseCheckHandler handler = new BaseCheckHandler(snSet) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
            }

            @Override
            public void onAck(BB_AckData ack) {
                // Success is reported from the ack hook, not from handleChecked, so the caller
                // hears back only once the device acknowledges the write.
                super.onAck(ack);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI("设置成功！");
                    }
                });
            }

            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailed_UI(e.getMessage());
                    }
                });
            }
        };
        exeHandler(handler);
    }

    /**
     * 读取速度值
     */
    public void getSpeed(@NonNull JustFloat_CB cb) {
        final B1_Speed speed = new B1_Speed();
        final BaseCheckHandler handler = new BaseCheckHandler(speed) {
            @Override
            public void handleChecked(final byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // The float is taken from bytes 4 to 7 of the checked reply. For a 12-byte
                        // reply, nv holds bytes[4]..bytes[7]. A reply shorter than 8 bytes makes
                        // arraycopy throw inside the Runnable on the main thread.
                        byte[] nv = new byte[4];
                        System.arraycopy(bytes, 4, nv, 0, 4);
                        // Byte order is whatever ByteUtil.bytes2float uses. getModulus and
                        // getBattery decode their floats with the same call.
                        cb.onValue_UI(ByteUtil.bytes2float(nv));
                    }
                });

            }

            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });

            }
        };
        exeHandler(handler);
    }

    /**
     * 读取传感器灵敏度
     */
    public void getModulus(@NonNull Modulus_CB cb) {
        final B1_SysInitGet sysInitGet = new B1_SysInitGet();
        final BaseCheckHandler handler = new BaseCheckHandler(sysInitGet) {
            @Override
            public void handleChecked(final byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        sysInitGet.bytes2Obj(bytes);
                        // The sensitivity field of the decoded system-init reply is turned into a
                        // float on the main thread. It is then handed to cb as the modulus.
                        cb.onModulus_UI(ByteUtil.bytes2float(sysInitGet.getSensorSensitivity()));
                    }
                });
            }

            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
        };
        exeHandler(handler);
    }

    /**
     * 设置传感器灵敏度
     * @param modulus 传感器灵敏度
     */
    public void setModulus(float modulus, @NonNull SucFail cb) {
        // The float sensitivity is packed into the write command. This sends no read-back, so a
        // caller that wants the stored value must call getModulus afterwards.
        final B1_SysInit sysInit = new B1_SysInit(modulus);
        final BaseCheckHandler handler = new BaseCheckHandler(sysInit) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
            }

            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI("写入成功！");
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // cb receives a fixed failure text instead of the exception's message.
                cb.onFailed_UI("写入失败！");
            }
        };
        exeHandler(handler);
    }

    /**
     * 设置蓝牙名字
     */
    public void setBleName(String name, @NonNull final SucFail cb) {
        final B1_SET b1_set = new B1_SET();
        // A fixed password, built from the hex string, goes out in the same command as the new
        // name.
        b1_set.setPasswd(ByteUtil.hexString2Bytes("303030303030"));
        // String.getBytes uses the platform default charset, which on Android is UTF-8. A name
        // with non-ASCII characters therefore takes more bytes than it has characters.
        b1_set.setSsid(name.getBytes());
        final BaseCheckHandler handler = new BaseCheckHandler(b1_set) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                // Only SE_OK counts as success. refreshBle is called on the handler's thread
                // before the success message is posted, so the refresh is requested before the UI
                // hears of it.
                if (ack.getState() == BB_AckData.ErrorCode.SE_OK) {
                    device.refreshBle();
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onSucceed_UI("名字写入成功！");
                        }
                    });
                } else {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFailed_UI("名字写入失败！");
                        }
                    });
                }
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // Any error from the transport gives the same fixed failure text as a non-OK ack,
                // so the caller cannot tell the two apart.
                cb.onFailed_UI("名字写入失败！");
            }
        };
        exeHandler(handler);
    }

    /**
     * Sends the IAP info request and reports only the pretty version string. getCodeVersion sends
     * the same request and also returns the integer form.
     */
    public void getSolidVersion(@NonNull final SucFail cb) {

        IapHandler handler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);
                // The string is built on the handler's thread and captured as final, so the
                // Runnable posts a value that is already computed.
                final String version = info.ver2pretty();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI(version);
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // The null check means cb gets an empty string, rather than a
                // NullPointerException, when the hook is called without an exception.
                String msg = e == null ? "" : e.getMessage();
                cb.onFailed_UI(msg);
            }

        };
        exeHandler(handler);
    }

    public void Fix_E(@NonNull final SucFail cb) {
        FixE e = new FixE();
        // Both a checked reply and an ack lead to onSucceed_UI. The checked reply carries a fixed
        // message, and the ack carries its state. A caller may therefore see a success call from
        // either hook.
        final BaseCheckHandler handler = new BaseCheckHandler(e) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI("包络校准成功");
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String msg = e == null ? "" : e.getMessage();
                cb.onFailed_UI(msg);
            }

            @Override
            public void onAck(final BB_AckData ack) {
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // The int cast makes the concatenation show the ack state as a number.
                        cb.onSucceed_UI("state: " + (int) ack.getState());
                    }
                });
            }
        };
        exeHandler(handler);
    }

    /**
     * 硬件版本获取
     */
    public void getHardVersion(@NonNull final SucFail cb) {
        final B1_SysCFGGet sysCfg = new B1_SysCFGGet();
        final BaseCheckHandler handler = new BaseCheckHandler(sysCfg) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                // Unlike getSN, the reply is decoded here on the handler's thread. Only the
                // finished string is captured for the Runnable.
                sysCfg.bytes2Obj(bytes);
                // The hardware version bytes are shown as hex text, not parsed into a number.
                final String version = ByteUtil.bytesToHexString(sysCfg.getHardwareVer());
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSucceed_UI(version);
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String msg = e == null ? "" : e.getMessage();
                cb.onFailed_UI(msg);
            }
        };
        exeHandler(handler);
    }

    /**
     * 读取休眠时间和关机时间
     */
    public void getSleepTime(@NonNull final Sleep_CB cb) {
        final B1_SleepGet b1_sleepget = new B1_SleepGet();
        final BaseCheckHandler handler = new BaseCheckHandler(b1_sleepget) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                // Both values are decoded before posting. The single Runnable then calls the sleep
                // callback and then the shutdown callback back to back.
                b1_sleepget.bytes2Obj(bytes);
                final int sleep = b1_sleepget.getIntSleep();
                final int shutDown = b1_sleepget.getIntDown();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSleepTime_UI(sleep);
                        cb.onShutDownTime_UI(shutDown);
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                // The failure is forwarded directly from onErrorUI, without going through runUI.
                cb.onFail_UI(e);
            }
        };
        exeHandler(handler);
    }

    /**
     * 设置休眠时间和关机时间
     */
    public void setSleepTime(int sleepTime, int shutDownTime, @Nullable final SucFail cb) {
        // cb may be null. Every call on it is guarded, so passing null sends the setting without
        // reporting a result.
        final B1_SleepSet b1_sleepset = new B1_SleepSet(sleepTime, shutDownTime);
        final BaseCheckHandler handler = new BaseCheckHandler(b1_sleepset) {
            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                String msg = e == null ? "" : e.getMessage();
                if (cb != null)
                    cb.onFailed_UI(msg);
            }

            @Override
            public void onAck(final BB_AckData ack) {
                super.onAck(ack);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // The ack state is checked inside the posted Runnable on the main thread.
                        // SE_OK reports success, and any other state reports failure.
                        if (ack.getState() == BB_AckData.ErrorCode.SE_OK) {
                            if (cb != null)
                                cb.onSucceed_UI("设置成功！");
                        } else {
                            if (cb != null)
                                cb.onFailed_UI("设置失败！");
                        }
                    }
                });

            }
        };
        exeHandler(handler);
    }

    /**
     * 软件版本获取
     */
    public void getCodeVersion(@NonNull final CodeV_CB cb) {
        // Sends the same IAP info request as getSolidVersion, but reports both the pretty string
        // and the integer version to a CodeV_CB.
        IapHandler handler = new IapHandler(new B1_IapInfo()) {
            @Override
            public void onInfo(final BB_IapInfo_Ack info) {
                super.onInfo(info);
                // ver2pretty and ver2int are evaluated here for the log and again inside the
                // Runnable for the callback.
                RatLog.e("vstr:" + info.ver2pretty() + " vint:" + info.ver2int());
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onVersionCode_UI(info.ver2pretty(), info.ver2int());
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                cb.onFail_UI(e);
            }
        };
        exeHandler(handler);
    }

    /**
     * 获取产品 ID
     */
    public void getProductId(@NonNull final Product_CB cb) {
        final B1_ProductId b1_productId = new B1_ProductId();
        final BaseCheckHandler handler = new BaseCheckHandler(b1_productId) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                b1_productId.bytes2Obj(bytes);
                String name = b1_productId.getName();
                // The product is picked by substring. For example, "SU101A" maps to SU100A, and a
                // name with "100C" but neither "100A" nor "101A" maps to SU100C. Any other name,
                // including an empty one, falls through to SU100T, and a null name throws.
                if (name.contains("100A") || name.contains("101A")) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.SU100A);
                        }
                    });
                } else if (name.contains("100C")) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.SU100C);
                        }
                    });
                } else {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onProduct_UI(Product.SU100T);
                        }
                    });
                }
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
        };
        // Passes 3000 as the job's write timeout instead of the builder default.
        exeHandler(handler, 3000);

    }

    /**
     * 读取电池电量
     */
    public void getBattery(@NonNull final Battery_CB cb) {
        final B1_Power b1_power = new B1_Power(B1_Power.TYPE.TYPE_1);
        final BaseCheckHandler handler = new BaseCheckHandler(b1_power) {
            @Override
            public void handleChecked(byte[] bytes) {
                super.handleChecked(bytes);
                b1_power.bytes2Obj(bytes);
                // The power bytes of the decoded reply become a float on the handler's thread,
                // before posting.
                final float v = ByteUtil.bytes2float(b1_power.getPower());
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBattery_UI(v);
                    }
                });

            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });

            }
        };
        exeHandler(handler);
    }

    /**
     * 按信号类型把数值换算成峰值、峰峰值或有效值, 不支持的组合返回负无穷
     */
    public static Float Cal_CharacterValue(int type, byte sampleValueType, float value) {
        // This is the starting result. It is returned unchanged when the signal type or the type
        // argument matches no case.
        float mathValue = Float.NEGATIVE_INFINITY;
        // For an input of 10 here, Peak gives 10, PeakPeak gives 20, and Virtual gives 10/√2 ≈
        // 7.07.
        if (sampleValueType == B1_SampleData.SignalType.ACCELERATION) { //Peak
            switch (type) {
                case TYPE_Peak:
                    mathValue = value;
                    break;
                case TYPE_PeakPeak:
                    mathValue =  value *2;
                    break;
                case TYPE_Virtual:
                    mathValue=(float)( value / Math.sqrt(2d));
                    break;
            }
        } else if (sampleValueType == B1_SampleData.SignalType.ENVELOPE) {//Peak Peak
            switch (type) {
                case TYPE_Peak:
                    mathValue =  value/2;
                    break;
                case TYPE_PeakPeak:
                    mathValue = value;
                    break;
                case TYPE_Virtual:
                    mathValue =(float)( value /2f / Math.sqrt(2.0));
                    break;
            }
        } else if (sampleValueType == B1_SampleData.SignalType.VELOCITY) {// vir
            switch (type) {
                case TYPE_Peak:
                    mathValue = (float) (value * Math.sqrt(2.0));
                    break;
                case TYPE_PeakPeak:
                    mathValue = (float) (value * Math.sqrt(2.0) * 2);
                    break;
                case TYPE_Virtual:
                    mathValue = value;
                    break;
            }
        } else if (sampleValueType == B1_SampleData.SignalType.DISPLACEMENT) {//advan
            switch (type) {
                case TYPE_Peak:
                    mathValue =   value/2;
                    break;
                case TYPE_PeakPeak:
                    mathValue = value;
                    break;
                case TYPE_Virtual:
                    mathValue = (float)( value / ( Math.sqrt(2.0)*2));
                    break;
            }
        } else if (sampleValueType == (byte) 0x08) {//BOTH
            switch (type) {
                case TYPE_Peak:
                    mathValue = value;
                    break;
                case TYPE_PeakPeak:
                    mathValue = value * 2;
                    break;
                case TYPE_Virtual:
                    mathValue =(float) (value / Math.sqrt(2.0));
                    break;
            }
        }
        // The float is autoboxed, so the returned Float is never null.
        return mathValue;
    }

    protected void getADModulus(@NonNull B1_SampleData cmd, @NonNull final ADModulus_CB cb) {
        // The data type is checked before a handler exists, so a wrong command throws on the
        // caller's thread and nothing is queued.
        if (cmd.getDataType() != B1_SampleData.DataType.AD) {
            throw new IllegalArgumentException("cmd 的 datatype 必须为 AD");
        }
        ADModulusHandler handler = new ADModulusHandler(cmd) {
            @Override
            public void onXYZ(float x, float y, float z) {
                super.onXYZ(x, y, z);
                // The values are forwarded straight from the handler hook, without runUI, so cb
                // runs on whatever thread delivers onXYZ.
                cb.onXYZ(x, y, z);
            }
        };
        exeHandler(handler);
    }

    /**
     * Requires data type 0x07 and throws otherwise. X, Y and Z chunks and completion are passed
     * straight to cb without runUI; an error reaches cb once the resends are used up.
     */
    protected void getAD(@NonNull B1_SampleData cmd, @NonNull final AD_CB cb) {
        // Like getADModulus, a wrong data type throws before anything is queued.
        if (cmd.getDataType() != B1_SampleData.DataType.RAW) {
            throw new IllegalArgumentException("cmd 的 datatype 必须为 RAW");
        }
        ADHandler handler = new ADHandler(cmd) {
            @Override
            public void onDataX(float[] floats) {
                super.onDataX(floats);
                // Each axis chunk is forwarded in the order the handler delivers it. onCompleted
                // follows once ADHandler reports the end.
                cb.onDataX(floats);
            }

            @Override
            public void onDataY(float[] floats) {
                super.onDataY(floats);
                cb.onDataY(floats);
            }

            @Override
            public void onDataZ(float[] floats) {
                super.onDataZ(floats);
                cb.onDataZ(floats);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                cb.onCompleted();
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                cb.onFail_UI(e);
            }
        };
        exeHandler(handler);
    }

    /**
     * Builds a job with builder defaults and queues it. This returns before the command runs, so
     * results come only through the handler's hooks.
     */
    protected void exeHandler(BaseHandler handler) {
        final BleJob job = BleJob.builder()
                .handler(handler)
                .build();
        device.addJob(job);
    }

    /**
     * Identical except for the write timeout. getProductId passes 3000 and readSampleXyz passes
     * 3500.
     */
    protected void exeHandler(BaseHandler handler, int timout) {
        final BleJob job = BleJob.builder()
                .handler(handler)
                .timeoutWrite(timout)
                .build();
        device.addJob(job);
    }

    /**
     * 读取温度值
     */
    public void getTmp(@NonNull final Tmp_CB cb) {
        // Builds a math-value sample command with signal byte 0xC4 for the device's product.
        final B1_SampleData data = B1_SampleData.getInstance(device.getProduct(), (byte) 0xC4, B1_SampleData.DataType.MATH_VALUE);
        // Only the Z channel is enabled, so the temperature arrives as the z argument of onXyz and
        // x and y are ignored.
        data.isX = false;
        data.isY = false;
        data.isZ = true;


        RatLog.e("tmp start");
        SampleValueHandler handler = new SampleValueHandler(data) {
            @Override
            public void onXyz(final float x, final float y, final float z) {
                super.onXyz(x, y, z);

                RatLog.e("tmp end");
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onValue_UI(z);
                    }
                });
            }

            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });

            }

        };
        exeHandler(handler);
    }

    /**
     * z轴 组合 Tmp 值
     */
    public void getValue_Z_Tmp(final byte signalType, final boolean isBtnFirst, @NonNull final Value_Tmp_CB valueTmpCB) {
        // The temperature job is queued only inside the Z callback. The two reads therefore run
        // one after the other, and a failed Z read means no temperature read is queued.
        getValue_Z(signalType, isBtnFirst, new Value_CB() {
            @Override
            public void onValue_UI(final float x, final float y, final float z) {

                getTmp(new Tmp_CB() {
                    @Override
                    public void onValue_UI(float tmp) {
                        // getTmp already posts to the main thread, so the combined result is
                        // handed on directly with the x, y and z captured from the first read.
                        valueTmpCB.onValue_UI(x, y, z, tmp);
                    }

                    @Override
                    public void onFail_UI(@NonNull BleException e) {
                        valueTmpCB.onFail_UI(e);

                    }
                });
            }

            @Override
            public void onFail_UI(@NonNull BleException e) {
                valueTmpCB.onFail_UI(e);
            }
        });

    }

    /**
     * 由原始数据批量得到波形、频谱和数值
     */
    public void getBulk_MbpByRaw(byte signalType, final boolean isX, final boolean isY, final boolean isZ, final @NonNull MBP_CB cb) {
        // AD2MBP runs its own request sequence. Each stage hook here posts to the main thread, so
        // cb sees boxing, spectrum, value and completion in the order the hooks fire.
        final AD2MBP ad2MBP = new AD2MBP(device, signalType, isX, isY, isZ) {
            @Override
            public void onBoxing(final float[] boxings, final MBP_CB.XYZ xyz) {
                super.onBoxing(boxings, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onBoxing_UI(boxings, xyz);
                    }
                });
            }

            @Override
            public void onPinpu(final float[] pinpu, final MBP_CB.XYZ xyz) {
                super.onPinpu(pinpu, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onPinpu_UI(pinpu, xyz);
                    }
                });

            }


            @Override
            public void onPinpu_Complex(final byte[] pinpu, final MBP_CB.XYZ xyz) {
                super.onPinpu_Complex(pinpu, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onPinpu_Complex_UI(pinpu, xyz);
                    }
                });
            }


            @Override
            public void onMathValue(final float value, final MBP_CB.XYZ xyz) {
                super.onMathValue(value, xyz);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onMathValue_UI(value, xyz);
                    }
                });
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onCompleted_UI();
                    }
                });
            }

            @Override
            public void onFail(final BleException e) {
                super.onFail(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
        };
        // Starts the sequence from the caller's thread. No job is queued through exeHandler here.
        ad2MBP.run();

    }

    /**
     * 读取 Z 轴数值, SU100T 走单独的读取流程
     */
    public void getValue_Z(final byte signalType, final boolean isBtnFirst, final @NonNull Value_CB cb) {

        // SU100T devices take the channel-set-then-read path with only Z enabled. The wrapper
        // posts each result through runUI once more before it reaches cb.
        if (device.getProduct() == Product.SU100T) {
            Value_CB su100t16_cb = new Value_CB() {
                @Override
                public void onValue_UI(final float x, final float y, final float z) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onValue_UI(x, y, z);
                        }
                    });
                }

                @Override
                public void onFail_UI(@NonNull final BleException e) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFail_UI(e);
                        }
                    });
                }
            };
            SU100T_getValue_XYZ(signalType, isBtnFirst, false, false, true, su100t16_cb);
        } else {
            // Other products read Z with one sample command at the default timeout, instead of the
            // 3500 used on the SU100T path.
            final B1_SampleData data = B1_SampleData.getInstance(device.getProduct(), signalType, B1_SampleData.DataType.MATH_VALUE);
            data.isX = false;
            data.isY = false;
            data.isZ = true;
            if (isBtnFirst) {
                // This is called only when isBtnFirst is true. The SU100T path makes the same
                // choice in readSampleXyz.
                data.btnHitFirst();
            }

            // -60 is the signed byte value of 0xC4, the signal byte getTmp uses. Only for that
            // signal does the stored tempCoef go into the command.
            if(signalType==-60){
                data.setTempCoef(tempCoef);
            }
            SampleValueHandler handler = new SampleValueHandler(data) {
                @Override
                public void onXyz(final float x, final float y, final float z) {
                    super.onXyz(x, y, z);
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onValue_UI(x, y, z);
                        }
                    });
                }

                @Override
                public void onErrorUI(final BleException e) {
                    super.onErrorUI(e);
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            cb.onFail_UI(e);
                        }
                    });
                }
            };
            exeHandler(handler);
        }


    }

    /**
     * Like getValue_Z_Tmp, but it takes the SU100T path for the chosen axes whatever the device's
     * product is. Temperature is read only after the axis values arrive.
     */
    public void SU100T_getValue_XYZ_Tmp(final byte signalType, final boolean isBtnFirst, final boolean isX, final boolean isY, final boolean isZ, final @NonNull Value_Tmp_CB valueTmpCB) {
        SU100T_getValue_XYZ(signalType, isBtnFirst, isX, isY, isZ, new Value_CB() {
            @Override
            public void onValue_UI(final float x, final float y, final float z) {

                getTmp(new Tmp_CB() {
                    @Override
                    public void onValue_UI(float tmp) {
                        valueTmpCB.onValue_UI(x, y, z, tmp);
                    }

                    @Override
                    public void onFail_UI(@NonNull BleException e) {
                        valueTmpCB.onFail_UI(e);

                    }
                });
            }

            @Override
            public void onFail_UI(@NonNull BleException e) {
                valueTmpCB.onFail_UI(e);
            }
        });

    }

    /**
     * SU100T 读取数值, 按键优先时先设置通道再读取
     */
    public void SU100T_getValue_XYZ(final byte signalType, final boolean isBtnFirst, final boolean isX, final boolean isY, final boolean isZ, final @NonNull Value_CB cb) {
        // With isBtnFirst true, the channel-set job goes first. The read is queued only from its
        // success callback, so the read starts after an SE_OK ack. A non-OK ack or an error
        // instead reaches cb as a BleException built from the message.
        if (isBtnFirst) {

            setChannel(isX, isY, isZ, new SucFail() {
                @Override
                public void onSucceed_UI(@Nullable String msg) {
                    readSampleXyz(signalType, true, isX, isY, isZ, cb);
                }

                @Override
                public void onFailed_UI(@Nullable String msg) {
                    cb.onFail_UI(new BleException(msg));
                }
            });
        } else {
            // Without the button-first flag, no channel command is sent. The read runs with
            // whatever channel state the device already has.
            readSampleXyz(signalType, false, isX, isY, isZ, cb);
        }


    }

    /**
     * Builds the sample command for the requested axes. Axes whose flag is false are not enabled
     * in the command.
     */
    private void readSampleXyz(byte signalType, boolean isBtnFirst, boolean isX, boolean isY, boolean isZ, final @NonNull Value_CB cb) {

        final B1_SampleData data = B1_SampleData.getInstance(device.getProduct(), signalType, B1_SampleData.DataType.MATH_VALUE);
        data.isX = isX;
        data.isY = isY;
        data.isZ = isZ;

        if (isBtnFirst) {
            data.btnHitFirst();
        }
        SampleValueHandler handler = new SampleValueHandler(data) {
            @Override
            public void onXyz(final float x, final float y, final float z) {
                super.onXyz(x, y, z);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onValue_UI(x, y, z);
                    }
                });
            }

            @Override
            public void onErrorUI(final BleException e) {
                super.onErrorUI(e);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFail_UI(e);
                    }
                });
            }
        };
        // Passes 3500 as the write timeout, a longer value than getProductId's 3000.
        exeHandler(handler, 3500);
    }

    /**
     * Calls cb straight from onAck and onErrorUI, without runUI. In the SU100T chain, the
     * follow-up read is therefore queued from the thread that delivers the ack.
     */
    protected void setChannel(boolean isX, boolean isY, boolean isZ, final @NonNull SucFail cb) {
        B1_ChannelSet channelSet = new B1_ChannelSet(isX, isY, isZ);
        final BaseCheckHandler handler = new BaseCheckHandler(channelSet) {
            @Override
            public void onAck(BB_AckData ack) {
                super.onAck(ack);
                // The null check lets a caller pass null despite the annotation and just send the
                // channel setting.
                if (cb != null) {
                    if (ack.getState() == BB_AckData.ErrorCode.SE_OK) {
                        cb.onSucceed_UI("ok");
                    } else {
                        cb.onFailed_UI("fail");
                    }
                }
            }

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                if (cb != null) {
                    String msg = e == null ? "" : e.getMessage();
                    cb.onFailed_UI(msg);
                }
            }
        };
        exeHandler(handler);
    }

    public void runUI(Runnable runnable) {
        // Handler.post always enqueues, even when called on the main thread. The callback runs
        // after the current message finishes, never inline.
        uiHandler.post(runnable);
    }

    public void setTempCoef(float coef){
        // Only commands that getValue_Z builds after this call see the new value.
        tempCoef=coef;
    }

}
