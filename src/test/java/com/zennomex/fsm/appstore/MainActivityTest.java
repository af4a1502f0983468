package com.zennomex.fsm.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThePageWithBothPluginsRegistered() {
        try (CordovaPage page = new CordovaPage()) {
            assertEquals("https://localhost/index.html",
                    shadowOf((WebView) page.appView.getView()).getLastLoadedUrl());
            assertNotNull(page.plugins());
            String unknown = page.exec("NoSuchPlugin", "x", "[]");
            assertTrue(page.results().contains("F02 " + unknown));
        }
    }
}
