package com.evnelor.app.blemulti.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.exception.ScanException;
import com.evnelor.app.blemulti.interfaces.Scan_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;

import java.util.ArrayList;

/**
 * Scans while shown and lists each named device once. A tap connects it (update mode when
 * forUpdate) and tells the listener on success.
 */
public class ScanBleFragment extends TitleFragment {

    public interface ConnListener {
        void onSuccesss();
    }

    ConnListener listener;
    boolean forUpdate;
    boolean scanning;
    Button scanButton;
    DeviceAdapter adapter;
    MaterialDialog connectDialog;

    public static ScanBleFragment newInstance(boolean forUpdate) {
        ScanBleFragment fragment = new ScanBleFragment();
        Bundle args = new Bundle();
        args.putBoolean("forUpdate", forUpdate);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ConnListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null) {
            if (getParentFragment() instanceof ConnListener) {
                listener = (ConnListener) getParentFragment();
            } else if (context instanceof ConnListener) {
                listener = (ConnListener) context;
            }
        }
    }

    @Override
    public String getTitle() {
        return "扫描设备";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_scan_ble, container, false);
        forUpdate = getArguments() != null && getArguments().getBoolean("forUpdate");
        scanButton = (Button) v.findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanning) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DeviceAdapter();
        adapter.bindToRecyclerView(rv);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter ada, View view, int position) {
                connect(adapter.getData().get(position));
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScan();
    }

    void startScan() {
        adapter.setNewData(new ArrayList<BluetoothDevice>());
        try {
            scanning = Rat.getInstance().startScan(new Scan_CB() {
                @Override
                public void onLeScan(BluetoothDevice bd) {
                    if (TextUtils.isEmpty(bd.getName())) return;
                    for (BluetoothDevice d : adapter.getData()) {
                        if (d.getAddress().equals(bd.getAddress())) return;
                    }
                    adapter.getData().add(bd);
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (ScanException e) {
            scanning = false;
            String msg = e.getOb_ble() == null ? e.getMessage() : e.getOb_ble().msg();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
        scanButton.setText(scanning ? "停止扫描" : "扫描");
    }

    void stopScan() {
        if (scanning) {
            Rat.getInstance().stopScan();
            scanning = false;
        }
        scanButton.setText("扫描");
    }

    void connect(BluetoothDevice device) {
        stopScan();
        connectDialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .title("正在连接小蘑菇...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        SucFail cb = new SucFail() {
            @Override
            public void onSucceed_UI(@Nullable String msg) {
                connectDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "连接成功！", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onSuccesss();
                }
            }

            @Override
            public void onFailed_UI(@Nullable String error) {
                connectDialog.dismiss();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "连接失败：" + (error == null ? "" : error), Toast.LENGTH_SHORT).show();
            }
        };
        if (forUpdate) {
            Rat.getInstance().connectDevice_Update(device.getAddress(), cb);
        } else {
            Rat.getInstance().connectDevice_Normal(false, device.getAddress(), cb);
        }
    }

    /**
     * Rows show the device name and address.
     */
    class DeviceAdapter extends BaseQuickAdapter<BluetoothDevice, BaseViewHolder> {

        DeviceAdapter() {
            super(R.layout.rv_ble_scan_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, BluetoothDevice item) {
            helper.setText(R.id.tv_title, item.getName());
            helper.setText(R.id.tv_mac, item.getAddress());
        }
    }
}
