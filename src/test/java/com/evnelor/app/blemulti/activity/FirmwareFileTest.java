package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import stub.ble.FakeSensor;

/** A .bin chosen through the hub's menu goes to the sensor; an image with a wrong CRC is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class FirmwareFileTest {
    static final String MAC = "AA:00:00:00:00:06";
    ActivityController<BledemoActivity> hub;
    FileChooserDialog chooser;
    File image;

    @Before
    public void setUp() throws Exception {
        BleRig.phoneReady();
        BleRig.connect(MAC);
        hub = Robolectric.buildActivity(BledemoActivity.class).setup();
        BleRig.menu(hub.get(), R.id.menu_update);
        for (Fragment f : hub.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FileChooserDialog) chooser = (FileChooserDialog) f;
        }
        assertNotNull(chooser);
        image = new File(hub.get().getExternalFilesDir(null), "chosen.bin");
        FileUtils.writeBytesToFile(hub.get().getAssets().open("su100a/1.0.2_su100a_standin.bin"), image);
    }

    @Test
    public void chosenImageIsFlashed() {
        hub.get().onFileSelection(chooser, image);
        BleRig.await("the result", () -> "升级成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(image.length() - 44, FakeSensor.of(MAC).payload.size());
        hub.pause().stop().destroy();
    }

    @Test
    public void imageWithWrongCrcIsRefused() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            f.seek(100);
            int b = f.read();
            f.seek(100);
            f.write(b ^ 1);
        }
        hub.get().onFileSelection(chooser, image);
        BleRig.await("the refusal", () -> "升级失败：文件校验失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        synchronized (FakeSensor.of(MAC).received) {
            assertFalse(FakeSensor.of(MAC).received.contains("b1e00483"));
        }
        hub.pause().stop().destroy();
    }
}
