/*
 * Shows the images picked for upload. Row 0 is always an add button, and every later row shows a
 * Uri from the list. Tapping the add button calls the listener set through setListener with
 * position 0; the other rows have no click handling. The element at index 0 is never read, so
 * callers keep a placeholder there and store the images from index 1 on.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;

import java.util.ArrayList;
import java.util.List;

public class UploadImgListAdapter extends RecyclerView.Adapter<UploadImgListAdapter.ViewHolder> {

    private Context context;
    /**
     * Elements from index 1 onward must be Uri, since they are cast on bind.
     */
    private List<Object> list = new ArrayList<>();

    public UploadImgListAdapter(Context context, List<Object> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout params on the item layout's root are not applied.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_upload_photo, null));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (position == 0) {
            holder.ivPhoto.setBackgroundResource(R.mipmap.upload_img);
            holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Called with no null check, so setListener must run before the add button can
                    // be tapped.
                    listener.click(view, position);
                }
            });
        } else {
            holder.ivPhoto.setImageURI((Uri) list.get(position));
        }
        // Holders are never recycled, so a view set up as the add button is never reused for a
        // photo row or the reverse; each row gets a fresh holder.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;

        public ViewHolder(View view) {
            super(view);
            ivPhoto = view.findViewById(R.id.iv_photo);
        }
    }

    OnClickListener listener;

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void click(View view, int position);
    }
}
