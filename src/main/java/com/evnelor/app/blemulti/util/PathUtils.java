/*
 * Builds a fixed folder tree under the external storage root and creates or empties it. The static
 * block fills every path once, when the class loads, starting from EvneLor under that root. init
 * creates the folders and clearData empties them; both read the public path strings at call time,
 * so reassigning one of them first redirects that call.
 */
package com.evnelor.app.blemulti.util;

import android.os.Environment;

import java.io.File;

/**
 * Target 数据存储目录管理, 需要注意权限问题(WRITE_EXTERNAL_STORAGE)
 */
public class PathUtils {
    public static String ROOT_DIR;
    public static String EVNELOR_DIR;
    public static String AUDIO_DIR;
    public static String PIC_DIR;
    public static String BULK_DIR;
    public static String APK_DIR;
    public static String CACHE;
    public static String TAG_STATUS;

    static {
        ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        EVNELOR_DIR = ROOT_DIR + "/EvneLor";
        AUDIO_DIR = EVNELOR_DIR + "/audio";
        PIC_DIR = EVNELOR_DIR + "/picture";
        BULK_DIR = EVNELOR_DIR + "/bulk";
        APK_DIR = EVNELOR_DIR + "/apk";
        CACHE =  EVNELOR_DIR + "/cache";
        TAG_STATUS = EVNELOR_DIR + "/status";
    }

    /**
     * mkdir creates only one level, so EVNELOR_DIR must come first and the subfolders after it.
     * Failures return false and are not reported.
     */
    public void init() {
        try {
            File file = new File(EVNELOR_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(AUDIO_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(PIC_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(BULK_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(APK_DIR);
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(CACHE);
            if (!file.exists()) {
                file.mkdir();
            }
            file = new File(TAG_STATUS);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EVNELOR_DIR itself and the folders are kept. Only the files inside each folder are removed.
     */
    public static void clearData() {
        // Each call handles one folder alone, so the order of these calls does not matter.
        deleteDir(BULK_DIR);
        deleteDir(AUDIO_DIR);
        deleteDir(PIC_DIR);
        deleteDir(APK_DIR);
        deleteDir(CACHE);
        deleteDir(TAG_STATUS);
    }


    /**
     * Removes only direct children; a missing path or a plain file is left alone, and File.delete
     * returns false rather than throwing on a subfolder that still holds files, so such subfolders
     * stay.
     */
    public static void deleteDir(String pathname) {
        File dir = new File(pathname);
        if (!dir.exists() || !dir.isDirectory())
            return;
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                File file = listFiles[i];
                // The result is ignored, so a failed delete goes unreported.
                file.delete();
            }
        }
    }
}
