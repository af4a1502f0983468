package com.evnelor.app.blemulti.component;

import com.evnelor.app.blemulti.util.PathUtils;

import java.io.File;

/**
 * The shared ACache, in PathUtils.CACHE.
 */
public class ACacheC {

    static ACache aCache;

    public static synchronized ACache get() {
        if (aCache == null) {
            aCache = new ACache(new File(PathUtils.CACHE));
        }
        return aCache;
    }
}
