/*
 * Builds the settings screen: a battery gauge plus five image buttons for rename, sleep timers,
 * upgrade, device info and the E fix. Every button first plays a shrink-and-restore animation and
 * only runs its action once that animation ends. All actions except upgrade first check that the
 * Rat singleton reports a connection, then act on its first connected BleDevice through a fresh
 * Recipe, with results arriving in the *_UI callbacks that fill views or show toasts. Upgrade and
 * sleep swap a child fragment into R.id.content and push it on the back stack. The "per_rom"
 * argument gates upgrade, and the battery is re-read on every resume.
 */
package com.evnelor.app.blemulti.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.custom.LBattery;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.util.ToastUtils;

import java.text.NumberFormat;

public class SettingFragment extends Fragment {

    TextView percentText;
    LBattery batteryView;
    ImageView renameButton;
    ImageView upgradeButton;
    ImageView sleepButton;
    ImageView aboutButton;
    ImageView fixEButton;

    /**
     * Defaults to true and is overwritten in onViewCreated from the "per_rom" argument; when
     * false, showUpgradeDialog shows a toast and stops.
     */
    boolean romPermission = true;

    /**
     * Cached in onViewCreated and used as the context for every dialog, so any handler that runs
     * before onViewCreated would see null.
     */
    Activity activity;

    /**
     * Stores the flag under "per_rom", the key onViewCreated reads back into romPermission.
     */
    public static SettingFragment newInstance(boolean per_update) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putBoolean("per_rom", per_update);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_setting, container, false);
        percentText = findView(R.id.tv_percent, view);
        batteryView = findView(R.id.battery, view);
        renameButton = findView(R.id.iv_rename, view);
        upgradeButton = findView(R.id.iv_upgrade, view);
        sleepButton = findView(R.id.iv_sleep, view);
        aboutButton = findView(R.id.iv_about, view);
        fixEButton = findView(R.id.iv_fix_e, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // A missing bundle or a missing key both give true, so only an explicit false from
        // newInstance disables the upgrade action.
        romPermission = args == null || args.getBoolean("per_rom", true);

        activity = getActivity();
        // Initialised with the application before any handler can call ToastUtils.showLong.
        ToastUtils.init(activity.getApplication());

        // Each listener passes its action to playClickAnimation, so the dialog or page opens about
        // 500 ms after the tap, when the animation finishes.
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playClickAnimation(v, new Runnable() {
                    @Override
                    public void run() {
                        showRenameDialog();
                    }
                });
            }
        });

        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playClickAnimation(v, new Runnable() {
                    @Override
                    public void run() {
                        openSleepPage();
                    }
                });
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playClickAnimation(v, new Runnable() {
                    @Override
                    public void run() {
                        showUpgradeDialog();
                    }
                });
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playClickAnimation(v, new Runnable() {
                    @Override
                    public void run() {
                        showBleInfo();
                    }
                });
            }
        });

        fixEButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playClickAnimation(v, new Runnable() {
                    @Override
                    public void run() {
                        runFixE();
                    }
                });
            }
        });

        batteryView.setBatteryOrientation(LBattery.BatteryOrientation.HORIZONTAL);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the gauge refreshes after returning from a child page. With no
        // connection or no first device, the gauge and text keep their previous values.
        if (Rat.getInstance().haveAnyConneect()) {
            final BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice != null) {
                Recipe.newInstance(bleDevice).getBattery(new Battery_CB() {
                    @Override
                    public void onBattery_UI(float batRatio) {
                        // The ratio is scaled to a percentage and shown with no decimals, e.g.
                        // 0.736 gives 73.6, which formats as "74 %"; the gauge itself takes the
                        // raw ratio.
                        NumberFormat format = NumberFormat.getNumberInstance();
                        format.setMaximumFractionDigits(0);
                        percentText.setText(format.format(batRatio * 100) + " %");
                        batteryView.setValue(batRatio);
                    }

                    @Override
                    public void onFail_UI(@NonNull BleException exception) {
                        // 忽略失败
                    }
                });
            }
        }
    }

    private void playClickAnimation(final View view, final Runnable callback) {
        // The keyframes 1 to 0.5 to 1 over 500 ms shrink the view to half size by the midpoint and
        // restore it by the end.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0.5f, 1f).setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view.setScaleX(val);
                view.setScaleY(val);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The action runs here rather than in the click handler, so it starts only after
                // the animation has ended.
                callback.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * The cast is unchecked: T is taken from the field the result is assigned to, so an id whose
     * view has a different type fails with ClassCastException at that assignment.
     */
    private <T extends View> T findView(int id, View view) {
        return (T) view.findViewById(id);
    }

    /**
     * 验证是否可以进行其它操作，主要验证是否有连接设备
     */
    private boolean checkConnected() {
        // Returns true only when Rat reports a connection; otherwise it shows a short toast and
        // returns false so the caller stops.
        boolean flag = false;

        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(getActivity(), "请先连接小蘑菇！", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    private void showUpgradeDialog() {
        // Upgrade is gated only by romPermission and does not call checkConnected.
        if (!romPermission) {
            ToastUtils.showLong("您无权限进行此操作！");
            return;
        }
        new MaterialDialog.Builder(activity)
                .title("提示")
                .content("确定去升级小蘑菇？")
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        // The confirm dialog is replaced by a non-cancelable indeterminate
                        // progress dialog, which blocks input until resetBle reports back through
                        // one of its callbacks.
                        dialog.dismiss();
                        // 开始加载
                        final MaterialDialog progressDialog = new MaterialDialog.Builder(activity)
                                .cancelable(false)
                                .title("请稍等")
                                .progress(true, 0).progressIndeterminateStyle(true)
                                .show();
                        // On success the update page replaces R.id.content in the child manager
                        // and goes on the back stack, so Back returns here. On failure only the
                        // progress dialog is closed.
                        Rat.getInstance().resetBle(new SucFail(){
                            @Override
                            public void onSucceed_UI(@Nullable String mess) {
                                progressDialog.dismiss();
                                getChildFragmentManager().beginTransaction()
                                        .replace(R.id.content, UpdateBleFragment.newInstance())
                                        .addToBackStack(null)
                                        .commit();

                            }

                            @Override
                            public void onFailed_UI(@Nullable String mess) {
                                progressDialog.dismiss();
                                // 忽略失败
                            }
                        });
                    }
                })
                .negativeText("取消")
                .show();
    }

    private void openSleepPage() {
        if (!checkConnected()) return;
        // Added to the back stack so Back pops the sleep page and shows the settings view again.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content, new SleepFragment())
                .addToBackStack(null)
                .commit();
    }

    private void showRenameDialog() {

        if (!checkConnected()) return;
        new MaterialDialog.Builder(activity)
                .title("小蘑菇名字")
                .content("注意:名字不可输入过长。")
                .inputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                .inputRange(2, 20)
                .positiveText("确认修改")
                .input("", "", false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                String name = input.toString();
                                if (name == null || name.equals("")) {
                                    ToastUtils.showLong("name 请填写完整");
                                    return;
                                } else if (name.getBytes().length > 20) {
                                    ToastUtils.showLong("name 字符过长！");
                                    return;
                                }
                                // The name is written only when a first device exists; the success
                                // toast says the device and app must be restarted before the new
                                // name shows.
                                BleDevice dev = Rat.getInstance().getFirstBleDevice();
                                if (dev != null) {
                                    Recipe.newInstance(dev).setBleName(name, new SucFail() {
                                        @Override
                                        public void onSucceed_UI(@Nullable String message) {
                                            ToastUtils.showLong("修改成功！" + "\n" + "重启小蘑菇和app后即可生效");
                                        }

                                        @Override
                                        public void onFailed_UI(@Nullable String message) {
                                            ToastUtils.showLong("修改失败！" + "\n" + "原因：" + message);
                                        }
                                    });
                                }
                            }
                        }).show();
    }

    private void runFixE() {
        if (!checkConnected()) return;
        final BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice != null) {
            // Both outcomes show the device's message as a short toast, and a null message gives
            // an empty toast.
            Recipe.newInstance(bleDevice).Fix_E(new SucFail() {
                @Override
                public void onSucceed_UI(@Nullable String message) {
                    Toast.makeText(getActivity(), message == null ? "" : message,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed_UI(@Nullable String message) {
                    Toast.makeText(getActivity(), message == null ? "" : message,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showBleInfo() {
        if (!checkConnected()) return;
        // The dialog is shown before getWindow and setContentView, because the custom layout
        // replaces the content of an already created window. Clearing the two flags makes the
        // window focusable and able to use the input method.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setContentView(R.layout.dialog_ble_info);

        final TextView hardVersionText = (TextView) window.findViewById(R.id.tv_hard);
        final TextView romVersionText = (TextView) window.findViewById(R.id.tv_rom);
        final TextView softVersionText = (TextView) window.findViewById(R.id.tv_soft);

        final BleDevice ble = Rat.getInstance().getFirstBleDevice();
        if (ble != null) {
            // The three version requests are sent independently, and each fills its own TextView
            // when its reply arrives, in no fixed order. A failure leaves that field as the layout
            // set it, and a null message prints as "null".
            Recipe.newInstance(ble).getHardVersion(new SucFail() {
                @Override
                public void onSucceed_UI(@Nullable String message) {
                    hardVersionText.setText("" + message);
                }

                @Override
                public void onFailed_UI(@Nullable String message) {
                    // 忽略失败
                }
            });
            Recipe.newInstance(ble).getSolidVersion(new SucFail() {
                @Override
                public void onSucceed_UI(@Nullable String message) {
                    romVersionText.setText("" + message);
                }

                @Override
                public void onFailed_UI(@Nullable String message) {
                    // 忽略失败
                }
            });
            Recipe.newInstance(ble).getCodeVersion(new CodeV_CB() {
                @Override
                public void onVersionCode_UI(String name, int version) {
                    softVersionText.setText("" + name);
                }

                @Override
                public void onFail_UI(@NonNull BleException exception) {
                    // 忽略失败
                }
            });
        }
    }


}
