/*
 * Shows the update entries from the constructor's list as ViewPager pages, with a radio group
 * marking the current page. On confirm it starts DeviceUpdateActivity for the entry on screen. The
 * page listener keeps nowPostion in step with the visible page. The confirm handler turns that
 * entry into a FileInfo holding its URL, its size and a local path under FileManager.UPGRADE_DIR.
 */
package com.elrofen.app.bleoverseascontrol.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.FileManager;
import com.elrofen.app.bleoverseascontrol.bean.UpdateInformation;
import com.elrofen.app.bleoverseascontrol.view.activity.main.device.DeviceUpdateActivity;
import com.elrofen.app.bleoverseascontrol.view.adapter.PagerViewAdapter;
import com.elrofen.baseapp.utils.StringUtils;
import com.elrofen.baseapp.view.dialog.BaseDialog;
import com.elrofen.downloadlib.bean.FileInfo;

import java.util.List;

public class UpdataDialog extends BaseDialog {
    private Context mContext ;
    private ViewPager dialog_viewpager;
    private List<UpdateInformation.DataBeanX.DataBean> mlist;
    private PagerViewAdapter adapter;

    /**
     * Index into mlist of the selected page, starting at the first page.
     */
    private int nowPostion=0;

    private RadioGroup radio_group;
    private TextView tv_confirm ;
    public UpdataDialog(@NonNull Context context, List<UpdateInformation.DataBeanX.DataBean> list) {
        super(context);
        this.mContext = context;
        this.mlist = list;
    }
    @Override
    protected void findView() {
        dialog_viewpager = findViewById(R.id.dialog_viewpager);
        radio_group = findViewById(R.id.radio_group);
        tv_confirm =  findViewById(R.id.tv_confirm);
    }

    @Override
    protected void initData() {
        adapter=new PagerViewAdapter(mlist,mContext);
        dialog_viewpager.setOffscreenPageLimit(1);
        dialog_viewpager.setAdapter(adapter);
        dialog_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // radio_group needs a RadioButton child at every page index; a missing child or
                // another view type there would throw.
                nowPostion=position;
                ((RadioButton) radio_group.getChildAt(position)).setChecked(true);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list, confirm does nothing and the dialog stays open.
                if (mlist.size()!=0) {
                    UpdateInformation.DataBeanX.DataBean  data = mlist.get(nowPostion);
                    Intent intent = new Intent(mContext, DeviceUpdateActivity.class);
                    intent.putExtra("type",data.getType());
                    FileInfo fileinfo = new FileInfo();
                    fileinfo.url= data.getUrl();
                    // The size arrives as a string; one that is not a plain decimal number throws
                    // NumberFormatException here.
                    fileinfo.size =Long.parseLong( data.getSize());
                    // The file name is the URL's last segment, kept only if it ends in ".zip". A
                    // URL ending "/fw_v2.zip" gives "fw_v2.zip", while one ending "/download"
                    // falls back to "base.zip".
                    String[] splitUrl = data.getUrl().split("/");
                    String fileName = null;
                    if (splitUrl.length > 0) {
                        String fileUrl = splitUrl[splitUrl.length - 1];
                        if (!StringUtils.isEmpty(fileUrl) && fileUrl.endsWith(".zip")) {
                            fileName = fileUrl;
                        }
                    }
                    if (StringUtils.isEmpty(fileName)) {
                        fileName =  "base.zip";
                    }
                    // The directory and the name are joined with no separator added, so
                    // UPGRADE_DIR must end with one for the file to land inside it.
                    fileinfo.localPath=FileManager.UPGRADE_DIR+fileName;
                    intent.putExtra("fileinfo",fileinfo);
                    mContext.startActivity(intent);
                    UpdataDialog.this.dismiss();
                }
            }
        });
    }

    @Override
    protected void initView() {
        // A single entry has nothing to switch between, so the indicator is hidden while the pager
        // still shows that page.
        if (mlist.size()==1){
            radio_group.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getResId() {
        return R.layout.dialog_update_versions;
    }
}
