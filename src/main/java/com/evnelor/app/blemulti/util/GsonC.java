/*
 * Holds one Gson, built on first use, that pretty-prints and writes null fields; adds a JSON
 * syntax check through JsonParser and a typed parse through that shared instance.
 */
package com.evnelor.app.blemulti.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class GsonC {
    private static Gson gson;
    public static void init() {
        //设置输出格式，null值也输出
        gson = new GsonBuilder().setPrettyPrinting()
                .serializeNulls()
                .create();
    }
    public static Gson getGson() {
        // Calling init again replaces the shared instance.
        if (gson == null) {
            init();
        }
        return gson;
    }

    public static boolean isBadJson(String json) {
        return !isGoodJson(json);
    }

    public static boolean isGoodJson(String json) {
        // Null and empty strings count as bad without parsing; a parse failure is logged at info
        // level with the full text.
        if (json == null || json.isEmpty()) {
            return false;
        }
        try {
            new JsonParser().parse(json);
            return true;
        } catch (JsonParseException e) {
            Log.i("test", " isGoodJson bad json: " + json);
        }
        return false;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return getGson().fromJson(json, classOfT);
    }
}
