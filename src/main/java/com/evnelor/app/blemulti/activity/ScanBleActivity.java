/*
 * Hosts a ScanFragment created with newInstance(false) under an action bar titled for Bluetooth
 * scanning, and finishes when the up arrow is pressed. It implements ScanBleFragment.ConnListener,
 * but onSuccesss is empty, so a success report does nothing here.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.fragment.ScanBleFragment;
import com.evnelor.app.blemulti.fragment.ScanFragment;

public class ScanBleActivity extends AppCompatActivity implements ScanBleFragment.ConnListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_ble);

        // getSupportActionBar is used directly, so the activity needs a theme that supplies an
        // action bar.
        getSupportActionBar().setTitle("蓝牙扫描");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, ScanFragment.newInstance(false));
        ft.commit();
    }


    @Override
    public void onSuccesss() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doneOk = true;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home; it closes this screen
            // and reports the item as handled, while other items get the default handling.
            case android.R.id.home:
                finish();
                break;
            default:
                doneOk = super.onOptionsItemSelected(item);
                break;
        }

        return doneOk;
    }
}
