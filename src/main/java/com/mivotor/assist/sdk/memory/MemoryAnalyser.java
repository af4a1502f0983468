/*
 * Logs the current memory state at debug level: the native heap's allocated, total and free bytes,
 * and the Java runtime's totalMemory, maxMemory and freeMemory, each converted to megabytes and
 * printed with two decimals.
 */
package com.mivotor.assist.sdk.memory;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * This class prints memory usage for debugging / testing purposes.
 */
public class MemoryAnalyser {
    private final static String TAG = MemoryAnalyser.class.getName();

    public static void printMemoryUsage() {
        // Dividing by 1048576 (1024 × 1024) converts bytes to megabytes, e.g. 3,145,728 bytes
        // gives 3.0.
        Double nativeHeapAllocatedSize = (new Double(Debug.getNativeHeapAllocatedSize()) / (new Double((1048576))));
        Double nativeHeapSize = (new Double(Debug.getNativeHeapSize()) / (1048576.0));
        Double nativeHeapFreeSize = (new Double(Debug.getNativeHeapFreeSize()) / (1048576.0));

        // Setting both the minimum and maximum fraction digits to 2 makes 3.0 print as 3.00 and
        // 2.456 print as 2.46.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        Log.d("tag", "Memory debug. =================================");
        Log.d("tag", "Memory debug." + "heap native: allocated " + df.format(nativeHeapAllocatedSize) + "MB of " + df.format(nativeHeapSize) + "MB (" + df.format(nativeHeapFreeSize) + "MB free)");
        Log.d("tag", "Memory debug." + "memory: allocated: " + df.format(new Double(Runtime
                .getRuntime().totalMemory() / 1048576.0)) + "MB of " + df.format(new Double(Runtime.getRuntime()
                .maxMemory() / 1048576.0)) + "MB (" +

                df.format(new Double(Runtime.getRuntime()
                        .freeMemory() / 1048576.0)) + "MB free)");
    }
}
