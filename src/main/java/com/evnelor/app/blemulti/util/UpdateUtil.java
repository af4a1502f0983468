/*
 * Shared counters of OTA upgrade attempts and successes, both starting at 0.
 */
package com.evnelor.app.blemulti.util;

public class UpdateUtil {

    /**
     * OTA升级所有的次数
     */
    public static int allCount = 0;
    /**
     * OTA升级成功的次数
     */
    public static int sucCount = 0;
}
