/*
 * Wraps android.util.Log behind one flag per level, with only errors on by default. Each method
 * checks its flag before any other work, so a disabled level does almost nothing. The two-argument
 * forms use the tag as given; the one-argument forms derive the tag with callerClassName, which
 * runs only when that level is on.
 */
package com.evnelor.app.blemulti.util;

import android.util.Log;

/**
 * 日志配置类，把日志封装到一个类中，添加管理
 */
public class RatLog {
    private static boolean verboseEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean infoEnabled = false;
    private static boolean warnEnabled = false;
    private static boolean errorEnabled = true;

    public static void v(String tag, String mess) {
        if(verboseEnabled)
            Log.v(tag, mess);
    }

    public static void d(String tag, String mess) {
        if(debugEnabled)
            Log.d(tag, mess);
    }

    public static void i(String tag, String mess) {
        if(infoEnabled)
            Log.i(tag, mess);
    }

    public static void w(String tag, String mess) {
        if(warnEnabled)
            Log.w(tag, mess);
    }

    public static void e(String tag, String mess) {
        if(errorEnabled)
            Log.e(tag, mess);
    }

    public static void v(String mess) {
        if(verboseEnabled)
            Log.v(callerClassName(), mess);
    }

    public static void d(String mess) {
        if(debugEnabled)
            Log.d(callerClassName(), mess);
    }

    public static void i(String mess) {
        if(infoEnabled)
            Log.i(callerClassName(), mess);
    }

    public static void w(String mess) {
        if(warnEnabled)
            Log.w(callerClassName(), mess);
    }

    public static void e(String mess) {
        if(errorEnabled)
            Log.e(callerClassName(), mess);
    }

    /**
     * 取调用者的简单类名作为tag
     * @return
     */
    private static String callerClassName() {
        // Index 0 is this method and index 1 the RatLog method that called it, so the search
        // starts at 2, the code that called RatLog; the name is cut after the last dot, so a.b.Foo
        // gives Foo.
        StackTraceElement[] stackTraceElement = (new Throwable()).fillInStackTrace().getStackTrace();
        for (int i = 2; i < stackTraceElement.length; i ++) {

            if(!stackTraceElement[i].getClass().equals(RatLog.class)) {
                String callerClassName = stackTraceElement[i].getClassName();
                callerClassName = callerClassName.substring(callerClassName.lastIndexOf('.') + 1);
                return callerClassName;
            }
        }
        return "";
    }
}
