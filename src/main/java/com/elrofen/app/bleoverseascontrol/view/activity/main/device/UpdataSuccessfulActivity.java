/*
 * Shows the upgrade success message, choosing Bluetooth texts when the "type" extra is "0" and
 * controller texts for any other value, as passed on by DeviceUpdateActivity.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main.device;

import android.view.View;
import android.widget.TextView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.baseapp.view.activity.BaseActivity;

public class UpdataSuccessfulActivity extends BaseActivity {

    private TextView tv_successful_title;
    private TextView tv_title;
    private TextView tv_successful_content;

    @Override
    protected void findView() {
        tv_successful_title = findViewById(R.id.tv_successful_title);
        tv_title = findViewById(R.id.tv_title);
        tv_successful_content = findViewById(R.id.tv_successful_content);

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        // Uses the same "0"/other split as DeviceUpdateActivity, so both screens agree on which
        // update finished.
        String type = getIntent().getStringExtra("type");
        if (type.equals("0")){//蓝牙更新
            tv_title.setText(R.string.ble_update);
            tv_successful_title.setText(R.string.ble_update_success);
            tv_successful_content.setText(R.string.ble_updated_msg);
        }else{//控制器更新
            tv_title.setText(R.string.control_update);
            tv_successful_title.setText(R.string.control_update_success);
            tv_successful_content.setText(R.string.control_updated_msg);
        }

    }

    /**
     * Has the signature a layout onClick attribute needs; it only closes this screen.
     */
    public void back(View view) {
        finish();
    }

    @Override
    protected int getResId() {
        return R.layout.activity_layout_updatasuccessful;
    }
}
