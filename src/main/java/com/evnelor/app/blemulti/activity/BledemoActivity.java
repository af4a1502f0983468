/*
 * Drives a single measurement screen for one connected BLE device. Five signal tabs (acceleration,
 * velocity, displacement, temperature, envelope) set signalTypeG, and a ViewPager shows a trend
 * chart plus spectrum and waveform pages, which are dropped for temperature. Pressing the collect
 * button starts a loop: each value from Recipe.getValue_Z is rounded, shown, added to a per-signal
 * list of at most five entries and plotted, and then the next read is requested. Once the button
 * is pressed again, that list is written as JSON to a .bin file under BULK_DIR whose name holds
 * the time, measuring point, cache slot and value. On start, and whenever the point changes,
 * loadSavedData rebuilds the parallel SignalCache arrays from the newest files of the current
 * point, indexing them through typeIndexMap, which setupTabs must fill before anything else uses
 * them.
 */
package com.evnelor.app.blemulti.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.google.gson.reflect.TypeToken;
import com.linheimx.app.library.data.Entry;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.adapter.ChartAdapter;
import com.evnelor.app.blemulti.component.ACache;
import com.evnelor.app.blemulti.component.ACacheC;
import com.evnelor.app.blemulti.easy.BoxingPinpu;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.easy.UpdateCenter;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.fragment.BaseChartFragment;
import com.evnelor.app.blemulti.fragment.Boxing_ChartFragment;
import com.evnelor.app.blemulti.fragment.Pinpu_ChartFragment;
import com.evnelor.app.blemulti.fragment.Qushi_ChartFragment;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;
import com.evnelor.app.blemulti.util.CalculateUtil;
import com.evnelor.app.blemulti.util.Entity30;
import com.evnelor.app.blemulti.util.GsonC;
import com.evnelor.app.blemulti.util.ToastUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

/**
 * Acts as the click listener for the collect button and as the callback for the firmware file
 * chooser that menuUpdate opens.
 */
public class BledemoActivity extends AppCompatActivity implements View.OnClickListener, FileChooserDialog.FileCallback {

    TabLayout signalTabs;
    TextView mathValueView;
    TextView unitView;
    TabLayout pageTabs;
    ViewPager viewPager;
    Button collectButton;
    RelativeLayout rootLayout;
    View topBar;

    ProgressDialog progressDialog;

    /**
     * True while the collect loop should keep requesting readings. The second button press or
     * showFailure clears it; after that, the next reading that completes saves the list instead of
     * reading again.
     */
    boolean collecting = false;
    /**
     * Y-axis unit text for the selected signal. The signal tab listener sets it and pushes it to
     * every chart that is present.
     */
    String unit = "";

    /**
     * Signal type code passed to Recipe.getValue_Z and used as the key into typeIndexMap. It is
     * one of 0, 1, 2, -60 or 3, and starts at 0.
     */
    byte signalTypeG;
    /**
     * Length of every SignalCache array and of the per-slot file lists in loadSavedData. It must
     * cover all five slots in typeIndexMap, because saved file names carry a slot index that is
     * used directly as an array index.
     */
    int signalCountG = 5;

    /**
     * In this class these are only ever set to null, in btnCaiji. While they are null, the page
     * tab listener draws the cached waveform or spectrum of the current signal.
     */
    float[] boxingData;
    float[] pinpuData;

    /**
     * Pages handed to ChartAdapter, in the order trend, spectrum, waveform. For temperature the
     * last two are removed; they are re-added later in the same order.
     */
    List<BaseChartFragment> fragmentsList = new ArrayList<>();

    Unbinder unbinder;

    Qushi_ChartFragment qushiChart;
    Pinpu_ChartFragment pinpuChart;
    Boxing_ChartFragment boxingChart;

    /**
     * Record whether boxingChart and pinpuChart are currently in fragmentsList, so a tab change
     * neither adds them twice nor searches for them needlessly.
     */
    boolean hasBoxingChart;
    boolean hasPinpuChart;

    /**
     * Current measuring point. It is the second underscore field of every saved file name and
     * decides which files loadSavedData reads. It is null when no .bin file exists yet.
     */
    String pointName;
    /**
     * Maps a signal type code to its SignalCache slot: 0→0, 1→1, 2→2, -60→3, 3→4. Since the tabs
     * list types in the order 0, 1, 2, -60, 3, the slot equals the signal tab position.
     */
    Map<Byte, Integer> typeIndexMap = new HashMap<>();

    /**
     * Per-signal state in parallel arrays of length signalCountG: a spectrum/waveform holder, the
     * last rounded value (-1 when there is none) and up to five timestamped values for the trend
     * chart.
     */
    class SignalCache {
        BoxingPinpu[] pinpus;
        double[] values;
        LinkedList<Entity30>[] entries;
    }

    SignalCache cache = new SignalCache();

    Handler handler = new Handler();


    /**
     * Temperature coefficient input, disabled while collecting. The field is static, so onDestroy
     * clears it only when it still belongs to this activity instance.
     */
    static public EditText _etCoff;

    MaterialDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bledemo);
        signalTabs = (TabLayout) findViewById(R.id.tabLayout1);
        mathValueView = (TextView) findViewById(R.id.tv_mathValue);
        unitView = (TextView) findViewById(R.id.tv_unit);
        pageTabs = (TabLayout) findViewById(R.id.tabLayout2);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        collectButton = (Button) findViewById(R.id.btn_caiji);
        rootLayout = (RelativeLayout) findViewById(R.id.rl1);
        _etCoff = (EditText) findViewById(R.id.et_coff);
        topBar = findViewById(R.id.top3);
        // Hidden until the temperature tab is selected; every other signal tab hides it again.
        topBar.setVisibility(View.INVISIBLE);

        collectButton.setOnClickListener(this);

        unbinder = ButterKnife.bind(this);

        // Builds the tabs, charts and cache, loads saved data and asks for permissions, so every
        // later handler can rely on the charts and SignalCache existing.
        setupTabs();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the read loop: a reading still in flight then takes the save
        // branch of collectValue instead of requesting another read.
        collecting = false;

        if (unbinder != null) {
            unbinder.unbind();
        }

        // Because the field is static, a newer instance may already have replaced it; it is only
        // nulled when its context is this activity.
        if (_etCoff != null && _etCoff.getContext() == this) {
            _etCoff = null;
        }

        if (updateDialog != null) {
            updateDialog.dismiss();
        }

        Rat.getInstance().disConnAll();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }


    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // An update needs a connected device, because the Recipe given to UpdateCenter is built
        // from getFirstBleDevice.
        if (Rat.getInstance().getFirstBleDevice() == null) {
            Toast.makeText(this, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();
            return;
        }
        // As UpdateBleFragment does: the chosen .bin goes to UpdateCenter; its callbacks come
        // from worker threads, so the dialog and the result are handled on the UI thread.
        updateDialog = new MaterialDialog.Builder(this)
                .title("正在升级")
                .progress(false, 100, true)
                .cancelable(false)
                .show();
        new UpdateCenter(this, Recipe.newInstance(Rat.getInstance().getFirstBleDevice())).go(file.getAbsolutePath(), new Update_CB() {
            @Override
            public void onProgress(final int total, final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The maximum is reset on every progress call, so the bar follows whatever
                        // total UpdateCenter reports at each step.
                        updateDialog.setMaxProgress(total);
                        updateDialog.setProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                showUpdateResult(updateDialog, "升级成功！");
            }

            @Override
            public void onFail(String msg) {
                // A null failure message falls back to a generic failure text, so the toast is
                // never empty.
                showUpdateResult(updateDialog, msg == null ? "升级失败" : msg);
            }
        });
    }

    /**
     * Takes the dialog as a parameter, so it dismisses the dialog this update created even if the
     * field is later reassigned.
     */
    private void showUpdateResult(final MaterialDialog updateDialog, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDialog.dismiss();
                Toast.makeText(BledemoActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }


    /**
     * Resolved once, when the class loads. All saved files go under BULK_DIR, the only tree that
     * findLastPointName and loadSavedData scan.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath(); // 获取跟目录
    public static String EVNELOR_DIR = ROOT_DIR + "/BleDemoTest";
    public static String BULK_DIR = EVNELOR_DIR + "/bulk";


    CalculateUtil calculateUtil = new CalculateUtil();

    /**
     * Appends every plain file under realpath to the given list, descending into subdirectories,
     * and returns that same list. A path that is not a directory adds nothing.
     */
    public static List<File> getFiles(String realpath, List<File> files) {

        File realFile = new File(realpath);
        if (realFile.isDirectory()) {
            File[] subfiles = realFile.listFiles();
            for (File file : subfiles) {
                if (file.isDirectory()) {
                    getFiles(file.getAbsolutePath(), files);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }


    /**
     * 按时间对文件列表降序排序
     *
     * @param fileList 需要排序的文件列表
     * @return 时间降序的文件列表
     */
    public static List<File> listFileSortByModifyTime(List<File> fileList) {
        // Sorts the list in place with the newest lastModified first and returns the same list.
        // Files with equal times compare as 0. Null or empty input is returned unchanged.
        if (fileList != null && fileList.size() > 0) {

            Collections.sort(fileList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {

                    File f1 = (File) o1;
                    File f2 = (File) o2;

                    // 最近修改的排在前面
                    if (f1.lastModified() > f2.lastModified())
                        return -1;
                    else if (f1.lastModified() == f2.lastModified())
                        return 0;
                    else
                        return 1;
                }
            });
        }
        return fileList;
    }


    /**
     * Replaces all three SignalCache arrays with fresh ones of length signalCountG. A value of -1
     * means no reading, which every view shows as empty text.
     */
    void resetBuffers() {

        cache.pinpus = new BoxingPinpu[signalCountG];
        cache.entries = new LinkedList[signalCountG];
        cache.values = new double[signalCountG];

        for (int i = 0; i < signalCountG; i++) {
            cache.pinpus[i] = new BoxingPinpu();
            cache.entries[i] = new LinkedList<Entity30>();
            cache.values[i] = -1;
        }

    }


    void setupTabs() {

        // 信号类型 -> 缓存下标
        typeIndexMap.put((byte) 0, 0); // 加速度
        typeIndexMap.put((byte) 1, 1); // 速度
        typeIndexMap.put((byte) 2, 2); // 位移
        typeIndexMap.put((byte) -60, 3); // 温度
        typeIndexMap.put((byte) 3, 4); // 包络

        // The buffers must exist before loadSavedData and the tab listener index into them.
        resetBuffers();

        // Tabs are added before the listener is attached. TabLayout automatically selects the
        // first tab added, so that selection does not run the listener while the chart fragments
        // are still null.
        signalTabs.addTab(signalTabs.newTab().setText("加速度"));
        signalTabs.addTab(signalTabs.newTab().setText("速度"));
        signalTabs.addTab(signalTabs.newTab().setText("位移"));
        signalTabs.addTab(signalTabs.newTab().setText("温度"));
        signalTabs.addTab(signalTabs.newTab().setText("包络"));

        signalTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0 to 4 select types 0, 1, 2, -60 and 3, in that order.
                int pos = tab.getPosition();
                topBar.setVisibility(View.INVISIBLE);

                switch (pos) {
                    case 0: // 加速度
                        unit = "m/s2";
                        signalTypeG = 0;
                        if (!hasBoxingChart) {
                            fragmentsList.add(boxingChart);
                            hasBoxingChart = true;
                        }
                        if (!hasPinpuChart) {
                            // Inserting at index 1 restores the page order. From [trend], adding
                            // the waveform gives [trend, waveform], and inserting the spectrum at
                            // 1 gives [trend, spectrum, waveform].
                            fragmentsList.add(1, pinpuChart);
                            hasPinpuChart = true;
                        }
                        break;
                    case 1: // 速度
                        unit = "mm/s";
                        signalTypeG = 1;
                        if (!hasBoxingChart) {
                            fragmentsList.add(boxingChart);
                            hasBoxingChart = true;
                        }
                        if (!hasPinpuChart) {
                            fragmentsList.add(1, pinpuChart);
                            hasPinpuChart = true;
                        }
                        break;
                    case 2: // 位移

                        unit = "um";
                        signalTypeG = 2;
                        if (!hasBoxingChart) {
                            fragmentsList.add(boxingChart);
                            hasBoxingChart = true;
                        }
                        if (!hasPinpuChart) {
                            fragmentsList.add(1, pinpuChart);
                            hasPinpuChart = true;
                        }
                        break;
                    case 3: // 温度
                        // Temperature shows topBar and reduces the pager to the trend page only.
                        topBar.setVisibility(View.VISIBLE);

                        unit = "℃";
                        signalTypeG = -60;
                        if (hasBoxingChart) {
                            for (int i = 0; i < fragmentsList.size(); i++) {
                                if (fragmentsList.get(i) == boxingChart)
                                    fragmentsList.remove(i);
                            }
                            hasBoxingChart = false;
                        }
                        if (hasPinpuChart) {
                            for (int i = 0; i < fragmentsList.size(); i++) {
                                if (fragmentsList.get(i) == pinpuChart)
                                    fragmentsList.remove(i);
                            }
                            hasPinpuChart = false;
                        }
                        break;
                    case 4: // 包络
                        unit = "m/s2";
                        signalTypeG = 3;
                        if (!hasBoxingChart) {
                            fragmentsList.add(boxingChart);
                            hasBoxingChart = true;
                        }
                        if (!hasPinpuChart) {
                            fragmentsList.add(1, pinpuChart);
                            hasPinpuChart = true;
                        }
                        break;
                    default:
                        break;
                }

                // A new adapter is set on every change so the ViewPager picks up the edited page
                // list.
                viewPager.setAdapter(new ChartAdapter(getSupportFragmentManager(), fragmentsList));

                unitView.setText(unit);
                // Reads the last value from the slot that belongs to the new type. A value of -1
                // leaves the value text empty.
                double mathValue = -1;

                switch (signalTypeG) {
                    case -60:
                        mathValue = cache.values[3];
                        break;
                    case 0:
                        mathValue = cache.values[0];
                        break;
                    case 1:
                        mathValue = cache.values[1];
                        break;
                    case 2:
                        mathValue = cache.values[2];
                        break;
                    case 3:
                        mathValue = cache.values[4];
                        break;
                    default:
                        break;
                }
                if (mathValue != -1)
                    mathValueView.setText("" + mathValue);
                else
                    mathValueView.setText("");

                // Returns to the trend page, which is the only page left for temperature.
                viewPager.setCurrentItem(0);


                // 更新窗口波形数据
                qushiChart.setXUnit("");
                qushiChart.setYunit(unit);
                // Every present chart is emptied; the trend chart is then refilled from the stored
                // list, with x running from 0 to len-1.
                qushiChart.clearData();

                if (hasPinpuChart) {
                    pinpuChart.setYunit(unit);
                    pinpuChart.clearData();
                }

                if (hasBoxingChart) {
                    boxingChart.setYunit(unit);
                    boxingChart.clearData();
                }

                int len = cache.entries[typeIndexMap.get(signalTypeG)].size();
                for (int i = 0; i < len; i++) {
                    qushiChart.addEntry(new Entry(i, cache.entries[typeIndexMap.get(signalTypeG)].get(i).getF()));
                }

                // New readings plotted by recordValue start again from x = 0.
                entryIndex = 0;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // The fragments are created only after the signal listener is attached. That listener
        // first runs on a user tap, by which time these fields are set.
        qushiChart = new Qushi_ChartFragment();
        pinpuChart = new Pinpu_ChartFragment();
        boxingChart = new Boxing_ChartFragment();

        fragmentsList.add(qushiChart);
        fragmentsList.add(pinpuChart);
        fragmentsList.add(boxingChart);

        chartsReady = true;

        hasBoxingChart = true;
        hasPinpuChart = true;

        // pointName must be known before loadSavedData runs, because that method keeps only files
        // of this point.
        pointName = findLastPointName();
        loadSavedData();

        viewPager.setAdapter(new ChartAdapter(getSupportFragmentManager(), fragmentsList));
        // A limit of 2 keeps all three pages alive, so the charts behind them keep their data
        // while the user swipes.
        viewPager.setOffscreenPageLimit(2);

        pageTabs.setupWithViewPager(viewPager);

        // page 捕捉事件
        pageTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Page 1 is the spectrum and page 2 the waveform. With temperature only page 0
                // exists.
                int pos = tab.getPosition();
                switch (pos) {
                    case 1: // 频谱
                        if (pinpuData == null) {
                            if (Rat.getInstance().getFirstBleDevice() != null) {
                            }
                            if (cache.pinpus[typeIndexMap.get(signalTypeG)].pinpu != null) {
                                Log.i("test", "show last pinpu signal type " + signalTypeG);
                                // Draws the cached spectrum of the current signal, using
                                // getSampleInterval's spacing: 6.25 for type 0 and 2.5 for any
                                // other type.
                                pinpuChart.showPinpu(cache.pinpus[typeIndexMap.get(signalTypeG)].pinpu, getSampleInterval(signalTypeG));
                            }
                        }
                        break;
                    case 2: // 波形
                        if (boxingData == null) {
                            if (Rat.getInstance().getFirstBleDevice() != null) {
                            }
                            if (cache.pinpus[typeIndexMap.get(signalTypeG)].boxing != null) {
                                Log.i("test", "show last boxing signal type " + signalTypeG);
                                // Draws the cached waveform using getDeltaX_Boxing's spacing:
                                // 0.078125 for type 0 and 0.390625 otherwise.
                                boxingChart.showBoxing(cache.pinpus[typeIndexMap.get(signalTypeG)].boxing, getDeltaX_Boxing(signalTypeG));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // 缺省设置为加速度
        unit = "m/s2";
        // Matches the first tab, which was selected automatically when it was added. Its value
        // comes from slot 0.
        unitView.setText(unit);
        signalTypeG = 0;

        double mathValue = cache.values[0];
        if (mathValue == -1) {
            mathValueView.setText("");
        } else {
            mathValueView.setText("" + mathValue);
        }


        // The chart calls run 500 ms later, after onCreate has returned, instead of right after
        // the fragments were handed to the adapter. Only slot 0 is replayed, matching the default
        // acceleration type.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                qushiChart.setXUnit("");
                qushiChart.setYunit(unit);

                pinpuChart.setYunit(unit);
                boxingChart.setYunit(unit);

                int len = cache.entries[0].size();
                for (int i = 0; i < len; i++) {
                    qushiChart.addEntry(new Entry(i, cache.entries[0].get(i).getF()));
                }
            }
        }, 500L);


        // The result only triggers a warning toast when permission is refused; the screen stays
        // usable either way.
        requestPermissions();
    }


    // 寻找最后一个测点的名称
    String findLastPointName() {
        // Takes the newest file below BULK_DIR whose name contains .bin anywhere and returns its
        // second underscore field. Names look like millis_point_slot_value.bin, so
        // 123_P1_0_314.bin gives P1.
        List<File> fileList = new ArrayList<>();

        fileList = getFiles(BULK_DIR, fileList);
        List<File> fileListBin = new ArrayList<>();

        for (int i = 0; i < fileList.size(); i++) {
            String name = fileList.get(i).getName();
            boolean contains = name.contains(".bin");
            if (contains) {
                fileListBin.add(fileList.get(i));
            }
        }

        String pointName = null;

        if (fileListBin != null && fileListBin.size() > 0) {
            List<File> files = listFileSortByModifyTime(fileListBin);
            File file = files.get(0);
            String name = file.getName();
            String[] split = name.split("_");
            Log.i("test", " get last pointname " + split[1]);
            pointName = split[1];
        } else {
            Log.i("test", " no saved point ");
        }

        return pointName;
    }

    /**
     * Fills SignalCache in two passes over BULK_DIR. The newest .bin file per slot supplies the
     * last value and the trend list; the newest .dat file per slot supplies the spectrum/waveform
     * holder. Slots with no file keep what resetBuffers set.
     */
    void loadSavedData() {
        List<File> fileList = new ArrayList<>();

        fileList = getFiles(BULK_DIR, fileList);
        List<File> fileListDat = new ArrayList<>();
        List<File> fileListBin = new ArrayList<>();

        List<File>[] latestFileLists = new ArrayList[signalCountG];
        List<File>[] fileListDatList = new ArrayList[signalCountG];
        for (int i = 0; i < signalCountG; i++) {
            latestFileLists[i] = new ArrayList<File>();
            fileListDatList[i] = new ArrayList<File>();
        }

        // A name containing .dat goes to the first list; otherwise .bin is checked, and all other
        // files are ignored.
        for (int i = 0; i < fileList.size(); i++) {
            String name = fileList.get(i).getName();
            boolean contains = name.contains(".dat");
            if (contains) {
                fileListDat.add(fileList.get(i));
            } else {
                boolean contains1 = name.contains(".bin");
                if (contains1) {
                    fileListBin.add(fileList.get(i));
                }
            }
        }

        // 过滤出同一点名
        {
            List<File> selfPointFiles = null;

            // With a known point only its files are kept. With no point, files of every point
            // compete and the newest per slot wins.
            if (pointName != null) {
                selfPointFiles = new ArrayList<>();
                for (int i = 0; i < fileListBin.size(); i++) {

                    File file = fileListBin.get(i);
                    String name = file.getName();
                    String[] split = name.split("_");
                    Log.i("test", "value get pointname " + split[1]);
                    if (split[1].equals(pointName)) {
                        selfPointFiles.add(fileListBin.get(i));
                    }
                }
            } else
                selfPointFiles = fileListBin;


            if (selfPointFiles != null && selfPointFiles.size() > 0) {

                for (int i = 0; i < selfPointFiles.size(); i++) {
                    File file = selfPointFiles.get(i);
                    String name = file.getName();
                    String[] split = name.split("_");
                    // The third field is the slot index. It must parse as an integer below
                    // signalCountG to fit latestFileLists.
                    latestFileLists[Integer.parseInt(split[2])].add(selfPointFiles.get(i));
                }


                for (int i = 0; i < signalCountG; i++) {
                    if (latestFileLists[i].size() > 0) { // 每个信号类型取最新的一个文件
                        List<File> files1 = listFileSortByModifyTime(latestFileLists[i]);

                        {
                            for (int j = 0; j < files1.size(); j++) {
                                Log.i("test", "value sorted file list " + i + " " + files1.get(j).getName());
                            }
                        }

                        // After the sort, index 0 is the most recently modified file for this
                        // slot.
                        File file1 = files1.get(0);
                        String latest_sig_filePath = file1.getName();

                        Log.i("test", "value latest_sig_filePath " + latest_sig_filePath);

                        // For 123_P1_0_314.bin, the text between the last underscore and the last
                        // dot is 314.
                        int lastIndex = latest_sig_filePath.lastIndexOf("_");
                        int lastIndex2 = latest_sig_filePath.lastIndexOf(".");
                        String lastMathVaue = latest_sig_filePath.substring(lastIndex + 1, lastIndex2);

                        Log.i("test", "lastMathVaue "+lastMathVaue);


                        // 文件名中的数值去掉了小数点，补回两位小数
                        StringBuilder stringBuilder = new StringBuilder(lastMathVaue);
                        // Inserting a dot two characters from the end restores the two-decimal
                        // value: 314 becomes 3.14, and -100 (saved from -1.00) becomes -1.00,
                        // which again means no reading. This relies on the 0.00 format used by
                        // saveC0_30_tofile.
                        stringBuilder.insert(lastMathVaue.length()-2,".");
                        String s = stringBuilder.toString();

                        cache.values[i] = Double.valueOf(s);

                        // The path is rebuilt from BULK_DIR and the bare name, so it only exists
                        // for files that sit directly in BULK_DIR.
                        String bulkPath = BULK_DIR + "/" + latest_sig_filePath;
                        boolean isExists = new File(bulkPath).exists();
                        if (isExists) {
                            try {
                                // Replaces this slot's trend list with the one stored in the file.
                                loadC0_30(bulkPath, i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("test", "No available saved value array files for " + pointName + " at " + bulkPath);
                            }

                        } else {
                            Log.i("test", "Not found saved value array files for " + pointName + " at " + bulkPath);
                        }
                    }
                }
            }
        }

        // 过滤出同一点名
        {
            // Same point filter as above, applied to the .dat files that record spectrum and
            // waveform saves.
            List<File> selfPointFiles = null;

            if (pointName != null) {
                selfPointFiles = new ArrayList<>();
                for (int i = 0; i < fileListDat.size(); i++) {

                    File file = fileListDat.get(i);
                    String name = file.getName();
                    String[] split = name.split("_");
                    Log.i("test", "bulk get pointname " + split[1]);
                    if (split[1].equals(pointName)) {
                        selfPointFiles.add(fileListDat.get(i));
                    }
                }
            } else
                selfPointFiles = fileListDat;


            if (selfPointFiles != null && selfPointFiles.size() > 0) {

                for (int i = 0; i < selfPointFiles.size(); i++) {
                    File file = selfPointFiles.get(i);
                    String name = file.getName();
                    String[] split = name.split("_");
                    fileListDatList[Integer.parseInt(split[2])].add(selfPointFiles.get(i));
                }


                for (int i = 0; i < signalCountG; i++) {
                    if (fileListDatList[i].size() > 0) { // 每个信号类型取最新的一个文件
                        List<File> files1 = listFileSortByModifyTime(fileListDatList[i]);

                        {
                            for (int j = 0; j < files1.size(); j++) {
                                Log.i("test", "fresh() sorted file list " + i + " " + files1.get(j).getName());
                            }
                        }

                        File file1 = files1.get(0);
                        String latest_sig_filePath = file1.getName();

                        Log.i("test", "fresh() latest_sig_filePath " + latest_sig_filePath);

                        String bulkPath = BULK_DIR + "/" + latest_sig_filePath;
                        boolean isExists = new File(bulkPath).exists();
                        if (isExists) {
                            try {
                                // onLoadBulk looks up the cached object stored under this same
                                // path by onSaveBulk; it does not read the .dat bytes.
                                onLoadBulk(bulkPath, i);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("test", "No available saved boxing pinpu files for " + pointName + " at " + bulkPath);
                            }
                        } else {
                            Log.i("test", "Not found saved boxing pinpu files for " + pointName + " at " + bulkPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every cached signal, reloads them for the current pointName and redraws only the
     * trend chart and value of the selected signal.
     */
    void reloadData() {

        resetBuffers();

        loadSavedData();

        viewPager.setCurrentItem(0);
        // The spectrum and waveform charts stay empty until their page is opened again.
        boxingChart.clearData();
        pinpuChart.clearData();
        qushiChart.clearData();

        int len = cache.entries[typeIndexMap.get(signalTypeG)].size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                qushiChart.addEntry(new Entry(i, cache.entries[typeIndexMap.get(signalTypeG)].get(i).getF()));
            }
        }

        double mathValue = cache.values[typeIndexMap.get(signalTypeG)];
        if (mathValue == -1) {
            mathValueView.setText("");
        } else {
            mathValueView.setText("" + mathValue);
        }

    }

    /**
     * Opens a chooser limited to .bin files; the chosen file comes back through onFileSelection.
     */
    public void menuUpdate(MenuItem item) {

        new FileChooserDialog.Builder(this)
                .extensionsFilter(".bin")
                .initialPath("/sdcard/")  // changes initial path, defaults to external storage directory
                .show(this);
    }

    public void menuBleScan(MenuItem item) {
        startActivity(new Intent(this, ScanBleActivity.class));
    }


    public void menuMulti(MenuItem item) {
        startActivity(new Intent(this, BleMultiActivity.class));
    }


    public void menuSerial(MenuItem item) {
        startActivity(new Intent(this, BleSerialActivity.class));
    }

    public void menuSet(MenuItem item) {
        startActivity(new Intent(this, BleSetActivity.class));
    }


    public void menuSampleParam(MenuItem item) {
        startActivity(new Intent(this, SampleParamActivity.class));
    }

    public void alert_edit(MenuItem item) {
        // 弹出输入测点名称的对话框
        final EditText et = new EditText(this);

        new AlertDialog.Builder(this).setTitle("请输入测点名称")
                .setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Underscores are stripped because saved file names separate their fields with _,
                // and findLastPointName and loadSavedData read the point from field 1.
                String input = et.getText().toString().trim().replace("_", "");

                // pointName is replaced even when the input is empty; btnCaiji then refuses to
                // collect until a name is set.
                pointName = input;

                if (pointName != null && pointName.length() != 0) {

                    // Reloads so the screen shows the newest saved data of the new point.
                    reloadData();

                    Toast.makeText(getApplicationContext(), "输入的测点名称为：" + pointName, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "测点名称不能为空，请重新输入！",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("取消", null).show();
    }


    @Override
    public void onClick(View v) {

        btnCaiji();
    }


    /**
     * The button label is the state: the collect label starts a run and the save label ends it.
     * Both literals must stay in step with the setText calls here and in resetCollectState.
     */
    public void btnCaiji() {


        String text = collectButton.getText().toString();
        if (TextUtils.equals(text, "采集")) {
            if (!Rat.getInstance().haveAnyConneect()) {
                Toast.makeText(this, "请先蓝牙连接上小蘑菇！", Toast.LENGTH_LONG).show();
            } else if (pointName == null || pointName.length() == 0) {
                Toast.makeText(this, "请输入测点名称！", Toast.LENGTH_LONG).show();
            } else {

                boxingData = null;
                pinpuData = null;

                boxingChart.clearData();
                pinpuChart.clearData();
                qushiChart.clearData();


                viewPager.setCurrentItem(0);

                collecting = true;
                collectButton.setText("保存");
                _etCoff.setEnabled(false);

                // Only the selected signal's list is emptied, so the saved file holds just this
                // run's readings.
                cache.entries[typeIndexMap.get(signalTypeG)].clear();

                startCollect();


            }

        } else if (TextUtils.equals(text, "保存")) {

            // The save itself happens later, when the reading in flight returns and collectValue
            // finds collecting false.
            _etCoff.setEnabled(true);
            collecting = false;
            collectButton.setText("采集");
        }

    }

    /**
     * Created on the first collect from the device connected at that moment, with the coefficient
     * read then; later runs reuse this same instance.
     */
    Recipe recipe = null;

    private void startCollect() {
        collectValue(true);
    }

    private void stopCollect() {
        collectValue(false);
    }

    // 采集中则继续读取数值，否则把本次的数值列表保存到文件
    private void collectValue(boolean isBtnFirst) {
        if (!collecting) {

            // Serialises the selected signal's list of at most five entries to JSON and writes it
            // to a new .bin file.
            String mbean = GsonC.getGson().toJson(cache.entries[typeIndexMap.get(signalTypeG)]);
            if (mbean != null)
                saveC0_30_tofile(mbean);

        } else {
            final BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();

            // 温度换算系数，输入无效时为 1
            float coef = 1;

            // Any text that is not a number leaves the coefficient at 1.
            try {
                coef = Float.parseFloat(_etCoff.getText().toString());
            } catch (NumberFormatException e) {

            }

            if (recipe == null) {
                recipe = Recipe.newInstance(bleDevice);
                recipe.setTempCoef(coef);

            }

            if (bleDevice != null) {

                final float finalCoef = coef;
                // isBtnFirst is true only for the read started by the button; reads chained from
                // recordValue pass false.
                recipe.getValue_Z(signalTypeG, isBtnFirst, new Value_CB() {
                    @Override
                    public void onValue_UI(float x, float y, float z) {

                        // Temperature readings are divided by the coefficient: 50 with coefficient
                        // 2 gives 25. With 0 the quotient is infinite, new BigDecimal in
                        // recordValue throws, the exception is caught there, and no further read
                        // is requested.
                        if (signalTypeG == -60) {
                            z /= finalCoef;
                        }
                        recordValue(z);
                        // The three characteristic values only go to the log; nothing else uses
                        // them.
                        Float characterValue0 = Recipe.Cal_CharacterValue(TYPE_Peak, signalTypeG, z);
                        Float characterValue1 = Recipe.Cal_CharacterValue(TYPE_PeakPeak, signalTypeG, z);
                        Float characterValue2 = Recipe.Cal_CharacterValue(TYPE_Virtual, signalTypeG, z);
                        Log.i("test", " three values " + characterValue0 + " " + characterValue1 + " " + characterValue2
                                + " for " + signalTypeG + " " + z);
                    }

                    @Override
                    public void onFail_UI(@NonNull BleException exception) {
                        String message = exception == null ? "" : exception.getMessage();
                        // A failure ends the loop through showFailure without saving the list.
                        showFailure(message);
                    }
                });

            } else {
                showFailure("请先连接一个小蘑菇！");
            }
        }

    }

    // 把int转为4个字节，低位在前
    private byte[] intToBytes(int n) {
        byte[] bt = new byte[4];
        bt[0] = (byte) n;
        bt[1] = (byte) (n >> 8);
        bt[2] = (byte) (n >> 16);
        bt[3] = (byte) (n >> 24);
        return bt;
    }


    /**
     * Writes the JSON to BULK_DIR/millis_point_slot_value.bin, creating the directory if needed.
     * The value is formatted with two decimals and its dot removed. The method returns true in
     * every case, including when the write fails.
     */
    public boolean saveC0_30_tofile(String stringtowrite) {
        FileOutputStream fos = null;
        DataOutputStream dos = null;

        File bulk_dir = new File(BULK_DIR);
        if (!bulk_dir.exists()) {
            bulk_dir.mkdirs();
        }

        final String template = BULK_DIR + "/{0}.bin";
        // Locale.US forces a dot separator, so the replace below removes it: 3.14 becomes 314, and
        // -1 becomes -100.
        String mathValue = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(new Double(cache.values[typeIndexMap.get(signalTypeG)]));
        Log.d("test", " MathValue " + mathValue);
        mathValue = mathValue.replace(".", "");

        String result = template.replace("{0}", System.currentTimeMillis() + "_" + pointName + "_" + String.valueOf(typeIndexMap.get(signalTypeG)) + "_" + mathValue);
        File bulk_bean_path_file = new File(result);
        if (!bulk_bean_path_file.exists()) {
            try {
                bulk_bean_path_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fos = new FileOutputStream(bulk_bean_path_file);
            dos = new DataOutputStream(fos); // wrap

            Log.i("test", " mbean input json " + stringtowrite);
            dos.write(stringtowrite.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    if (dos != null)
                        dos.close();

                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }


    /**
     * Reads the whole file as text, joining lines without their breaks. A read error after the
     * file opens keeps whatever was read up to that point.
     */
    public String getC0_30_fromfile(String c30_path) {
        String mbean_in_file = null;

        FileInputStream input = null;
        try {
            input = new FileInputStream(c30_path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input));
            String line = "";
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);

            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        mbean_in_file = stringBuilder.toString();
        Log.i("test", " mbean json " + mbean_in_file);

        return mbean_in_file;
    }

    /**
     * Keeps at most five entries per signal. With five already stored, the oldest is removed
     * before the new one is appended, so after the sixth reading the list holds readings 2 to 6.
     */
    public void saveC0_30(final float value) {
        Entity30 entity30 = new Entity30(System.currentTimeMillis(), value);

        // 最多保留 5 个数值
        if (cache.entries[typeIndexMap.get(signalTypeG)].size() >= 5)
            cache.entries[typeIndexMap.get(signalTypeG)].removeFirst();

        cache.entries[typeIndexMap.get(signalTypeG)].addLast(entity30);

    }

    /**
     * An empty file leaves the slot untouched; otherwise the parsed list replaces the slot's list
     * as a whole.
     */
    public void loadC0_30(String c30_path, int sig_index) {
        String mbean_in_file = getC0_30_fromfile(c30_path);
        if (!TextUtils.isEmpty(mbean_in_file)) {

            java.lang.reflect.Type collectionType = new TypeToken<LinkedList<Entity30>>() {
            }.getType();
            LinkedList<Entity30> list = GsonC.getGson().fromJson(mbean_in_file, collectionType);
            for (int e30 = 0; e30 < list.size(); e30++) {
                Entity30 entity30 = list.get(e30);
                Log.d("test", " entry30 list " + e30 + " " + entity30.getDate() + " " + entity30.getF());
            }

            cache.entries[sig_index] = list;
        }
    }

    /**
     * Saves the current signal's holder to BULK_DIR/millis_point_slot_value.dat. It returns false
     * only when no spectrum is cached, and true otherwise, even if writing fails.
     */
    public boolean onSaveBulk() {
        FileOutputStream fos = null;
        DataOutputStream dos = null;

        if (this.cache.pinpus[typeIndexMap.get(signalTypeG)].pinpu == null) {
            return false;
        }

        File bulk_dir = new File(BULK_DIR);
        if (!bulk_dir.exists())
            bulk_dir.mkdirs();

        final String template = BULK_DIR + "/{0}.dat";
        // Here the value is the plain Double text without its dot: 3.5 gives 35, 3.14 gives 314.
        // This differs from the two-decimal form of the .bin names.
        String mathValue = "" + cache.values[typeIndexMap.get(signalTypeG)];
        mathValue = mathValue.replace(".", "");

        String result = template.replace("{0}", System.currentTimeMillis() + "_" + pointName + "_" + String.valueOf(typeIndexMap.get(signalTypeG)) + "_" + mathValue);
        File bulk_bean_path_file = new File(result);
        if (!bulk_bean_path_file.exists()) {
            try {
                bulk_bean_path_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            fos = new FileOutputStream(bulk_bean_path_file);
            dos = new DataOutputStream(fos); // wrap

            // 加速度、包络等保存波形，其它保存频谱复数
            if (signalTypeG != 0
                    && signalTypeG != 3
                    && signalTypeG != 8
                    ) {

                // Types other than 0, 3 and 8 write the complex spectrum bytes, when present.
                if (this.cache.pinpus[typeIndexMap.get(signalTypeG)].pinpu_cx != null) {
                    dos.write(cache.pinpus[typeIndexMap.get(signalTypeG)].pinpu_cx);
                }
                Log.i("test", this.getClass().getSimpleName() + " 其它：保存频谱复数 " + result);

            } else {
                if (this.cache.pinpus[typeIndexMap.get(signalTypeG)].boxing != null) {
                    // Types 0, 3 and 8 write the waveform, each float as its raw IEEE 754 bits in
                    // four little-endian bytes.
                    for (float b : cache.pinpus[typeIndexMap.get(signalTypeG)].boxing) {
                        int data = Float.floatToRawIntBits(b);
                        Log.i("test", "file input " + data);
                        dos.write(intToBytes(data));
                    }
                }

                Log.i("test", this.getClass().getSimpleName() + " 加速度，包络：保存波形 " + result);
            }

            // The whole holder is also stored in ACacheC under the file path; onLoadBulk reads
            // back only this cached object.
            ACacheC.get().put(result, this.cache.pinpus[typeIndexMap.get(signalTypeG)]);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    if (dos != null)
                        dos.close();

                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * X position for the next point that recordValue adds to the trend chart; reset to 0 on each
     * signal tab change.
     */
    int entryIndex = 0;

    /**
     * Looks up the cached object by path and, when present, replaces the slot. Any exception keeps
     * the old slot. It always returns true.
     */
    public boolean onLoadBulk(String bulkPath, int sig_index) {
        if (!TextUtils.isEmpty(bulkPath)) {

            ACache aCache = ACacheC.get();
            try {
                if (aCache.getAsObject(bulkPath) != null) {

                    BoxingPinpu boxingPinpu = (BoxingPinpu) aCache.getAsObject(bulkPath);
                    if (boxingPinpu != null)
                        cache.pinpus[sig_index] = boxingPinpu;

                    Log.i("test", " loadData boxing " + cache.pinpus[sig_index]);
                    Log.i("test", " loadData pinpu " + cache.pinpus[sig_index]);
                } else {
                    Log.i("test", " loadData " + bulkPath + " boxingPinpu null ");
                }
            } catch (Exception e) {
                // 缓存无法读取时保留原有数据
            }
        }

        return true;
    }

    /**
     * Returns a new array with first followed by second: [1, 2] and [3] give [1, 2, 3].
     */
    public static <T> float[] concat(float[] first, float[] second) {
        float[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    // 记录一次采集到的数值：显示、保存并加入曲线，然后继续采集
    private void recordValue(final float value) {

        try {
            // new BigDecimal(float) takes the exact binary value, which is then rounded half up to
            // two places: 3.14159 becomes 3.14.
            double double2f = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            Log.d("test", "double 2f " + double2f);

            // Stores the value in the same slot that typeIndexMap gives for the type.
            switch (signalTypeG) {
                case 0: // 加速度
                    cache.values[0] = double2f;
                    break;
                case 1: // 速度
                    cache.values[1] = double2f;
                    break;
                case 2: // 位移
                    cache.values[2] = double2f;
                    break;
                case -60: // 温度
                    cache.values[3] = double2f;
                    break;
                case 3: // 包络
                    cache.values[4] = double2f;
                    break;
                default:
                    break;
            }

            mathValueView.setText("" + double2f);

            saveC0_30((float) double2f);

            // The point is plotted at entryIndex, which then moves one step right.
            qushiChart.addEntry(new Entry(entryIndex++, double2f));

            // This call keeps the loop going: it reads again while collecting is true, or saves
            // the list once it has been cleared.
            stopCollect();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The #.00 pattern drops the leading zero below 1, so a 0 is prefixed: 0.5 gives .50 and then
     * 0.50. Zero gives 0.00 directly, and 12.345 gives 12.34 under DecimalFormat's default
     * half-even rounding.
     */
    public static String formatToNumber(BigDecimal num) {
        String str = "";
        DecimalFormat df = new DecimalFormat("#.00");

        if (num.compareTo(BigDecimal.ZERO) == 0) //判断是否等于0，如果否的话，用df格式化，如果是的话直接赋值
        {
            str = "0.00";
        } else if (num.compareTo(BigDecimal.ZERO) > 0 && num.compareTo(new BigDecimal(1)) < 0) //判断是否大于0小于1，如果是的话，用df格式化后还要加0
        {
            str = "0" + df.format(num).toString();
        } else {
            str = df.format(num).toString();
        }

        return str;
    }


    /**
     * Stops the loop without saving and shows a device warning; the values collected so far stay
     * in memory.
     */
    private void showFailure(String msg) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        resetCollectState();
        Toast.makeText(BledemoActivity.this, "" + msg + " 请检查小蘑菇:\n是否休眠，是否关机，是否在可搜素范围内", Toast.LENGTH_LONG).show();

    }

    private void resetCollectState() {
        collecting = false;
        collectButton.setText("采集");
        if (_etCoff != null) {
            _etCoff.setEnabled(true);
        }
    }


    /**
     * signalTypeG widens to float: type 0 gives 6.25, and every other type, including -60, gives
     * 2.5.
     */
    private float getSampleInterval(float signalType) {
        return signalType == 0.0f ? 6.25f : 2.5f;
    }

    /**
     * Type 0 gives 0.078125 and any other type gives 0.390625.
     */
    public float getDeltaX_Boxing(float signalType) {
        return signalType == 0.0f ? 0.078125f : 0.390625f;
    }


    /**
     * Selectors passed to Recipe.Cal_CharacterValue for the three logged characteristic values.
     */
    public static final int TYPE_Peak = 0;
    public static final int TYPE_PeakPeak = 1;
    public static final int TYPE_Virtual = 2;

    boolean chartsReady;

    private void requestPermissions() {
        RxPermissions rxPermissions = RxPermissions.getInstance(this);
        // The three permissions are requested together, and the subscriber gets one combined
        // granted flag.
        rxPermissions
                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        handlePermission(granted);
                    }

                    private void handlePermission(Boolean granted) {
                        if (!granted) {
                            ToastUtils.showShort("app 没有相关的权限，无法正常运行！");
                        }
                    }
                });
    }

}
