/*
 * Lists the user's bound devices from a server request and lets the user unbind one or open the
 * device search screen. onResume shows a loading dialog and calls requestUserCarList, which fills
 * the list that backs the adapter. The adapter's item callback passes an imei and a row position
 * to requestRemoveCar. Both requests react to certain failure codes by fetching the RSA key again
 * through MyApplication and then sending themselves again. The list request also has one code that
 * clears the login state and opens a login screen. loadDialog is replaced on each
 * showProgressDialog call and closed by hideProgressDialog.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.user.config;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.CarInformation;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.bean.DeviceIsBanding;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.NotificationControlFinish;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnUserCarInfoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnBandingDevice;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.add.SearchDeviceActivity;
import com.elrofen.app.bleoverseascontrol.view.adapter.DeviceManagerAdapter;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.ActivityManagerUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DevicedManagerActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * The same instance is handed to the adapter, so it is always changed in place (clear, addAll,
     * remove) and followed by a notify call rather than replaced.
     */
    private List<CarInformation.DataBeanX.DataBean> list;
    private DeviceManagerAdapter adapter;
    private TextView toolbar_tv_title;
    private ImageView ivDeviceAdd;
    private Dialog loadDialog;


    @Override
    protected int getResId() {
        return R.layout.activity_deviced_manager;
    }

    @Override
    protected void findView() {
        recyclerView = findViewById(R.id.rcy_deviced);
        toolbar_tv_title = findViewById(R.id.tv_title);
        ivDeviceAdd = findViewById(R.id.iv_device_add);
    }

    @Override
    protected void initData() {
        list = new ArrayList<>();
        adapter = new DeviceManagerAdapter(list, DevicedManagerActivity.this);
        adapter.setOnItemListener(new DeviceManagerAdapter.onItemClick() {
            @Override
            public void onItemClick(String imei, int position) {
                // The adapter supplies the device's imei and its row index; the index is later
                // used directly to remove the row from list.
                requestRemoveCar(imei, position);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(DevicedManagerActivity.this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        toolbar_tv_title.setText(R.string.device_manager);
        ivDeviceAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DevicedManagerActivity.this, SearchDeviceActivity.class);
                startActivity(intent);
                // Closes this screen after starting the search screen, so going back from search
                // does not land here.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, so the list is reloaded each
        // time. Every final branch of the callbacks below closes this dialog.
        showProgressDialog(getString(R.string.get_dev_info));
        requestUserCarList();
    }

    private void requestUserCarList() {
        UserHttpManager.requestGetUserCarInfo(new OnUserCarInfoBack() {
            @Override
            public void backSuccess(List<CarInformation.DataBeanX.DataBean> dataBeans) {
                hideProgressDialog();
                // An empty response leaves whatever the list already showed and only shows a
                // toast.
                if (dataBeans.size() != 0) {
                    list.clear();
                    list.addAll(dataBeans);
                    adapter.notifyDataSetChanged();
                } else
                    ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.not_dev));
            }

            @Override
            public void backFail(int code, String msg) {
                // On 100010 the code stores "logout" under login_state, nulls AccountData.info,
                // finishes every activity and then starts a login screen. DebugInfo.isForeign
                // chooses which login screen.
                if (code == 100010) {
                    // log out and return to the login screen
                    hideProgressDialog();
                    SharedPreferencesUtils.getInstance(DevicedManagerActivity.this).save("login_state", "logout");
                    AccountData.info = null;
                    ActivityManagerUtils.finishAllActivity();
                    if (CarRunState.isConnect) {
                        // Posted only while CarRunState.isConnect is true, with the values 1 and
                        // null.
                        EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
                    }

                    if (DebugInfo.isForeign) {
                        startActivity(new Intent(DevicedManagerActivity.this, LoginForeignActivity.class));
                    } else {
                        startActivity(new Intent(DevicedManagerActivity.this, LoginActivity.class));
                    }
                    finish();
                } else if (code == 100006 || code == 100009) {
                    // fetch the RSA key again, then retry
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            // Sends the same list request again. The dialog opened in onResume
                            // stays up until that request's own callbacks close it.
                            requestUserCarList();
                        }

                        @Override
                        public void backFail(int code, String error) {
                            hideProgressDialog();
                            ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.get_list_fail));
                        }
                    });
                } else {
                    hideProgressDialog();
                    ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.get_list_fail));
                }
            }
        });
    }


    private void requestRemoveCar(final String imei, final int postion) {
        UserHttpManager.requestRemoveCar(imei, new OnBandingDevice() {

            @Override
            public void backSuccess(DeviceIsBanding deviceIsBanding) {
                hideProgressDialog();
                // A value of 0 from getE() is treated as a successful unbind; any other value only
                // shows a failure toast.
                if (deviceIsBanding.getE() == 0) {
                    list.remove(postion);
                    // notifyItemRemoved animates the removed row, and the range change rebinds the
                    // rows that moved up. For example, removing position 1 from 4 items leaves 3,
                    // so the range is (1, 2), covering positions 1 and 2.
                    adapter.notifyItemRemoved(postion);
                    adapter.notifyItemRangeChanged(postion, list.size() - postion);
                    ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.unbind_succcess));
                    NotificationControlFinish notificationControlFinish = new NotificationControlFinish(imei);
                    // Carries the unbound imei so that event subscribers can react to that
                    // specific device being removed.
                    EventBus.getDefault().post(notificationControlFinish);
                } else {
                    ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.operate_fail));
                }

            }

            @Override
            public void backFail(int code, String error) {
                // Only 100006 triggers a key refetch here, while the list request also uses
                // 100009. The retry reuses the same imei and position.
                if (code == 100006) {
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            requestRemoveCar(imei,postion);
                        }

                        @Override
                        public void backFail(int code, String error) {
                            ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.http_request_fail));
                        }
                    });
                }else {
                    ToastUtils.showToastView(DevicedManagerActivity.this, getString(R.string.http_request_fail));
                }
            }
        });
    }

    public void showProgressDialog(String msg) {
        // Each call creates a new dialog and overwrites the reference, so hideProgressDialog
        // closes only the most recently created one.
        loadDialog = LoadDialog.createLoadingDialog(this, msg);
    }

    public void hideProgressDialog() {
        LoadDialog.closeDialog(loadDialog);
    }

    /**
     * Public and taking a View, the shape used by an android:onClick attribute in a layout;
     * nothing in this class calls it.
     */
    public void back(View view) {
        finish();
    }
}
