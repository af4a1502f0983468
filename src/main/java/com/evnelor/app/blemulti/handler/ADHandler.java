/*
 * Handles a raw sampling reply given as a hex string. A reply of 20 characters or fewer is treated
 * as an error. Any longer reply is cut into consecutive blocks, one for each enabled axis in X, Y,
 * Z order. Each block goes through ProcessOneBlock into a float array for onDataX, onDataY or
 * onDataZ, followed by onCompleted. The first failing block reports DataWrongException and stops.
 * Subclasses override the empty hooks.
 */
package com.evnelor.app.blemulti.handler;

import android.text.TextUtils;

import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.handler.run.ProcessOneBlock;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ADHandler extends BaseHandler {

    /**
     * Copied from the command flags in the constructor. They decide which blocks splitBlocks
     * expects.
     */
    boolean hasX = false;
    boolean hasY = false;
    boolean hasZ = false;

    public ADHandler(B1_SampleData cmd) {
        super(cmd);
        // Only RAW commands are accepted, because the handler assumes the block layout of raw
        // data.
        if (cmd.getDataType() != B1_SampleData.DataType.RAW) {
            throw new IllegalArgumentException("cmd's dataType must be raw！");
        }
        hasX = cmd.isX;
        hasY = cmd.isY;
        hasZ = cmd.isZ;
    }

    @Override
    public void handle(String dataStr) {
        RatLog.e("----------------------------------> ad <----------------------------------");
        // 20 hex characters are 10 bytes. A reply that short is taken as an ack, not as sample
        // data.
        if (dataStr.length() <= 20) {
            RatLog.e("ack:" + dataStr);
            handleError();
            return;
        }
        splitBlocks(dataStr);
    }

    private void handleError() {
        onError(new DataWrongException());
    }

    //split the hex stream into per-axis blocks at the block headers
    private void splitBlocks(String str) {
        // position marks where the next axis block starts. count only serves to reject a command
        // with no axis enabled.
        int position = 0;
        int count = 0;
        if (hasX) count++;
        if (hasY) count++;
        if (hasZ) count++;
        if (count == 0) {
            throw new IllegalArgumentException("count must >= 1");
        }
        // A block header is "bba0", then any 20 characters, then "bba5". The headers found are
        // stored in order, so ads[k] is the k-th block's header.
        String regex = "bba0.{20}bba5";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        String[] ads = new String[3];
        {
            int index = 0;
            // Holds at most three headers, one per possible axis.
            while (matcher.find()) {
                ads[index] = matcher.group();
                index++;
            }
        }
        // The X block runs from the start up to the second header, searched from index 1 so that
        // the header at the start is skipped. For headers at 0 and 600, X is characters 0 to 599.
        // Without a second header, X takes the whole string.
        if (hasX) {
            String split;
            int offset;
            if (!TextUtils.isEmpty(ads[1])) {
                // A header text that cannot be found again falls back to the string end.
                offset = str.indexOf(ads[1], 1);
                if (offset == -1) offset = str.length();
            } else {
                offset = str.length();
            }
            split = str.substring(position, offset);
            position += split.length();
            RatLog.e("X-------> receive bulk:" + split);
            try {
                float[] n = new ProcessOneBlock(split, getBleDevice(), true).call();
                onDataX(n);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }
        if (hasY) {
            String split;
            int offset;
            // The header that ends Y is the third one when X precedes it, and the second one
            // otherwise.
            int next = hasX ? 2 : 1;
            if (!TextUtils.isEmpty(ads[next])) {
                // Searching from position + 1 skips the header at the start of the Y block itself.
                offset = str.indexOf(ads[next], position + 1);
                if (offset == -1) offset = str.length();
            } else {
                offset = str.length();
            }
            split = str.substring(position, offset);
            position += split.length();
            RatLog.e("Y-------> receive bulk:" + split);
            try {
                float[] n = new ProcessOneBlock(split, getBleDevice(), true).call();
                onDataY(n);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }
        if (hasZ) {
            // Z takes everything left after X and Y, so it needs no closing header.
            String last = str.substring(position, str.length());
            position += last.length();
            RatLog.e("Z-------> receive bulk:" + last);
            try {
                float[] n = new ProcessOneBlock(last, getBleDevice(), true).call();
                onDataZ(n);
            } catch (Exception e) {
                e.printStackTrace();
                onError(new DataWrongException());
                return;
            }
        }
        // Reached only when every enabled block was processed without an exception.
        onCompleted();
    }

    /**
     * Empty hooks. Subclasses override them to receive each axis's samples.
     */
    public void onDataX(float[] dataX) {

    }

    public void onDataY(float[] dataY) {

    }

    public void onDataZ(float[] dataZ) {

    }

    /**
     * Subclasses that call super keep this end-of-data log line.
     */
    public void onCompleted() {
        RatLog.e("----------------------------------> ad end <----------------------------------");

    }

}
