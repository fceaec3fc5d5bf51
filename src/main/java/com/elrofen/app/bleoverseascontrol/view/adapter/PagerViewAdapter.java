/*
 * Feeds a ViewPager with one page per available update. Each page shows the version name, the
 * update content, the size in M, and a notice that appears only for forced updates. Pages removed
 * by destroyItem go into mViewCache, and instantiateItem reuses them before it inflates new ones,
 * so every field must be set again each time a page is filled.
 */
package com.elrofen.app.bleoverseascontrol.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.UpdateInformation;

import java.util.LinkedList;
import java.util.List;

public class PagerViewAdapter extends PagerAdapter {
    private List<UpdateInformation.DataBeanX.DataBean> mlist;
    private Context mContext;
    /**
     * Pages the pager has removed, kept for reuse. It grows by one on each destroyItem and shrinks
     * by one on each reuse, taking the oldest first.
     */
    private LinkedList<View> mViewCache = new LinkedList<>();

    public PagerViewAdapter(List<UpdateInformation.DataBeanX.DataBean> mlist, Context mContext) {
        this.mlist = mlist;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View inflate;
        UpdateInformation.DataBeanX.DataBean dataBean = mlist.get(position);
        if (mViewCache.size() == 0) {
            inflate = LayoutInflater.from(mContext).inflate(R.layout.item_update_layout, container, false);
        } else {
            // A reused page still shows the previous update's text and notice state, which is why
            // every field below is set, including hiding the notice in the else branch.
            inflate = mViewCache.removeFirst();
        }
        TextView tv_version_number = inflate.findViewById(R.id.tv_version_number);
        TextView tv_update_content = inflate.findViewById(R.id.tv_update_content);
        TextView tv_update_size = inflate.findViewById(R.id.tv_update_size);
        TextView tv_version_lower = inflate.findViewById(R.id.tv_version_lower);
        // Only the exact string "Y" marks a forced update; null or any other value hides the
        // notice.
        if (dataBean.getIsForce() != null && dataBean.getIsForce().equals("Y")) {
            tv_version_lower.setVisibility(View.VISIBLE);
        } else {
            tv_version_lower.setVisibility(View.GONE);
        }
        tv_version_number.setText(dataBean.getVersionName());
        tv_update_content.setText(mContext.getString(R.string.update_content) + dataBean.getUpdateContent());
        // Shown as the resource prefix, the raw size, then "M"; for example, a size of 12 gives
        // the prefix followed by "12M".
        tv_update_size.setText(mContext.getString(R.string.upgrade_size) + dataBean.getSize() + "M");
        container.addView(inflate);
        return inflate;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        //将移除的View添加到集合中,以便于后续使用
        mViewCache.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }
}
