/*
 * Lists the scooters that BleService reports during an open-ended scan. When the rider taps one,
 * it asks for the Bluetooth key, stores the key in the static BLEConfig.PWD and hands the chosen
 * car to ControlActivity. initData starts the scan with an EventBus request and sets isScanning,
 * and each discovery event appends a row. stopScan sends the stop request at most once, whether
 * the rider picks a car or leaves.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main.add;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevScanEvent;
import com.elrofen.app.bleoverseascontrol.data.BLEConfig;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;
import com.elrofen.app.bleoverseascontrol.view.adapter.SearchDeviceAdapter;
import com.elrofen.app.bleoverseascontrol.view.dialog.BlueInputPassDialog;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Scans for scooters through BleService and opens the control screen for the one chosen, with the
 * Bluetooth key the rider enters.
 */
public class SearchDeviceActivity extends BaseActivity {

    private RecyclerView rcy_search;
    private TextView tv_help;
    private List<BlueCarBean> list;
    private SearchDeviceAdapter adapter;
    /**
     * True from the scan request until the first stopScan. Both the dialog's confirm and onDestroy
     * call stopScan, and this flag keeps the stop request from going out twice.
     */
    private boolean isScanning;

    @Override
    protected void findView() {
        rcy_search = findViewById(R.id.rcy_search);
        tv_help = findViewById(R.id.tv_help);
    }

    @Override
    protected void initData() {
        list = new ArrayList<>();
        adapter = new SearchDeviceAdapter(this, list);
        adapter.setOnItemListener(new SearchDeviceAdapter.onItemClick() {
            @Override
            public void onItemClick(View view, int position) {
                // The dialog gets the bean of the tapped row, and scanning keeps going while the
                // dialog is open.
                showInputDialog(list.get(position));
            }
        });
        rcy_search.setLayoutManager(new LinearLayoutManager(this));
        rcy_search.setAdapter(adapter);
        // No target name: BleService reports every scooter it finds (code 5).
        isScanning = true;
        EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.REQUEST_SCAN_DEV, null));
    }

    @Override
    protected void initView() {
        tv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchDeviceActivity.this, ScanHelpActivity.class));
            }
        });
    }

    @Override
    protected int getResId() {
        return R.layout.activity_search_device;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDevScanEvent(BleDevScanEvent event) {
        // Only list discoveries are used here. Other scan results, such as the ones
        // ControlActivity handles, are ignored.
        if (event.code == BleDevScanEvent.RESULT_DISCOVER_LIST_DEV) {
            // Rows are appended in the order they are found, with no duplicate check here, so a
            // scooter reported twice shows up twice.
            list.add((BlueCarBean) event.obj);
            // The new last index tells the adapter that exactly one row was added at the end.
            adapter.notifyItemInserted(list.size() - 1);
        }
    }

    private void showInputDialog(final BlueCarBean bean) {
        final BlueInputPassDialog dialog = new BlueInputPassDialog(this, getString(R.string.search_input_key));
        dialog.setOnClickCancelListener(new BlueInputPassDialog.OnClickCancelListener() {
            @Override
            public void confirm(String content) {
                // The key lives in a shared static rather than in the intent, so anything that
                // reads it later sees the last key confirmed here. The entered text is stored as
                // it is, with no check.
                BLEConfig.PWD = content;
                dialog.dismiss();
                // Stopped here, not in onDestroy: that runs after ControlActivity has started its own scan.
                stopScan();
                Intent intent = new Intent(SearchDeviceActivity.this, ControlActivity.class);
                intent.putExtra("carInformation", bean);
                startActivity(intent);
                // Finishing removes the scan list, so going back from the control screen does not
                // return to it.
                finish();
            }

            @Override
            public void cancel() {
            }
        });
        dialog.show();
    }

    private void stopScan() {
        if (isScanning) {
            isScanning = false;
            EventBus.getDefault().post(new BleDevScanEvent(BleDevScanEvent.REQUEST_STOP_SCAN_DEV, null));
        }
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers leaving without picking a car. After a confirm, isScanning is already false, so
        // nothing is posted.
        stopScan();
        super.onDestroy();
    }
}
