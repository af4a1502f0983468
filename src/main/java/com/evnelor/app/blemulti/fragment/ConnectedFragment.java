/*
 * Lists the devices that Rat reports as connected and lets the user disconnect one. A tap opens a
 * confirm dialog; on confirm the device at the tapped position is taken from Rat's current list,
 * disconnected by MAC address, and the list is refreshed. A subscription made in onViewCreated
 * refreshes the list on some Bluetooth state changes and is cancelled in onDestroyView.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.ble.OB_Ble;
import com.evnelor.app.blemulti.util.ViewUtil;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ConnectedFragment extends TitleFragment {

    QuickAdapter adapter;
    Subscription subscription;

    /**
     * Created with the fragment, so posted work runs on the looper of the thread that constructs
     * it.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.connected, null);
        RecyclerView rv = ViewUtil.findView(inflate, R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with no rows and fills only when refreshMsg hands it a list.
        adapter = new QuickAdapter();
        adapter.bindToRecyclerView(rv);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter ada, View v, final int position) {
                new MaterialDialog.Builder(getActivity())
                        .title("提示")
                        .content("确定断开连接？")
                        .negativeText("取消")
                        .positiveText("确定")

                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                try {
                                    // The position is looked up again in Rat's list, so it picks
                                    // the right device only while that list has the same order as
                                    // the rows shown.
                                    BleDevice device = Rat.getInstance().getConnectedDevice().get(position);
                                    Rat.getInstance().disConnectDevice(device.get_macAddress());

                                    // The refresh is posted to run after the dialog callback
                                    // returns rather than inside it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshMsg();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any failure in the lookup or the disconnect is printed, and
                                    // the list is refreshed.
                                    e.printStackTrace();
                                    refreshMsg();
                                }
                            }
                        }).show();

            }
        });


        return inflate;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each emitted object is cast to OB_Ble; any other type would throw in the cast.
        subscription = Rat.getInstance().Obserable_Ble().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                OB_Ble bs = (OB_Ble) o;
                onBleStateChanged(bs);
            }

            // Only the OFF, Conn_No_GPS and Conn_No_Location states refresh the list; every other
            // state is ignored.
            public void onBleStateChanged(OB_Ble bs) {
                if (bs == OB_Ble.OFF) {
                    refreshMsg();
                } else if (bs == OB_Ble.Conn_No_GPS) {
                    refreshMsg();
                } else if (bs == OB_Ble.Conn_No_Location) {
                    refreshMsg();
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops state callbacks once the view is gone, since refreshMsg writes to this view's
        // adapter.
        subscription.unsubscribe();
    }

    @Override
    public String getTitle() {
        return "连接上的设备";
    }


    /**
     * Replaces all adapter rows with Rat's current connected list.
     */
    public void refreshMsg() {
        List<BleDevice> deviceList = Rat.getInstance().getConnectedDevice();
        adapter.setNewData(deviceList);
    }

    public class QuickAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {

        public QuickAdapter() {
            super(R.layout.rv_ble_scan_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, BleDevice item) {
            helper.setText(R.id.tv_title, item.getDeviceName());
            helper.setText(R.id.tv_mac, item.get_macAddress());
        }
    }
}
