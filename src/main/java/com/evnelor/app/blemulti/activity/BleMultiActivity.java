/*
 * Gives each connected device its own chart fragment and, when the button is pressed, polls every
 * device's Z acceleration value in a loop and plots each reading in that device's fragment.
 * Pressing again sets stopping. Each device's next value callback then starts one bulk read that
 * fills the fragment's waveform and spectrum, instead of polling again. The flags collecting and
 * stopping and the counter liveChains are shared by all device callbacks. chainEnded counts each
 * device's finish and closes the blocking progress dialog after the last one. onCreate must build
 * the fragments from the device list before any click, since both lists are then used by index.
 */
package com.evnelor.app.blemulti.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.data.B1_SampleData;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.fragment.OneFragment;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;

import java.util.ArrayList;
import java.util.List;

public class BleMultiActivity extends AppCompatActivity implements View.OnClickListener {

    Unbinder unbinder;

    LinearLayout container;
    Button collectButton;
    /**
     * Filled in onCreate in the same order as connectedDevices, so index i of each list refers to
     * the same device; btnCaiji relies on this pairing.
     */
    List<OneFragment> fragments = new ArrayList<>();
    List<BleDevice> connectedDevices;
    boolean collecting = false;
    boolean stopping = false;
    // Number of devices whose value polling and bulk read have not ended yet.
    int liveChains = 0;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_multi);
        collectButton = (Button) findViewById(R.id.btn_caiji);
        collectButton.setOnClickListener(this);
        container = (LinearLayout) findViewById(R.id.ll);
        unbinder = ButterKnife.bind(this);
        connectedDevices = Rat.getInstance().getConnectedDevice();

        for (int idx = 0; idx < connectedDevices.size(); idx++) {
            FrameLayout fl = new FrameLayout(BleMultiActivity.this);
            // Each container gets a distinct id, base plus index, so every fragment transaction
            // below targets its own frame; with three devices the ids are 10086, 10087 and 10088.
            fl.setId(10086 + idx);
            // Each device chart has a fixed height of 300, in pixels, because LayoutParams sizes
            // are pixel values.
            FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300);
            fl.setLayoutParams(llParams);
            container.addView(fl);

            OneFragment of = new OneFragment();
            fragments.add(of);
            getSupportFragmentManager().beginTransaction().replace(fl.getId(), of).commit();
        }
    }

    @Override
    public void onClick(View v) {
        btnCaiji();
    }

    public void btnCaiji() {
        String msg = collectButton.getText().toString();
        // The current mode is read from the button's own label, so the two label strings compared
        // here must stay identical to the labels set in the other branch.
        if (TextUtils.equals(msg, "采集")) {
            collecting = true;
            stopping = false;
            collectButton.setText("停止");
            // Every device starts one chain; with three devices the counter becomes 3, and the
            // dialog can close only after three calls to chainEnded.
            liveChains = fragments.size();
            for (int idx = 0; idx < fragments.size(); idx++) {
                BleDevice bd = connectedDevices.get(idx);
                OneFragment of = fragments.get(idx);
                // The recursive polling in collectValue passes this same true clearCache on every
                // later read of the device.
                collectValue(bd, true, of);
            }
        } else if (TextUtils.equals(msg, "停止")) {
            stopping = true;
            collectButton.setText("采集");
            // The dialog is created once and reused across stop presses.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BleMultiActivity.this);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在采集波形频谱数据，请稍等...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user. It closes when the last device's bulk
            // read ends.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // If every chain already ended before stop was pressed, for example because all value
            // reads failed, no callback is left to close the dialog, so it is closed here at once.
            if (liveChains == 0) {
                progressDialog.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing collecting makes any pending value callback return without starting another
        // read or a bulk read.
        collecting = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (unbinder != null)
            unbinder.unbind();
    }

    /**
     * Does nothing while collecting is false. Otherwise it starts one value read, and the success
     * callback either issues the next read for the same device or, once stopping is set, hands
     * over to collectBulk. This loop therefore keeps at most one request per device in flight.
     */
    private void collectValue(final BleDevice dev, final boolean clearCache, final OneFragment frm) {
        if (collecting) {
            Recipe.newInstance(dev).getValue_Z(B1_SampleData.SignalType.ACCELERATION, clearCache, new Value_CB() {
                @Override
                public void onValue_UI(float x, float y, float z) {
                    if (collecting) { //是否在采集数据
                        if (stopping) {//是否在停止采集
                            //进行大数据发送
                            collectBulk(dev, frm);
                        } else {
                            try {
                                showValue(z, frm);
                                //递归获取装置数据
                                collectValue(dev, clearCache, frm);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFail_UI(@NonNull BleException e) {
                    String mm = e == null ? "" : e.getMessage();
                    showToast(mm);
                    // A failed value read ends this device's chain without a bulk read, and it
                    // still counts toward closing the dialog.
                    chainEnded();
                }
            });
        }
    }


    /**
     * 显示振动测量值
     */
    private void showValue(float value, OneFragment fragment) {
        //显示数值到屏幕上
        fragment.addEntry(value);
    }


    /**
     * 显示提示信息条
     */
    private void showToast(String msg) {
        Toast.makeText(BleMultiActivity.this, msg, Toast.LENGTH_LONG).show();
    }


    private void collectBulk(BleDevice device, OneFragment fragment) {
        // The result arrives in parts: the waveform and spectrum callbacks fill the fragment, and
        // onCompleted_UI or onFail_UI ends the chain; the complex spectrum and RMS results are
        // ignored.
        Recipe.newInstance(device).getBulk_MbpByRaw(B1_SampleData.SignalType.ACCELERATION, false, false, true, new MBP_CB() {
            @Override
            public void onBoxing_UI(float[] mb, MBP_CB.XYZ xyz) {
                // Mode 0 is used, so consecutive waveform samples are 6.25/80 = 0.078125 apart on
                // the x axis.
                fragment.setData_Boxing(mb, getDeltaX_Boxing(0f));
            }

            @Override
            public void onPinpu_UI(float[] pinpu, MBP_CB.XYZ xyz) {
                fragment.setData_Pinpu(pinpu, getDeltaX_Pinpu(0f));
            }

            @Override
            public void onPinpu_Complex_UI(byte[] cmp, MBP_CB.XYZ xyz) {
            }

            @Override
            public void onMathValue_UI(float rms, MBP_CB.XYZ xyz) {

            }

            @Override
            public void onCompleted_UI() {
                chainEnded();
            }

            @Override
            public void onFail_UI(@NonNull BleException e) {
                String mm = e == null ? "" : e.getMessage();
                showToast("bp:" + mm);
                chainEnded();
            }
        });
    }

    /**
     * One device's polling and bulk read have ended; after the last one the dialog closes.
     */
    private void chainEnded() {
        liveChains--;
        // The dialog closes only while a stop is in progress; chains that end during normal
        // polling just lower the counter. Example: with 2 devices, the first bulk completion
        // leaves 1, and the second reaches 0 and cancels the dialog.
        if (collecting && stopping && liveChains == 0 && progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * 获取波形图X轴增量波幅
     */
    public float getDeltaX_Boxing(float mode) {
        // Called in this file only with 0, which gives 6.25/80 = 0.078125 per x step; any other
        // mode gives 31.25/80 = 0.390625.
        if (mode == 0) {
            //X轴每增量1的实际意义: 6.25/80
            return 6.25f / 80;
        } else
            //X轴每增量1的实际意义: 31.25/80
            return 31.25f / 80;
    }

    /**
     * 获取频谱X轴增量波幅
     */
    private float getDeltaX_Pinpu(float mode) {
        // Called here only with 0, which gives 25/4 = 6.25 per spectrum x step; any other mode
        // gives 10/4 = 2.5.
        if (mode == 0)
            //X轴每增量1的实际意义: 25/4
            return 25F / 4f;
        else
            //X轴每增量1的实际意义: 10/4
            return 10F / 4f;
    }
}
