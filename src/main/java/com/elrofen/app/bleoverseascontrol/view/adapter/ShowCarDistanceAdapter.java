/*
 * Lists the user's devices by name, with an image chosen by model, for a screen where the user
 * picks one. A tap on a row reports the row view, its current layout position and that entry's
 * device imei to the listener set by setOnItemListener. The handler is attached only when a
 * listener exists at bind time.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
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

public class ShowCarDistanceAdapter extends RecyclerView.Adapter<ShowCarDistanceAdapter.ViewHolder> {


    private Context context;
    /**
     * May be null, in which case getItemCount returns zero; binding needs each entry to have
     * device info.
     */
    private List<CarInformation.DataBeanX.DataBean> list;

    public ShowCarDistanceAdapter(Context context, List<CarInformation.DataBeanX.DataBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_car_show_distance, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {


        holder.tvShowDistance.setText(list.get(position).getDevice_info().getName());
        // An exact match on "ES500A-B2C" picks the 500 image; any other model gets the 200 image.
        if (!list.get(position).getDevice_info().getDevice_model().equals("ES500A-B2C")) {
            holder.ivShow.setImageResource(R.mipmap.car_brand_200);
        } else {
            holder.ivShow.setImageResource(R.mipmap.car_brand_500);
        }

        if (mOnItemListener != null) {
            holder.clShowDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time and used to look up the imei, so the
                    // reported entry is the one at that row now.
                    int layoutPosition = holder.getLayoutPosition();
                    mOnItemListener.onItemClick(holder.itemView, layoutPosition, list.get(layoutPosition).getDevice_info().getImei());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvShowDistance;
        ImageView ivShow;
        ConstraintLayout clShowDistance;

        public ViewHolder(View view) {
            super(view);
            ivShow = view.findViewById(R.id.iv_show);
            tvShowDistance = view.findViewById(R.id.tv_show_distance);
            clShowDistance = view.findViewById(R.id.cl_show_distance);
        }
    }

    private onItemClick mOnItemListener;

    public void setOnItemListener(onItemClick listener) {
        this.mOnItemListener = listener;
    }

    public interface onItemClick {
        void onItemClick(View view, int position, String imei);
    }
}
