/*
 * Shows the country list bundled as a raw JSON resource and returns the tapped country to the
 * caller. initData parses the whole file into countries, and initView then builds the adapter from
 * that same list. The click handler uses the adapter position as an index into countries, so the
 * list must keep its order and must not be replaced after the adapter gets it.
 */
package com.elrofen.app.bleoverseascontrol.view.activity.login;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrofen.app.bleoverseascontrol.R;
import com.elrofen.app.bleoverseascontrol.bean.CountryBean;
import com.elrofen.app.bleoverseascontrol.view.adapter.SelectRegionAdapter;
import com.elrofen.baseapp.view.activity.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Country list from res/raw/countries.json, kept sorted by initial there; a tap returns the
 * country as extra "region".
 */
public class RegionSelectActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private RecyclerView rvRegion;
    private List<CountryBean> countries;

    @Override
    protected void findView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        rvRegion = findViewById(R.id.rv_region);
    }

    @Override
    protected void initData() {
        // The resource is decoded as UTF-8 on purpose, so names outside ASCII read the same
        // whatever the device's default charset is.
        InputStreamReader reader = new InputStreamReader(
                getResources().openRawResource(R.raw.countries), StandardCharsets.UTF_8);
        // The TypeToken keeps the generic element type, so Gson builds CountryBean objects rather
        // than maps. A malformed file makes fromJson throw here.
        countries = new Gson().fromJson(reader, new TypeToken<List<CountryBean>>() {
        }.getType());
    }

    @Override
    protected void initView() {
        tvTitle.setText(R.string.region_title);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SelectRegionAdapter adapter = new SelectRegionAdapter(this, countries);
        adapter.setOnItemClickListener(new SelectRegionAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                // The chosen bean goes into the extra as it is, so CountryBean has to be a type
                // that putExtra accepts.
                intent.putExtra("region", countries.get(position));
                // The caller reads RESULT_OK and the extra in its result handler. Leaving through
                // ivBack sets no result, so the caller gets a cancel.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        rvRegion.setLayoutManager(new LinearLayoutManager(this));
        rvRegion.setAdapter(adapter);
    }

    @Override
    protected int getResId() {
        return R.layout.activity_region_select;
    }
}
