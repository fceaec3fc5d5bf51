/*
 * Shows a list of update entries, each as two text lines holding the update state and the update
 * content from an UpdateContentBean. There is no click handling, and the list passed in is read as
 * it stands on every bind.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.UpdateContentBean;

import java.util.ArrayList;
import java.util.List;

public class UpdateContentAdapter extends RecyclerView.Adapter<UpdateContentAdapter.ViewHolder> {
    private Context context;
    /**
     * The empty ArrayList is replaced by the constructor argument, and getItemCount calls size()
     * directly, so that argument must not be null.
     */
    private List<UpdateContentBean> beans = new ArrayList<>();

    public UpdateContentAdapter(Context context, List<UpdateContentBean> beans) {
        this.context = context;
        this.beans = beans;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_update_content, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Both texts are set on every bind, so a recycled row never keeps the previous entry's
        // text.
        UpdateContentBean bean = beans.get(position);
        holder.tvUpdateState.setText(bean.getUpdateState());
        holder.tvUpdateContent.setText(bean.getUpdateContent());
    }

    @Override
    public int getItemCount() {

        return beans.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvUpdateState;
        TextView tvUpdateContent;

        public ViewHolder(View view) {
            super(view);
            tvUpdateContent = view.findViewById(R.id.tv_update_content);
            tvUpdateState = view.findViewById(R.id.tv_update_state);
        }
    }
}
