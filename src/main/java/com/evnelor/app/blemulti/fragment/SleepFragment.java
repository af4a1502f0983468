/*
 * Shows and edits two device timers, sleep in minutes and shutdown in hours, through two SeekBars
 * whose labels follow the bar values. After the listeners are set, onViewCreated reads the current
 * values in seconds from the first connected device and converts them for the bars. Save converts
 * the bar values back to seconds and writes both in one setSleepTime call. The listeners enforce
 * minimums of 2 minutes and 1 hour.
 */
package com.evnelor.app.blemulti.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Sleep_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.util.ToastUtils;

import mehdi.sakout.fancybuttons.FancyButton;

public class SleepFragment extends Fragment {

    TextView sleepMinutesText;
    TextView shutdownHoursText;
    SeekBar sleepSeekBar;
    SeekBar shutdownSeekBar;
    FancyButton saveButton;

    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_setting_sleep, container, false);
        sleepMinutesText = findView(R.id.tvX_name, view);
        shutdownHoursText = findView(R.id.tvY_name, view);
        sleepSeekBar = findView(R.id.seekBar1, view);
        shutdownSeekBar = findView(R.id.seekBar2, view);
        saveButton = findView(R.id.btn_update, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();

        ToastUtils.init(activity.getApplication());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSleepTime();
            }
        });

        // Progress 0 or 1 is pushed back to 2, so the sleep timer can never be saved below 2
        // minutes (120 seconds).
        sleepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <= 2) {
                    sleepSeekBar.setProgress(2);
                    sleepMinutesText.setText("2");
                } else {
                    sleepMinutesText.setText("" + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Progress 0 is pushed back to 1, so the shutdown timer can never be saved below 1 hour
        // (3600 seconds).
        shutdownSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <= 1) {
                    shutdownSeekBar.setProgress(1);
                    shutdownHoursText.setText("1");
                } else {
                    shutdownHoursText.setText("" + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Loaded after the listeners are registered, so the setProgress calls in the load
        // callbacks also pass through the minimum clamps.
        loadSleepTime();
    }

    private <T extends View> T findView(int id, View view) {
        return (T) view.findViewById(id);
    }

    /**
     * 验证是否可以进行其它操作，主要验证是否有连接设备
     */
    private boolean checkConnected() {
        boolean flag = false;
        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(getActivity(), "请先连接小蘑菇！", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    private void loadSleepTime() {
        // Checks the connection itself and shows its own long toast instead of calling
        // checkConnected.
        if (!Rat.getInstance().haveAnyConneect()) {
            ToastUtils.showLong("请先连接蓝牙！");
            return;
        } else {
            BleDevice dev = Rat.getInstance().getFirstBleDevice();
            if (dev != null) {
                Recipe.newInstance(dev).getSleepTime(new Sleep_CB() {
                    @Override
                    public void onSleepTime_UI(int sec) {
                        // Integer division truncates, e.g. 150 seconds shows as 2 minutes and 5400
                        // seconds as 1 hour.
                        int min = sec / 60;
                        sleepMinutesText.setText("" + min);
                        sleepSeekBar.setProgress(min);
                    }

                    @Override
                    public void onShutDownTime_UI(int sec) {
                        int hour = sec / 60 / 60;
                        shutdownHoursText.setText("" + hour);
                        shutdownSeekBar.setProgress(hour);
                    }

                    @Override
                    public void onFail_UI(@NonNull BleException exception) {
                        // Shows the failure message, or an empty toast when the exception is null.
                        ToastUtils.showLong(exception == null ? "" : exception.getMessage());
                    }
                });
            }
        }

    }

    void saveSleepTime() {
        if (!checkConnected()) return;
        BleDevice dev = Rat.getInstance().getFirstBleDevice();
        if (dev != null) {
            // Bar values are converted to seconds, e.g. sleep 10 gives 600 and shutdown 3 gives
            // 10800, the same units getSleepTime returns.
            int sleep = sleepSeekBar.getProgress() * 60;
            int shutdown = shutdownSeekBar.getProgress() * 60 * 60;
            Recipe.newInstance(dev).setSleepTime(sleep, shutdown, new SucFail() {
                @Override
                public void onSucceed_UI(@Nullable String message) {
                    ToastUtils.showLong("修改成功！");
                }

                @Override
                public void onFailed_UI(@Nullable String message) {
                    ToastUtils.showLong("修改失败");
                }
            });
        }
    }

}
