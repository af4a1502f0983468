/*
 * Connects to a fixed list of three devices one at a time. For each one it disconnects everything,
 * shows a connecting dialog that cannot be cancelled, connects, then reads one Z acceleration
 * value and then one bulk read. Only the bulk read's onCompleted_UI moves on to the next device,
 * and only while the activity is active; a failure at any step shows a toast and goes no further.
 * deviceIndex is the shared cursor and is advanced before each connect, and connectDialog is built
 * in onCreate so it exists before the first click.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Value_CB;

import java.util.ArrayList;
import java.util.List;

public class BleSerialActivity extends AppCompatActivity implements View.OnClickListener {

    Unbinder unbinder;

    LinearLayout container;
    Button connectButton;
    /**
     * Set in onCreate and cleared in onDestroy; completion callbacks check it before starting
     * another connection.
     */
    boolean active = false;
    List<String> macAddresses = new ArrayList<>();
    Handler handler = new Handler();
    /**
     * Index of the next device to connect; connectDevice advances it as soon as a connection
     * begins, so it already points past the device being connected.
     */
    int deviceIndex = 0;
    MaterialDialog connectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_serial);
        connectButton = (Button) findViewById(R.id.btn_caiji);
        container = (LinearLayout) findViewById(R.id.ll);
        connectButton.setOnClickListener(this);
        unbinder = ButterKnife.bind(this);
        active = true;

        macAddresses.add("4E:16:04:00:00:5D");
        macAddresses.add("8A:80:82:00:00:06");
        macAddresses.add("4E:16:09:01:00:02");

        // Built once and reused for every device; the back key cannot cancel it, and the
        // connection callbacks dismiss it.
        connectDialog = new MaterialDialog.Builder(BleSerialActivity.this)
                .cancelable(false)
                .title("正在连接小蘑菇...")
                .progress(true, 0)
                .progressIndeterminateStyle(true).build();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        if (connectDialog != null)
            connectDialog.dismiss();
        if (unbinder != null)
            unbinder.unbind();
    }

    @Override
    public void onClick(View v) {
        startConnecting();
    }

    void startConnecting() {
        // Every click restarts from the first device, even while an earlier sequence is still
        // running.
        deviceIndex = 0;
        connectNext();
    }

    private void connectNext() {
        // Past the last device nothing happens, which ends the sequence; with three devices this
        // stops once deviceIndex reaches 3.
        if (deviceIndex < macAddresses.size()) {
            Rat.getInstance().disConnAll();
            connectDialog.show();
            connectDevice(macAddresses.get(deviceIndex));
        }
    }


    private void connectDevice(final String mac) {
        // Advanced before the asynchronous connect so the later connectNext picks the following
        // device; for example, connecting the first device sets it to 1.
        deviceIndex++;
        SucFail sf = new SucFail() {
            @Override
            public void onSucceed_UI(String doubleConnected) {
                //解散提示框
                connectDialog.dismiss();

                Toast.makeText(BleSerialActivity.this, "ok " + mac, Toast.LENGTH_SHORT).show();

                // The device for the value and bulk reads comes from Rat's first device, not from
                // a lookup by mac.
                BleDevice dev = Rat.getInstance().getFirstBleDevice();

                verifyValue(dev);
            }

            @Override
            public void onFailed_UI(String msg) {
                //解散提示框
                connectDialog.dismiss();
                Toast.makeText(BleSerialActivity.this, "fail " + mac, Toast.LENGTH_SHORT).show();
            }
        };
        Rat.getInstance().connectDevice_Normal(false, mac, sf);
    }

    private void verifyValue(final BleDevice device) {
        // The value itself is ignored; any successful read triggers the bulk read on the same
        // device.
        Recipe.newInstance(device).getValue_Z(B1_SampleData.SignalType.ACCELERATION, true, new Value_CB() {
            @Override
            public void onValue_UI(float x, float y, float z) {
                readBulkData(device);
            }

            @Override
            public void onFail_UI(@NonNull BleException e) {
                Toast.makeText(BleSerialActivity.this, "value xxx", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void readBulkData(BleDevice device) {
        Recipe.newInstance(device).getBulk_MbpByRaw(B1_SampleData.SignalType.ACCELERATION, false, false, true, new MBP_CB() {
            @Override
            public void onBoxing_UI(float[] mb, MBP_CB.XYZ xyz) {
            }

            @Override
            public void onPinpu_UI(float[] pinpu, MBP_CB.XYZ xyz) {
            }

            @Override
            public void onPinpu_Complex_UI(byte[] cmp, MBP_CB.XYZ xyz) {
            }

            @Override
            public void onMathValue_UI(float rms, MBP_CB.XYZ xyz) {
            }

            @Override
            public void onCompleted_UI() {
                // Guarded by active so that a completion after onDestroy neither disconnects
                // devices nor shows the dialog on a destroyed screen.
                if (active)
                    connectNext();
            }

            @Override
            public void onFail_UI(@NonNull BleException e) {
                String msg = e == null ? "" : e.getMessage();
                Toast.makeText(BleSerialActivity.this, "bulk xxx", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
