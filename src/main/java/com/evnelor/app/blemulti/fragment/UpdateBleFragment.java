/*
 * Shows the connected device's product model, the firmware version it reports and the version of
 * the firmware image bundled in the assets, and flashes that image when the next button is
 * pressed. onViewCreated calls loadDeviceInfo. If nothing is connected, ensureConnected adds a
 * scan child fragment; its success callback onSuccesss removes it, asks the user for the model and
 * runs loadDeviceInfo again. The version lookup in findAssetVersion also records assetPath, which
 * startUpdate needs before it copies the image to external storage and hands it to UpdateCenter
 * behind a progress dialog. The screen is kept on while the fragment is resumed.
 */
package com.evnelor.app.blemulti.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.easy.UpdateCenter;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.util.FileUtils;
import com.evnelor.app.blemulti.util.ToastUtils;

import java.io.File;
import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Registered as the scan fragment's listener so that a successful connection comes back through
 * onSuccesss.
 */
public class UpdateBleFragment extends Fragment implements ScanBleFragment.ConnListener {

    TextView       oldVersionText;
    TextView       newVersionText;
    TextView       productText;
    Activity       activity;
    Product        product;
    /**
     * Set only by findAssetVersion to "dir/firstEntry". It stays null until one lookup succeeds,
     * and startUpdate refuses to run while it is null.
     */
    String         assetPath;
    /**
     * Created by startUpdate after the update has been started. onDestroyView dismisses it if it
     * exists.
     */
    MaterialDialog progressDialog;

    public static UpdateBleFragment newInstance() {
        return new UpdateBleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three text views are kept in fields because the asynchronous version callback and
        // startUpdate write to or read them later.
        View view = inflater.inflate(R.layout.ble_update_pre, container, false);
        oldVersionText = (TextView) view.findViewById(R.id.tv_old);
        newVersionText = (TextView) view.findViewById(R.id.tv_new);
        productText = (TextView) view.findViewById(R.id.tv_product);
        FancyButton btn_next = (FancyButton) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startUpdate runs its own checks, so pressing the button before the versions are
                // known only shows a toast.
                startUpdate();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // startUpdate reports its errors through ToastUtils, which gets its application context
        // here.
        ToastUtils.init(activity.getApplication());
        loadDeviceInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the clear in onPause, so the screen stays on only while this fragment is in
        // the foreground, such as during a long flash.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps a dialog still showing from outliving the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns early without a connection, because ensureConnected has opened the scan fragment and
     * onSuccesss calls this method again. A product other than SU100A or SU100T leaves the product
     * text unchanged and sets the new-version text to empty.
     */
    private void loadDeviceInfo() {
        if (ensureConnected()) {
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice != null) {
                product = bleDevice.getProduct();
                if (product == Product.SU100A) {
                    productText.setText("型号：SU100A");
                } else if (product == Product.SU100T) {
                    productText.setText("型号：SU100T");
                }
                Recipe recipe = Recipe.newInstance(bleDevice);
                recipe.getCodeVersion(new CodeV_CB() {
                    @Override
                    public void onVersionCode_UI(String codeStr, int codeInt) {
                        oldVersionText.setText(codeStr);
                        String tmp = "";
                        if (product == Product.SU100A) {
                            tmp = findAssetVersion("su100a");
                        } else if (product == Product.SU100T) {
                            tmp = findAssetVersion("su100t");
                        }
                        newVersionText.setText(tmp);
                    }

                    @Override
                    public void onFail_UI(@NonNull BleException exception) {
                        // A null exception gives an empty text, and a null message becomes the
                        // text "null" through the concatenation.
                        String info = exception == null ? "" : exception.getMessage();
                        Toast.makeText(activity, info + "", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Uses the first entry listed in the directory. The version is the part of its name before the
     * first underscore, so an entry "2.1_fw.bin" in "su100a" gives version "2.1" and assetPath
     * "su100a/2.1_fw.bin".
     */
    private String findAssetVersion(String dirPath) {
        String version = "";
        try {
            AssetManager assetManager = activity.getAssets();
            String[] files = assetManager.list(dirPath);
            // An empty or missing directory throws here. The catch then returns "" and leaves
            // assetPath as it was.
            String file = files[0];
            assetPath = dirPath + "/" + file;
            // A name without an underscore yields the whole name as the version.
            String[] fileStr = file.split("_");
            version = fileStr[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The guards run in order: connection, a known device version, a found image. The image is
     * then copied, the connection is checked again, and only then does the update start.
     */
    void startUpdate() {
        if (!ensureConnected()) return;
        if (TextUtils.isEmpty(oldVersionText.getText())) {
            ToastUtils.showLong("未获取到连接上的小蘑菇版本，请重试！");
            return;
        }

        // A null path means no asset lookup has succeeded, so there is nothing to copy.
        if (assetPath == null) {
            ToastUtils.showLong("未找到升级文件！");
            return;
        }
        // The image is copied to a fixed file at the external storage root. Any earlier copy is
        // deleted first.
        String dst = Environment.getExternalStorageDirectory() + "/tmp.bin";
        File dstFile = new File(dst);
        if (dstFile.exists()) {
            dstFile.delete();
        }
        try {
            // UpdateCenter.go reads the image from the copied file path, not from the assets.
            FileUtils.writeBytesToFile(activity.getAssets().open(assetPath), new File(dst));
        } catch (IOException e) {
            // A failed copy is logged and the update is not started.
            e.printStackTrace();
            ToastUtils.showLong("升级文件复制失败，请重试！");
            return;
        }

        // This second check only shows a toast. Unlike ensureConnected, it does not open the scan
        // fragment.
        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(activity, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();
            return;
        }

        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        // The update always targets the first connected device.
        UpdateCenter updateCenter = new UpdateCenter(activity, Recipe.newInstance(bleDevice));
        updateCenter.go(dst, new Update_CB() {
            @Override
            public void onProgress(int allPacks, int doPack) {
                // The maximum is reset on every callback to the total packet count. With 200
                // packets and 50 sent, the bar reads 50 of 200.
                progressDialog.setMaxProgress(allPacks);
                progressDialog.setProgress(doPack);
            }

            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // The result dialog is posted through a view 500 ms after the progress dialog
                // closes. Confirming it finishes the host activity, both on success and on
                // failure.
                oldVersionText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(activity)
                                .title("升级成功！")
                                .content("重启小蘑菇后生效")
                                .positiveText("知道了")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                }, 500);
            }

            @Override
            public void onFail(String msg) {
                progressDialog.dismiss();
                oldVersionText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(activity)
                                .title("升级失败")
                                .content("请重启小蘑菇，尝试重新升级")
                                .positiveText("知道了")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                }, 500);
            }
        });
        // The dialog is determinate, starts with a maximum of 100 and cannot be cancelled, so the
        // user cannot dismiss it while packets are being sent.
        progressDialog = new MaterialDialog.Builder(activity)
                .title("正在升级")
                .content("请耐心等待")
                .contentGravity(GravityEnum.CENTER)
                .progress(false, 100, true)
                .cancelable(false)
                .build();
        progressDialog.show();
    }

    /**
     * Without a connection, it shows a toast and adds a ScanBleFragment tagged "scan" into
     * R.id.content, with this fragment as its listener. Each call made without a connection adds
     * another one.
     */
    boolean ensureConnected() {
        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(activity, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();
            ScanBleFragment scanBleFragment = ScanBleFragment.newInstance(true);
            scanBleFragment.setListener(this);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, scanBleFragment, "scan")
                    .commit();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onSuccesss() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("scan");
        getChildFragmentManager().beginTransaction().remove(fragment).commit();
        // The model is not read from the device here. The user's choice is stored on the device
        // object and decides which asset directory is used.
        String[] arrays = new String[]{"SU-100A", "SU-100T"};
        new MaterialDialog.Builder(activity)
                .title("请选择小蘑菇的型号！")
                .cancelable(false)
                .items(arrays)
                .itemsCallbackSingleChoice(2, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Index 0 maps to SU100A. Any other choice maps to SU100T.
                        if (which == 0) {
                            Rat.getInstance().getFirstBleDevice().setProduct(Product.SU100A);
                        } else {
                            Rat.getInstance().getFirstBleDevice().setProduct(Product.SU100T);
                        }
                        // Reloads the product text and both versions for the newly connected
                        // device.
                        loadDeviceInfo();
                        return true;
                    }
                })
                .show();
    }
}
