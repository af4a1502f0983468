package com.zennomex.fsm.appstore;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The README's start: `mvn -q test -Dtest=StartApp` starts the launcher activity under Robolectric and
 * prints what it shows. Not part of the test run (its name matches no Surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void mainActivity() throws Exception {
        try (CordovaPage page = new CordovaPage()) {
            System.out.println("Started " + page.activity.getComponentName().flattenToShortString()
                    + " (" + page.activity.getApplication().getClass().getName() + ")");
            System.out.println("Page loaded: " + page.lastLoadedUrl());
            @SuppressWarnings("unchecked")
            List<PluginEntry> entries = (List<PluginEntry>) field(page.activity, "pluginEntries");
            for (PluginEntry entry : entries) {
                String state;
                try {
                    state = CordovaPlugin.class.isAssignableFrom(Class.forName(entry.pluginClass))
                            ? "registered" : "not a plug-in";
                } catch (ClassNotFoundException e) {
                    state = "not in the build";
                }
                System.out.println("Plug-in " + entry.service + " -> " + entry.pluginClass + " (" + state + ")");
            }
        }
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = org.apache.cordova.CordovaActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
