/*
 * Turns one received block, given as a hex string, into a float array when run as a Callable.
 * parsePackets checks the head packet and then each transfer packet, storing them in packets with
 * the head first. checkLost compares the indexes received with the count the head declares. The
 * data is then assembled directly, or up to ten lost packets are requested again through
 * RetryHandler jobs on the device while call() waits on lock. call() throws DataWrongException
 * whenever no array comes back.
 */
package com.evnelor.app.blemulti.handler.run;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleJob;
import com.evnelor.app.blemulti.data.B1_Retry;
import com.evnelor.app.blemulti.data.BB_BulkHead;
import com.evnelor.app.blemulti.data.BB_BulkTrans;
import com.evnelor.app.blemulti.data.interfaces.BB;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.handler.RetryHandler;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 只负责处理一个block包，返回float[] 数据，或者丢包反馈
 */
public class ProcessOneBlock implements Callable<float[]> {


    /**
     * call() waits on this lock in retryLost. The retry callbacks notify it when the last lost
     * packet arrives or when a retry has used up its resends.
     */
    private Object lock = new Object();
    BleDevice device;
    /**
     * Written by the resend callback once every lost packet has arrived; it stays null if a resend
     * gives up, which makes call() fail.
     */
    float[] result = null;
    /**
     * Guarded by lock and set by either resend callback, so that the wait loop in retryLost can
     * end.
     */
    private boolean finished = false;
    String hexString;
    private ArrayList<Integer> lostIndexes; //丢包的index序列
    private List<BB> packets; //接收到的有效包的集合,包括head
    /**
     * Chooses the decoding in assemble: true reads 2-byte values and false reads 4-byte floats.
     */
    boolean adMode = true;


    public ProcessOneBlock(String value, BleDevice bleDevice, boolean isAd) {

        hexString = value;
        device = bleDevice;
        adMode = isAd;

        packets = new ArrayList<>();
        lostIndexes = new ArrayList<>();

    }

    @Override
    public float[] call() throws Exception {

        float[] ff = parsePackets();

        if (ff == null) {
            throw new DataWrongException();
        } else {
            return ff;
        }
    }

    private float[] parsePackets() throws DataWrongException {

        // The head is the 12 bytes starting at the first "bba0". A
        // missing "bba0" gives indexOf -1 and substring throws.
        int headStart = hexString.indexOf("bba0");
        String head = hexString.substring(headStart, headStart + 24);

        // A head that fails the check aborts the block. Transfer packets that fail are only logged
        // and skipped, so they show up later as lost indexes.
        if (ByteUtil.check_packageRight(ByteUtil.hexString2Bytes(head))) {
            b2o(ByteUtil.hexString2Bytes(head));
        } else {
            throw new DataWrongException();
        }

        // The text from the first "bba5" onward is split on that marker. The piece before the
        // first marker is empty, so the loop starts at 1 and puts the marker back on each piece:
        // "bba5aabba5bb" splits into "", "aa", "bb". A block with no "bba5" makes indexOf return
        // -1, and substring then throws.
        String headCut = hexString.substring(hexString.indexOf("bba5"), hexString.length());
        String[] streams_tr = headCut.split("bba5");

        for (int i = 1; i < streams_tr.length; i++) {   //处理Trans Packages

            String one = "bba5" + streams_tr[i];

            if (ByteUtil.check_packageRight(ByteUtil.hexString2Bytes(one))) {
                // b2o stores only head and transfer types; any other type byte is dropped.
                b2o(ByteUtil.hexString2Bytes(one));
            } else {
                RatLog.e("====> one package check error: " + one);
            }
        }


        float[] ff; //返回值数组
        boolean hasLost = checkLost();
        if (hasLost) {
            // More than 10 lost packets fail the block with no resend request: 11 lost throws,
            // while 10 lost are all requested.
            if (lostIndexes.size() > 10) {
                throw new DataWrongException();
            } else {
                ff = retryLost(); //申请重传
            }
        } else {
            ff = assemble(packets);
        }
        return ff;

    }


    /**
     * 申请重传，block的丢包不能超过10个，否则就直接传送停止
     */
    private float[] retryLost() {

        // Reset so that values left from an earlier run cannot end the wait at once.
        result = null;
        finished = false;
        int i;

        if (lostIndexes.size() > 0) { //有丢失的包
            // Loops over a copy because the callbacks remove entries from lostIndexes, possibly
            // while this loop is still queuing jobs.
            for (int index : new ArrayList<>(lostIndexes)) {
                i = index;
                // The cast keeps only the low 8 bits of the index.
                B1_Retry cmd = new B1_Retry((byte) i);
                RetryHandler handler = new RetryHandler(cmd) {
                    @Override
                    public void onBulkTran(BB_BulkTrans bulkTran) {
                        super.onBulkTran(bulkTran);

                        // The index carried by the resent packet, not the requested one, decides
                        // where the packet goes and which lost entry is cleared.
                        int lIndex = ByteUtil.bytes2short(bulkTran.getBulkIndex());

                        try {
                            // Position lIndex + 1 skips the head at position 0. If the list is
                            // still too short, add throws and the packet is appended instead.
                            // Example: with the head plus packets 0 and 2, a resent index 1 goes
                            // to position 2, between 0 and 2.
                            packets.add(lIndex + 1, bulkTran);
                        } catch (Exception e) {
                            packets.add(bulkTran);
                        }

                        for (int j = 0; j < lostIndexes.size(); j++) {
                            // get(j) is unboxed and compared as an int because lIndex is an int;
                            // only the first match is removed, by position.
                            if (lostIndexes.get(j) == lIndex) {
                                lostIndexes.remove(j);
                                break;
                            }
                        }


                        if (lostIndexes.size() == 0) {
                            RatLog.e("丢失的数据接收完毕，可以交付任务了！");
                            // result is assigned before finished is set under lock, so the waiting
                            // thread sees it after waking.
                            result = assemble(packets);

                            if (lostIndexes.size() == 0) {
                                synchronized (lock) { //结束线程的等待过程，回调掉用处
                                    try {
                                        finished = true;
                                        lock.notifyAll();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    }

                    @Override
                    public void onErrorUI(BleException e) {
                        super.onErrorUI(e);

                         // Reached only once the resends are used up, so the waiter wakes with
                         // result still null and the block fails.
                         synchronized (lock) { //结束线程的等待过程，回调掉用处
                            try {
                                finished = true;
                                lock.notifyAll();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        return;
                    }
                };

                BleJob job = BleJob.builder().handler(handler).build();
                device.addJob(job);

            }

            // The loop also covers a notify that came before the wait, since finished stays true.
            // Any single resend handler that gives up ends the wait, even if other resends are
            // still pending.
            synchronized (lock) { //等待数组完整后回调，让线程等待
                try {
                    while (!finished) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }


        }

        return result;
    }


    /**
     * 检查收到的packages是否丢失
     */
    private boolean checkLost() {

        boolean hasLost = false;
        List<Integer> listIndex = new ArrayList<>();

        // Position 0 is the head, so every later entry is cast to BB_BulkTrans.
        for (int i = 1; i < packets.size(); i++) {

            BB_BulkTrans one = (BB_BulkTrans) packets.get(i);
            listIndex.add(ByteUtil.bytes2int(one.getBulkIndex()));
        }


        int bulkNum = ByteUtil.bytes2int(((BB_BulkHead) packets.get(0)).getBulkNum());

        // Only the counts are compared here. If they differ, each index from 0 to bulkNum - 1 that
        // is missing from listIndex is recorded: bulkNum 5 with indexes 0, 1 and 3 gives lost
        // indexes 2 and 4.
        if (listIndex.size() == bulkNum) {
            RatLog.e("bulk 检查完毕，没有丢失!");
        } else {

            for (int i = 0; i < bulkNum; i++) {
                if (!listIndex.contains(i)) {
                    lostIndexes.add(i);
                }
            }

            RatLog.e("有package丢失===> 丢包总数："
                    + lostIndexes.size() + "  接收到的 listIndex.size：" + listIndex.size() + "  bulkNum:" + bulkNum + "  _receList:" +
                    packets.size());

            for (int i = 0; i < lostIndexes.size(); i++) {

                int iex = lostIndexes.get(i);

                RatLog.e("有package丢失===> 丢包的index：" + ByteUtil.bytesToHexString(new byte[]{(byte) iex})
                        + "      int:" + iex);
            }

            hasLost = true;
        }

        return hasLost;
    }


    protected void b2o(byte[] value) {

        // The second byte is the packet type; types other than head and transfer are ignored.
        byte type = value[1];
        if (type == (byte) 0xA0) { //bulk head
            parseHead(value);
        } else if (type == (byte) 0xA2 || type == (byte) 0xA3 || type == (byte) 0xA4 || type == (byte) 0xA5) { //trans
            parseTrans(value);
        }

    }


    private void parseHead(byte[] value) {

        BB_BulkHead head = new BB_BulkHead(value);
        packets.add(head);

    }

    private void parseTrans(byte[] value) {

        BB_BulkTrans trans = new BB_BulkTrans(value);
        packets.add(trans);

    }


    /**
     * 把bulk包的数据从byte转化为float[]
     */
    private float[] assemble(List<BB> packets) {

        float[] result;

        // Each 2-byte pair is read as a short and widened to float, giving totalSize / 2 values.
        // With totalSize 7, three values are read and the odd last byte is ignored.
        if (adMode) {

            int totalSize = ByteUtil.bytes2int(((BB_BulkHead) packets.get(0)).getBulkSize());
            byte[] all = bulkData(packets, totalSize);  //raw
            if (all == null) {
                return null;
            }
            result = new float[totalSize / 2];


            int ii = 0;
            for (int i = 0; i <= all.length - 2; i += 2) {
                byte[] adValue = new byte[2];
                System.arraycopy(all, i, adValue, 0, 2);
                result[ii] = (float) ByteUtil.bytes2short(adValue);
                ii++;
            }

        } else {

            int totalSize = ByteUtil.bytes2int(((BB_BulkHead) packets.get(0)).getBulkSize());

            byte[] all = bulkData(packets, totalSize);  //raw
            if (all == null) {
                return null;
            }

            // Each 4-byte group is decoded by ByteUtil.bytes2float, and leftover bytes are
            // dropped: 10 bytes give 2 floats.
            result = new float[all.length / 4];
            for (int i = 0; i < all.length / 4; i++) {
                byte[] one = new byte[4];
                System.arraycopy(all, i * 4, one, 0, 4);
                result[i] = ByteUtil.bytes2float(one);
            }

        }


        return result;
    }


    /**
     * 把trans包的数据拼接为head中声明长度的byte[]，长度与收到的数据不符时返回null
     */
    private byte[] bulkData(List<BB> packets, int totalSize) {

        // The payload lengths are summed into a long so the total cannot wrap.
        long received = 0;
        for (int i = 1; i < packets.size(); i++) {
            received += ((BB_BulkTrans) packets.get(i)).getData().length;
        }

        // A declared size below zero or above the bytes received gives null, which assemble passes
        // on. A smaller size is allowed, and the extra bytes are cut off.
        if (totalSize < 0 || totalSize > received) {
            RatLog.e("bulk size error: " + totalSize + "  received: " + received);
            return null;
        }

        byte[] all = new byte[totalSize];
        int index = 0;
        for (int i = 1; i < packets.size(); i++) {

            BB_BulkTrans tran = (BB_BulkTrans) packets.get(i);
            byte[] data = tran.getData();
            // Math.min stops copying at totalSize, so one packet may be truncated and any later
            // packets add nothing.
            int length = Math.min(data.length, all.length - index);
            System.arraycopy(data, 0, all, index, length);
            index += length;

        }

        return all;
    }


}
