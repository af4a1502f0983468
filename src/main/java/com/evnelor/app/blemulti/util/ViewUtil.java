package com.evnelor.app.blemulti.util;

import android.view.View;

public class ViewUtil {

    /**
     * <pre>
     * public void onCreate() { 
     *   setContentView(R.layout.activity_main); 
     *   ImageView iv = ViewUtil.findView(findViewById(R.id.container), R.id.iv);
     * } 
     * </pre>
     * 
     * @param view
     * @param id
     * @return 返回指定view中该id的view
     */
    public static <V> V findView(View view, int id) {
        // The cast is unchecked, so a wrong target type throws ClassCastException at the caller's
        // assignment. An id that is not found gives null.
        return (V) view.findViewById(id);
    }

}
