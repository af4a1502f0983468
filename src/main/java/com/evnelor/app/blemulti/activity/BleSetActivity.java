/*
 * Inflates the settings layout and places a SettingFragment, built with newInstance(true), in the
 * content container, replacing whatever fragment is there.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.fragment.SettingFragment;

public class BleSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_set);

        getSupportFragmentManager().beginTransaction().replace(R.id.content, SettingFragment.newInstance(true)).commit();
    }
}
