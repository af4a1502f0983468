package com.evnelor.app.blemulti.component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * File cache of serialized objects: one file per key (named by the key's hash) in one folder,
 * created when missing.
 */
public class ACache {

    final File dir;

    public ACache(File dir) {
        this.dir = dir;
    }

    File fileOf(String key) {
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, Serializable value) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ObjectOutputStream out = null;
        FileOutputStream fos = null;
        try {
            out = new ObjectOutputStream(fos = new FileOutputStream(fileOf(key)));
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
                else if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null when the key is missing or its file cannot be read.
     */
    public Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            in = new ObjectInputStream(fis = new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
                else if (fis != null) fis.close();
            } catch (Exception ignored) {
            }
        }
    }
}
