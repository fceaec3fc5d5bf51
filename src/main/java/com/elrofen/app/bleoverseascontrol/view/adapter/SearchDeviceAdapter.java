/*
 * Lists devices found by a scan as BlueCarBean entries. Each row shows the name part before the
 * first colon, an image chosen by type and the sn. Tapping a row's connect image reports the row
 * view and its current layout position to the listener. Only rows bound after setOnItemListener
 * get that click handler, so the listener should be set before the list is shown.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.BlueCarBean;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviceAdapter extends RecyclerView.Adapter<SearchDeviceAdapter.ViewHolder> {
    private Context context;
    /**
     * The initial empty list is replaced by the constructor argument, which may be null;
     * getItemCount then reports zero.
     */
    private List<BlueCarBean> list = new ArrayList<>();

    public SearchDeviceAdapter(Context context, List<BlueCarBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device_find, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        BlueCarBean blueCarBean = list.get(position);
        // Only the part before the first colon is shown; for example, "AB:12" shows "AB", and a
        // name with no colon shows whole.
        String[] split = blueCarBean.getName().split(":");
        holder.tvName.setText(split[0]);
        // Only the exact type "S200T" gets the 200 image; any other type gets the 500 image.
        if (blueCarBean.getType().equals("S200T")) {
            holder.iv_car.setImageResource(R.mipmap.car_brand_200);
        } else {
            holder.iv_car.setImageResource(R.mipmap.car_brand_500);
        }
        holder.tvMac.setText(blueCarBean.getSn());
        if (mOnItemListener != null) {
            holder.ivConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than bind time, so it still matches
                    // the row after items have moved.
                    int layoutPosition = holder.getLayoutPosition();
                    mOnItemListener.onItemClick(holder.itemView, layoutPosition);
                }
            });
        }
    }

    @Override
    public int getItemCount() {


        return list == null ? 0 : list.size();
    }

    private onItemClick mOnItemListener;

    public void setOnItemListener(onItemClick listener) {
        this.mOnItemListener = listener;
    }

    public interface onItemClick {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvMac;
        ImageView ivConnect, iv_car;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name);
            tvMac = view.findViewById(R.id.tv_mac);
            ivConnect = view.findViewById(R.id.iv_connect);
            iv_car = view.findViewById(R.id.iv_car);
        }
    }
}
