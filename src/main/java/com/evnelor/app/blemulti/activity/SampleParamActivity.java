/*
 * Places a new SampleParamFragment in the content container of the same layout BleSetActivity
 * uses, each time the activity is created.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.fragment.SampleParamFragment;

public class SampleParamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_set);

        getSupportFragmentManager().beginTransaction().replace(R.id.content, 
                SampleParamFragment.newInstance()).commit();
    }
}
