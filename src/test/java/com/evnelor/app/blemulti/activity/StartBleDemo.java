package com.evnelor.app.blemulti.activity;

import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's start of the BLE demo: `mvn -q test -Dtest=StartBleDemo` starts BledemoActivity (the
 * second launcher) under Robolectric with the stand-in sensor linked, and prints what it shows. Not
 * part of the test run (its name matches no Surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BleTestApp.class)
public class StartBleDemo {
    @Test
    public void bledemoActivity() {
        BleRig.phoneReady();
        BleRig.connect("AA:00:00:00:00:10");
        ActivityController<BledemoActivity> c = Robolectric.buildActivity(BledemoActivity.class).setup();
        BledemoActivity a = c.get();
        System.out.println("Started " + a.getComponentName().flattenToShortString()
                + ", linked: " + Rat.getInstance().getFirstBleDevice().getDeviceName());
        TabLayout tabs = a.findViewById(R.id.tabLayout1);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) names.append(' ').append(tabs.getTabAt(i).getText());
        System.out.println("Signal tabs:" + names);
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) items.append(' ').append(menu.getItem(i).getTitle());
        System.out.println("Menu:" + items);
        a.pointName = "demo";
        a.findViewById(R.id.btn_caiji).performClick();
        TextView value = a.findViewById(R.id.tv_mathValue);
        BleRig.await("a value", () -> value.getText().length() > 0);
        System.out.println("Acceleration: " + value.getText() + " " + ((TextView) a.findViewById(R.id.tv_unit)).getText());
        a.findViewById(R.id.btn_caiji).performClick();
        c.pause().stop().destroy();
    }
}
