/*
 * Lists the user's bound devices, one row each with its name and mode, taken from each entry's
 * device info. Tapping the arrow image builds a BlueCarBean from that device info and opens
 * DeviceInformationActivity with it as the "bean" extra. Tapping the unbind image only hands the
 * entry's imei and row position to the listener set through setOnItemListener, so the caller does
 * the unbinding and any list refresh. The unbind image is picked on every bind from the saved
 * "language_select" preference.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;
import com.elrofen.app.bleoverseascontrol.bean.CarInformation;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.config.DeviceInformationActivity;
import com.elrofen.baseapp.utils.SharedPreferencesUtils;

import java.util.List;

//设备管理
public class DeviceManagerAdapter extends RecyclerView.Adapter<DeviceManagerAdapter.DeviceViewHolder> {
    private Context mContext;
    /**
     * Held by reference and read on every bind and by getItemCount, so changes the caller makes to
     * this list show only after the caller notifies the adapter.
     */
    private List<CarInformation.DataBeanX.DataBean> list;

    public DeviceManagerAdapter(List<CarInformation.DataBeanX.DataBean> list, Context context) {
        this.list = list;
        this.mContext = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_device_manager, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // The click handlers below capture this object, so the arrow tap opens the device this row
        // showed when it was bound.
        CarInformation.DataBeanX.DataBean.DeviceInfoBean deviceInfoBean = list.get(position).getDevice_info();
        holder.tv_name.setText(deviceInfoBean.getName());
        holder.tv_title.setText(deviceInfoBean.getMode());
        holder.iv_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlueCarBean blueCarBean = new BlueCarBean();
                // Device model, imei and name go into the bean's type, sn and name, which is what
                // DeviceInformationActivity receives under the "bean" extra.
                blueCarBean.setType(deviceInfoBean.getDevice_model());
                blueCarBean.setSn(deviceInfoBean.getImei());
                blueCarBean.setName(deviceInfoBean.getName());
                Intent intent = new Intent(mContext, DeviceInformationActivity.class);
                intent.putExtra("bean", blueCarBean);
                mContext.startActivity(intent);
            }
        });
        holder.iv_remove_binding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the tap does nothing. The imei passed here is the entry's
                // own getImei, not the device info's imei used for the arrow tap.
                if (mOnItemListener != null) {
                    mOnItemListener.onItemClick(list.get(position).getImei(), position);
                }
            }
        });
        // The second argument is the default, so "language" means no language was saved and gets
        // the English image, as "en" does. Any other saved code besides en, de and es falls
        // through to the plain image.
        String language_select = (String) SharedPreferencesUtils.getInstance(mContext).getValue("language_select", "language");
        if (language_select.equals("en")) {
            holder.iv_remove_binding.setImageResource(R.mipmap.ic_deviced_en_unbind);
        } else if (language_select.equals("de")) {
            holder.iv_remove_binding.setImageResource(R.mipmap.ic_deviced_ge_unbind);
        } else if (language_select.equals("es")) {
            holder.iv_remove_binding.setImageResource(R.mipmap.ic_deviced_es_unbind);

        } else if (language_select.equals("language")) {
            holder.iv_remove_binding.setImageResource(R.mipmap.ic_deviced_en_unbind);
        } else {
            holder.iv_remove_binding.setImageResource(R.mipmap.ic_deviced_unbind);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_title;
        ImageView imageView2, iv_go, iv_remove_binding;
        TextView tvNewsMore;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_title = itemView.findViewById(R.id.tv_titile);
            imageView2 = itemView.findViewById(R.id.imageView2);
            iv_go = itemView.findViewById(R.id.iv_go);
            iv_remove_binding = itemView.findViewById(R.id.iv_remove_binding);
        }
    }


    private onItemClick mOnItemListener;

    public void setOnItemListener(onItemClick listener) {
        this.mOnItemListener = listener;
    }

    /**
     * Implemented by the screen that owns the list; sn receives the entry's imei and pos the row
     * position captured at bind time.
     */
    public interface onItemClick {
        void onItemClick(String sn, int pos);

    }
}
