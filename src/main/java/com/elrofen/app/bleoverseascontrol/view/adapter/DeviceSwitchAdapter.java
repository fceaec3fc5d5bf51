/*
 * Shows the devices the user can switch between, each row with an image chosen by model, the name
 * and the imei. The row whose imei equals the value given to setCurrentSn is highlighted.
 * setCurrentSn only stores the value, so rows pick it up when they are next bound and the caller
 * must notify the adapter after changing it. Tapping a row sends its position and imei to the
 * listener set by setOnItemListener.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.CarInformation;

import java.util.List;

public class DeviceSwitchAdapter extends RecyclerView.Adapter<DeviceSwitchAdapter.DeviceSwitchHolder> {
    private Context mContext;
    private List<CarInformation.DataBeanX.DataBean> list;
    /**
     * Imei of the current device; null until setCurrentSn is called.
     */
    private String imei;

    public DeviceSwitchAdapter(List<CarInformation.DataBeanX.DataBean> list, Context context) {
        this.list = list;
        this.mContext = context;
    }

    @Override
    public DeviceSwitchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceSwitchHolder(LayoutInflater.from(mContext).inflate(R.layout.item_switch_car_information, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceSwitchHolder holder, int position) {
        CarInformation.DataBeanX.DataBean.DeviceInfoBean dataBean = list.get(position).getDevice_info();
        // Only the exact model string "ES500A-B2C" gets the 500 image; every other model, in any
        // spelling or case, gets the 200 image.
        if (!list.get(position).getDevice_info().getDevice_model().equals("ES500A-B2C")) {
            holder.imageView2.setImageResource(R.mipmap.car_brand_200);
        } else {
            holder.imageView2.setImageResource(R.mipmap.car_brand_500);
        }
        // A null current imei never matches, so no row is highlighted. Other rows get the layout's
        // look back, as a recycled row may carry the highlight.
        if (dataBean.getImei().equals(imei)) {
            // setTextSize with a single float takes scaled pixels, so the highlight is 18sp
            // against 16sp for the other rows.
            holder.tv_name.setTextSize(18);
            holder.tv_name.setTextColor(Color.parseColor("#004BDC"));
        } else {
            holder.tv_name.setTextSize(16);
            holder.tv_name.setTextColor(Color.parseColor("#333333"));
        }

        holder.tv_name.setText(dataBean.getName());
        holder.tv_title.setText(dataBean.getImei());
        // The whole row is the tap target; position is the value captured at this bind.
        holder.cl_switch_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemListener != null) {
                    mOnItemListener.onItemClick(position, dataBean.getImei());
                }
            }
        });
    }

    /**
     * Takes effect only on rows bound afterwards, for example after notifyDataSetChanged; no
     * refresh is triggered here.
     */
    public void setCurrentSn(String imei) {
        this.imei = imei;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class DeviceSwitchHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_title;
        ConstraintLayout cl_switch_view;
        ImageView imageView2;

        public DeviceSwitchHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_title = itemView.findViewById(R.id.tv_titile);
            cl_switch_view = itemView.findViewById(R.id.cl_switch_view);
            imageView2 = itemView.findViewById(R.id.imageView2);
        }
    }

    private onItemClick mOnItemListener;

    public void setOnItemListener(onItemClick listener) {
        this.mOnItemListener = listener;
    }

    public interface onItemClick {
        void onItemClick(int position, String imei);
    }
}
