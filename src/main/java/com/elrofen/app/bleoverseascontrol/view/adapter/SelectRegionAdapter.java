/*
 * Lists countries by English name, grouped under a letter header. A row shows its header text only
 * when it is the first row whose head string starts with that character, so the list is expected
 * to be sorted by head string. Tapping a country name reports its position to the listener set by
 * setOnItemClickListener. Rows bound before a listener is set have no click handler.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.CountryBean;

import java.util.List;

public class SelectRegionAdapter extends RecyclerView.Adapter<SelectRegionAdapter.ViewHolder> {

    private List<CountryBean> list;
    private Context context;

    public SelectRegionAdapter(Context context, List<CountryBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_region, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // For example, with heads "A", "A", "B": row 0 has section 'A' and the first 'A' row is 0,
        // so its header shows. Row 1 also maps to 0, so its header hides. Row 2 is the first 'B',
        // so its header shows.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.tvInitial.setVisibility(View.VISIBLE);
            viewHolder.tvInitial.setText(list.get(position).getHeadStr());
        } else {
            viewHolder.tvInitial.setVisibility(View.GONE);
        }
        viewHolder.tvRegion.setText(list.get(position).getName_en());
        if (listener != null) {
            viewHolder.tvRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured at this bind.
                    listener.onItemClick(position);
                }
            });
        }
    }

    public int getSectionForPosition(int position) {
        // The section is the int code of the head string's first char; the head string must not be
        // empty, as charAt(0) would throw.
        return list.get(position).getHeadStr().charAt(0);
    }

    /**
     * 返回首字母与section相同的第一个位置，没有则返回-1
     */
    public int getPositionForSection(int section) {
        // A linear scan from the top, so each bind can cost one pass over the whole list.
        for (int position = 0; position < getItemCount(); position++) {
            if (list.get(position).getHeadStr().toUpperCase().charAt(0) == section) {
                return position;
            }
        }
        return -1;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRegion, tvInitial;
        private RecyclerView rvCountry;

        public ViewHolder(View view) {
            super(view);
            tvInitial = view.findViewById(R.id.tv_initial);
            tvRegion = view.findViewById(R.id.tv_region);
        }
    }


    //点击监听
    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }

}
