/*
 * Runs a firmware update over BLE. go reads a .bin file and checks its CRC, then starts a chain of
 * device commands in which each handler's callback starts the next step. The chain is: an info
 * query, an optional switch into IAP mode followed by a second info query, the IAP start command,
 * one transfer per queued packet, and a stop command. Packets are cut from the file body into
 * transQueue. The head of the queue is removed only when its ack matches, so the head is always
 * the packet in flight. Results reach the caller only through the Update_CB passed to go.
 */
package com.evnelor.app.blemulti.easy;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.iap.B1_IapInfo;
import com.evnelor.app.blemulti.data.iap.B1_IapStart;
import com.evnelor.app.blemulti.data.iap.B1_IapStop;
import com.evnelor.app.blemulti.data.iap.B1_IapSwitch;
import com.evnelor.app.blemulti.data.iap.B1_IapTrans;
import com.evnelor.app.blemulti.data.iap.BB_IapInfo_Ack;
import com.evnelor.app.blemulti.data.iap.BB_IapTransAck;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.handler.IapHandler;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.CRC32;

public class UpdateCenter {

    public static final String TAG = "UpdateCenter";
    /**
     * Timeout passed to recipe.exeHandler for the start, transfer and stop steps. The info and
     * switch steps are run without it.
     */
    public static final int TIME_OUT = 5000;
    /**
     * 停止标记位
     */
    private boolean stopFlag = false;


    /**
     * Index of the final packet, sent in the IAP start command. buildTransQueue sets it.
     */
    private int lastPacketIndex;
    private int firmwareLength;
    /**
     * The file's bytes from offset 44 onward. checkFile fills it and buildTransQueue cuts it into
     * packets.
     */
    private byte[] firmware;
    Update_CB callback;
    private int firmwareOffset;
    /**
     * Payload bytes per packet. go resets it to 116.
     */
    private int packetSize;

    /**
     * 传送队列
     */
    private Queue<B1_IapTrans> transQueue;
    /**
     * 是否有尾包
     */
    private boolean hasRemainder;
    /**
     * 尾包大小
     */
    private int remainderSize;

    /**
     * 整包数量
     */
    private int packetCount;
    private Context appContext;
    private int retryCount;
    /**
     * Bytes 4 to 7 and 8 to 11 of the file, sent back to the device in the stop command.
     */
    byte[] appStartAddr;
    byte[] appEndAddr;
    private Recipe recipe;

    /**
     * 总包数
     */
    int totalPacketCount;

    /**
     * 已发送完成的包数
     */
    int sentPacketCount;


    /**
     * Only sets defaults. go resets the same fields again, so one instance can run several updates
     * in a row. Keeping the application context avoids holding a reference to an Activity.
     */
    public UpdateCenter(Context appContext, Recipe recipe) {
        transQueue = new LinkedList<>();
        hasRemainder = false;
        retryCount = 0;
        appStartAddr = new byte[4];
        appEndAddr = new byte[4];
        firmwareOffset = 0;
        packetSize = 116;
        packetCount = 0;
        remainderSize = 0;
        firmwareLength = 0;
        lastPacketIndex = 0;
        totalPacketCount = 0;
        sentPacketCount = 0;
        this.appContext = appContext.getApplicationContext();
        this.recipe = recipe;
    }

    /**
     * Resets every per-run field so that a reused instance starts clean, then validates the file.
     * A CRC mismatch reports a failure. Any exception during reading or validation, not only a
     * missing file, lands in the catch and reports the file-not-found message.
     */
    public void go(String binFile,  Update_CB cb) {
        stopFlag = false;
        transQueue = new LinkedList<>();
        hasRemainder = false;
        retryCount = 0;
        firmwareOffset = 0;
        packetSize = 116;
        packetCount = 0;
        remainderSize = 0;
        firmwareLength = 0;
        lastPacketIndex = 0;
        totalPacketCount = 0;
        sentPacketCount = 0;
        this.callback =  cb;

        try {
            File file = new File(binFile);
            boolean success = checkFile(file);
            if (success) {
                checkCanUpdate();
            } else {
                callback.onFail("升级失败：文件校验失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFail("升级失败：文件未找到");
        }
    }


    /**
     * 校验文件是否有效
     * 比较前四个字节与File body 部分做CRC32校验得到的结果  是否相等
     */
    private boolean checkFile(File file) {
        byte[] buffer = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            FileChannel channel = raf.getChannel();
            long size = channel.size();
            // Maps the whole file read-only and copies it into buffer. An IOException here is only
            // logged.
            MappedByteBuffer mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            buffer = new byte[(int) size];
            mapped.get(buffer, 0, (int) size);
            channel.close();
            raf.close();
        } catch (IOException e) {
            RatLog.e(TAG, e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
        }

        //1之前四个字节
        byte[] firstbyte = new byte[4];
        firstbyte[0] = buffer[0];
        firstbyte[1] = buffer[1];
        firstbyte[2] = buffer[2];
        firstbyte[3] = buffer[3];

        //2做CRC校验得到的数
        byte[] body = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, body, 0, buffer.length - 4);
        CRC32 crc = new CRC32();


        crc.update(body);
        // The CRC value is cut to int and turned into four bytes so it can be compared byte for
        // byte with the header.
        byte[] crcLong = ByteUtil.int2bytes((int) crc.getValue());

        //3 校验结果
        boolean checkResult = Arrays.equals(firstbyte, crcLong);
        RatLog.e(TAG, " 校验结果:" + checkResult);

        // The address and firmware fields are filled even when the checksum does not match. In
        // that case go only reports the failure.
        System.arraycopy(buffer, 8, appEndAddr,0,4 );

        firmware = new byte[buffer.length - 44];

        System.arraycopy(buffer, 44, firmware, 0, buffer.length - 44);
        System.arraycopy(buffer, 4, appStartAddr,0,4);
        return checkResult;

    }

    /**
     * 查询设备是否可以升级
     */
    private void checkCanUpdate() {
        // Step 1 asks the device for its IAP info, and the flag in the reply picks the route. A
        // flag equal to IAP_FLAG_RUNCODE means the device must switch mode first. Any other value
        // goes straight to startIap.
        IapHandler step1_canUpdate = new IapHandler(new B1_IapInfo()) {


            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);
                byte[] iapflagByte = info.getIapflag();

                String bytestr = ByteUtil.bytesToHexString(iapflagByte);
                RatLog.e("IAP_FLAG_RUNCODE --->" + bytestr);
                if (bytestr.equals(BB_IapInfo_Ack.IAP_FLAG_RUNCODE)) {//设备处于非IAP环境
                    switchIap();
                } else {//可以直接升级
                    startIap();
                }

            }
        };

        recipe.exeHandler(step1_canUpdate);
        RatLog.e("1  step1_canUpdate...........");

    }


    /**
     * 切换为IAP环境
     */
    private void switchIap() {


        B1_IapSwitch iapSwitch = new B1_IapSwitch();


        // Switch command. Any ack state other than SE_OK fails the run. On success the info is
        // queried again to confirm the new mode.
        BaseCheckHandler step1_2_switch = new BaseCheckHandler(iapSwitch) {

            @Override
            public void onAck(BB_AckData data) {
                super.onAck(data);

                try {
                    // Waits 2000 ms on the thread that delivers the ack before acting on it.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (data.getState() != BB_AckData.ErrorCode.SE_OK) {

                    RatLog.e(TAG, "升级失败:step4_sendStop");
                    callback.onFail("升级失败");
                    return;
                } else {
                    queryIapInfo();

                }

            }
        };
        recipe.exeHandler(step1_2_switch);
        RatLog.e("2   step1_2_switch...........");
    }


    /**
     * 查询Iap info
     */
    private void queryIapInfo() {
        // Second info query, made after the switch. Only IAP_FLAG_UPCODE lets the update go on.
        IapHandler step1_2_iapinfo = new IapHandler(new B1_IapInfo()) {


            @Override
            public void onInfo(BB_IapInfo_Ack info) {
                super.onInfo(info);

                byte[] iapflagByte = info.getIapflag();


                String bytestr = ByteUtil.bytesToHexString(iapflagByte);
                // For this flag a log line is written and the update is reported as failed; any
                // flag other than the two checked is also reported as a failure.
                if (bytestr.equals(BB_IapInfo_Ack.IAP_FLAG_RUNCODE)) {//设备处于非IAP环境
                    RatLog.e( "提示用户 重启小蘑菇");
                    callback.onFail("升级失败");
                } else if (bytestr.equals(BB_IapInfo_Ack.IAP_FLAG_UPCODE)) {//设备处于IAP环境
                    startIap();

                } else {
                    callback.onFail("升级失败");
                }


            }
        };

        recipe.exeHandler(step1_2_iapinfo);
        RatLog.e("3   AsyncIapHandler(获取iap info)");
    }


    /**
     * 开始Iap
     */
    private void startIap() {
        // The queue must be built before the start command, because that command carries the
        // lastPacketIndex computed there.
        buildTransQueue();

        // The start command carries the packet size and the last packet index, each as a short. An
        // SE_OK ack, after a 2000 ms pause, sends the first packet.
        BaseCheckHandler step2_iapStart = new BaseCheckHandler(new B1_IapStart(ByteUtil.short2bytes((short) packetSize), ByteUtil.short2bytes((short) lastPacketIndex))) {

            @Override
            public void onAck(BB_AckData data) {
                super.onAck(data);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (data.getState() == BB_AckData.ErrorCode.SE_OK) {
                    sendFirstTrans();
                } else {
                    RatLog.e(TAG, "升级失败");
                    callback.onFail("升级失败");
                }

            }
        };

        recipe.exeHandler(step2_iapStart, TIME_OUT);

    }


    /**
     * 发送第一个包
     */
    private void sendFirstTrans() {
        // Peeks rather than polls, so the packet stays at the head until its ack arrives.
        sendTrans(transQueue.peek());
    }

    /**
     * 发送停止命令
     */
    private void sendIapStop(byte[] codesize, byte[] addrStart, byte[] addrEnd) {

        B1_IapStop iapStop = new B1_IapStop(codesize, addrStart, addrEnd);
        // Final step. Any reply through onAck reports success whatever its content, while an error
        // reports failure.
        BaseCheckHandler step4_sendStop = new BaseCheckHandler(iapStop) {

            @Override
            public void onAck(BB_AckData data) {
                super.onAck(data);
                callback.onSuccess();
                RatLog.e(TAG, "stop--->IAP 成功！");

            }


            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);


                RatLog.e(TAG, "升级失败:step4_sendStop");
                callback.onFail("升级失败");


            }
        };

        recipe.exeHandler(step4_sendStop, TIME_OUT);

    }


    /**
     * 发送数据包
     */
    private void sendTrans(final B1_IapTrans transData) {
        // Each packet waits for its own ack before the next is sent, so only one packet is in
        // flight at a time.
        IapHandler step3_iapTrans = new IapHandler(transData) {

            @Override
            public void onErrorUI(BleException e) {
                super.onErrorUI(e);
                RatLog.e(TAG, "升级失败");
                callback.onFail("升级失败");
            }

            @Override
            public void onTransAck(BB_IapTransAck data) {
                super.onTransAck(data);

                byte[] ack_state = data.getState();
                byte[] ack_pkgIndex = data.getPkgIndex();
                byte[] trans_pkgIndex = transData.getPkgIndex();
                // Success needs state 00 00 and an ack index equal to the sent one. Only then is
                // the head removed and progress counted. For example, with 3 packets the acks for
                // 0, 1 and 2 give progress 1/3, 2/3 and 3/3, and the empty queue then triggers the
                // stop command.
                if (Arrays.equals(ack_state, new byte[]{0x00, 0x00}) && Arrays.equals(ack_pkgIndex, trans_pkgIndex)) {
                    callback.onProgress(totalPacketCount, ++sentPacketCount);

                    transQueue.poll();
                    if (transQueue.size() > 0) {
                        if (stopFlag == false)
                            sendTrans(transQueue.peek());

                    } else {
                        sendStopWhenDone();

                    }
                } else if (Arrays.equals(ack_state, new byte[]{0x01, 0x00})) {
                    recipe.getBattery(new Battery_CB() {
                        @Override
                        public void onBattery_UI(float b) {
                            RatLog.e(TAG, "升级失败");
                            callback.onFail("升级失败");
                        }

                        @Override
                        public void onFail_UI(@NonNull BleException e) {
                            RatLog.e(TAG, "升级失败");
                            callback.onFail("升级失败");

                        }
                    });
                } else {
                    RatLog.e(TAG, "升级失败");
                    callback.onFail("升级失败");
                }

            }
        };

        recipe.exeHandler(step3_iapTrans, TIME_OUT);
    }

    /**
     * 结束发送包
     */
    private void sendStopWhenDone() {
        // The stop command sends the firmware length (the file size minus its 44-byte header)
        // along with the two header addresses.
        sendIapStop(ByteUtil.int2bytes(firmwareLength), appStartAddr, appEndAddr);

    }

    /**
     * 把数据包装在队列中
     */
    private void buildTransQueue() {
        // Splits firmware into full packets plus one shorter tail. For example, 300 bytes with
        // packetSize 116 gives packetCount 2, remainderSize 68, lastPacketIndex 2 and
        // totalPacketCount 3. An input of 232 bytes gives two packets and lastPacketIndex 1.
        firmwareOffset = 0;
        packetCount = 0;
        remainderSize = 0;
        hasRemainder = false;
        firmwareLength = firmware.length;
        packetCount = firmwareLength / packetSize;
        remainderSize = firmwareLength % packetSize;

        //最后一包，最后一包里，有可能带多余的数据
        lastPacketIndex = packetCount - 1;
        if (remainderSize > 0) {
            lastPacketIndex = packetCount;
        }

        //总包数
        int allCount = packetCount;
        if (remainderSize > 0) {
            allCount = packetCount + 1;
        }
        this.totalPacketCount = allCount;
        RatLog.e(TAG, "allCount: " + allCount);

        for (int index = 0; index < packetCount; index++) {

            // Indices are cast to short and count up from 0 in send order.
            byte[] packetIndex = ByteUtil.short2bytes((short) index);
            byte[] data = new byte[packetSize];
            System.arraycopy(firmware, firmwareOffset, data, 0, packetSize);
            firmwareOffset += packetSize;
            B1_IapTrans iapTrans = new B1_IapTrans(packetIndex, data);

            transQueue.add(iapTrans);

        }

        if (remainderSize > 0) {
            hasRemainder = true;
            byte[] packetIndex = ByteUtil.short2bytes((short) packetCount);
            byte[] data = new byte[remainderSize];
            // The tail packet takes the next index and holds only the leftover bytes, not a padded
            // packetSize block.
            System.arraycopy(firmware, firmwareOffset, data, 0, remainderSize);
            B1_IapTrans iapTrans_remainder = new B1_IapTrans(packetIndex, data);

            transQueue.add(iapTrans_remainder);
        }

    }

    /**
     * Callers read and set this flag. go clears it at the start of each run.
     */
    public boolean isFlag_stop() {
        return stopFlag;
    }

    public void setFlag_stop(boolean flag_stop) {
        this.stopFlag = flag_stop;
    }

}
