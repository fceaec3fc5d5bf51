/*
 * Lists the account's cars from the server and leads to adding a car, settings, device management,
 * or the control screen of a tapped car. initData builds the list and adapter, shows a loading
 * dialog and calls requestUserCarList. Its callback refills the shared list in place and notifies
 * the adapter. The same request runs again when an unbind event arrives. Failures branch on the
 * server code: one ends the session and opens the foreign or domestic login screen, as
 * DebugInfo.isForeign chooses; two fetch the RSA key again and retry; any other shows a toast.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.main;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.CarInformation;
import com.elrofen.app.bleoverseascontrol.bean.DebugInfo;
import com.elrofen.app.bleoverseascontrol.bean.PersonalInfo;
import com.elrofen.app.bleoverseascontrol.bean.event.BleDevRequestConEvent;
import com.elrofen.app.bleoverseascontrol.bean.event.NotificationControlFinish;
import com.elrofen.app.bleoverseascontrol.data.AccountData;
import com.elrofen.app.bleoverseascontrol.data.CarRunState;
import com.elrofen.app.bleoverseascontrol.policy.http.UserHttpManager;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnGetRsaBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.OnUserCarInfoBack;
import com.elrofen.app.bleoverseascontrol.policy.http.back.user.OnUserInfoBack;
import com.elrofen.app.bleoverseascontrol.util.ToastUtils;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.login.LoginForeignActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.add.SearchDeviceActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.ControlActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.UserSetActivity;
import com.elrofen.app.bleoverseascontrol.view.activity.user.config.DevicedManagerActivity;
import com.elrofen.app.bleoverseascontrol.view.adapter.ShowCarDistanceAdapter;
import com.elrofen.app.bleoverseascontrol.view.dialog.LoadDialog;
import com.elrofen.baseapp.utils.ActivityManagerUtils;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;
import com.elrofen.baseapp.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen: the account's cars; a tap opens the car's control screen.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView rcy_car;
    private TextView tv_empty;
    private TextView tv_add, tv_set, tv_device_manager;
    /**
     * This is the same instance the adapter holds. It is cleared and refilled but never replaced,
     * so the adapter always sees the current rows.
     */
    private List<CarInformation.DataBeanX.DataBean> list;
    private ShowCarDistanceAdapter adapter;
    /**
     * Holds the dialog from the latest showProgressDialog call, and hideProgressDialog closes only
     * that one.
     */
    private Dialog loadDialog;

    @Override
    protected void findView() {
        rcy_car = findViewById(R.id.rcy_car);
        tv_empty = findViewById(R.id.tv_empty);
        tv_add = findViewById(R.id.tv_add);
        tv_set = findViewById(R.id.tv_set);
        tv_device_manager = findViewById(R.id.tv_device_manager);
    }

    @Override
    protected void initData() {
        list = new ArrayList<>();
        // The adapter reads this list directly, so it must exist before requestUserCarList can
        // fill it.
        adapter = new ShowCarDistanceAdapter(this, list);
        // The listener is set before the first rows are bound, as the adapter needs.
        adapter.setOnItemListener(new ShowCarDistanceAdapter.onItemClick() {
            @Override
            public void onItemClick(View view, int position, String imei) {
                // position indexes the list the adapter was built from. The name and model come
                // from device_info, while the serial comes from the imei the adapter passes in.
                CarInformation.DataBeanX.DataBean.DeviceInfoBean info = list.get(position).getDevice_info();
                BlueCarBean bean = new BlueCarBean();
                bean.setName(info.getName());
                bean.setSn(imei);
                bean.setType(info.getDevice_model());
                Intent intent = new Intent(MainActivity.this, ControlActivity.class);
                // ControlActivity reads this extra as a Parcelable and scans for the car by its
                // name.
                intent.putExtra("carInformation", bean);
                startActivity(intent);
            }
        });
        rcy_car.setLayoutManager(new LinearLayoutManager(this));
        rcy_car.setAdapter(adapter);
        // The dialog stays up until requestUserCarList ends. Every final branch calls
        // hideProgressDialog, including the toast after a failed key fetch, and a successful key
        // fetch ends in another request that hides it.
        showProgressDialog(getString(R.string.get_dev_info));
        requestUserCarList();
    }

    @Override
    protected void initView() {
        tv_add.setOnClickListener(this);
        tv_set.setOnClickListener(this);
        tv_device_manager.setOnClickListener(this);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_main;
    }

    @Override
    public void onClick(View view) {
        // Only the three views wired in initView reach this switch. Any other id does nothing.
        switch (view.getId()) {
            case R.id.tv_add:
                startActivity(new Intent(this, SearchDeviceActivity.class));
                break;
            case R.id.tv_set:
                startActivity(new Intent(this, UserSetActivity.class));
                break;
            case R.id.tv_device_manager:
                startActivity(new Intent(this, DevicedManagerActivity.class));
                break;
        }
    }

    /**
     * Posted when a car has been unbound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationControlFinish(NotificationControlFinish event) {
        // This refresh shows no loading dialog, though the callbacks still call hideProgressDialog
        // on the last dialog kept.
        requestUserCarList();
    }

    private void requestUserCarList() {
        UserHttpManager.requestGetUserCarInfo(new OnUserCarInfoBack() {
            @Override
            public void backSuccess(List<CarInformation.DataBeanX.DataBean> dataBeans) {
                hideProgressDialog();
                list.clear();
                // The whole server list replaces the old rows, so a car unbound elsewhere
                // disappears after this refresh.
                list.addAll(dataBeans);
                adapter.notifyDataSetChanged();
                // The empty view is set after the update, so an account with no cars shows
                // tv_empty instead of a blank list.
                tv_empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                // signed in: load the account's info (AccountData.info) for the account screens
                UserHttpManager.requestGetUserInfo(new OnUserInfoBack() {
                    @Override
                    public void backSuccess(List<PersonalInfo> info) {
                    }

                    @Override
                    public void backFail(int code, String msg) {
                    }
                });
            }

            @Override
            public void backFail(int code, String msg) {
                if (code == 100010) {
                    // session over: log out and sign in again
                    hideProgressDialog();
                    // The logout state is saved first, so it is stored even though every screen is
                    // about to close.
                    SharedPreferencesUtils.getInstance(MainActivity.this).save("login_state", "logout");
                    AccountData.info = null;
                    // finishAllActivity closes the tracked screens. This activity still starts the
                    // login screen itself and only then finishes.
                    ActivityManagerUtils.finishAllActivity();
                    if (CarRunState.isConnect) {
                        // Only while a scooter is connected, this posts code 1 with no address.
                        // That is the same request ControlActivity uses to drop the link, so the
                        // Bluetooth connection does not outlive the session.
                        EventBus.getDefault().post(new BleDevRequestConEvent(1, null));
                    }
                    if (DebugInfo.isForeign) {
                        startActivity(new Intent(MainActivity.this, LoginForeignActivity.class));
                    } else {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    }
                    // finish comes after startActivity, so the login screen is already launched
                    // when this one closes.
                    finish();
                } else if (code == 100006 || code == 100009) {
                    // fetch the RSA key again, then retry
                    MyApplication.requestGetRsa(new OnGetRsaBack() {
                        @Override
                        public void backSuccess(int code, int status, String publicKey) {
                            // Retries the whole request with the new key, and the loading dialog
                            // stays up until that retry ends.
                            requestUserCarList();
                        }

                        @Override
                        public void backFail(int code, String error) {
                            hideProgressDialog();
                            // Here the key could not be fetched again, so the list stays as it was
                            // and only a toast appears.
                            ToastUtils.showToastView(MainActivity.this, getString(R.string.get_list_fail));
                        }
                    });
                } else {
                    hideProgressDialog();
                    // Any other code leaves the current rows and the empty view unchanged.
                    ToastUtils.showToastView(MainActivity.this, getString(R.string.get_list_fail));
                }
            }
        });
    }

    public void showProgressDialog(String msg) {
        // Keeps the dialog that LoadDialog creates, so hideProgressDialog can close it later.
        loadDialog = LoadDialog.createLoadingDialog(this, msg);
    }

    public void hideProgressDialog() {
        // Closes the dialog kept in loadDialog, which is the one from the most recent
        // showProgressDialog.
        LoadDialog.closeDialog(loadDialog);
    }
}
