package com.zennomex.fsm.appstore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatViewInflater;

/**
 * CordovaActivity is androidx's AppCompatActivity, while the app's resource table holds the support
 * library's layouts, which name android.support.* widgets: inflate the androidx twin of each.
 */
public class SupportViewInflater extends AppCompatViewInflater {
    private static final String[][] TWINS = {
            {"android.support.v7.widget.", "androidx.appcompat.widget."},
            {"android.support.v7.view.menu.", "androidx.appcompat.view.menu."},
            {"android.support.v7.app.", "androidx.appcompat.app."},
            {"android.support.v4.widget.", "androidx.core.widget."},
    };

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        for (String[] twin : TWINS) {
            if (name.startsWith(twin[0])) {
                try {
                    return (View) Class.forName(twin[1] + name.substring(twin[0].length()))
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                } catch (ReflectiveOperationException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
