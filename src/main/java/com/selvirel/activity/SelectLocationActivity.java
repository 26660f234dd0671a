/*
 * Lets the user pick a province and then one of its cities from a single list, returning the
 * choice through setResult. The list starts with the province names. Picking one loads that
 * province's city array, looked up by position in cityArrayIds, and sets level to 2. Picking a
 * city, or the first entry of either list, finishes with result_key_province and, at the city
 * level, result_key_city. Back at the city level returns to the province list instead of closing.
 */
package com.selvirel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.R;

import java.util.HashMap;

public class SelectLocationActivity extends BaseActivity {
    private static HashMap<String , String[]> mAllCityMap = new HashMap<String , String[]>();
    private DialogListAdapter adapter;
    private TextView titleView;
    //1：省份 2：城市
    private int level = 1;
    /**
     * Reads the array from resources on each call; its order must line up with cityArrayIds.
     */
    private String[] getProvinceNames(){
       return getResources().getStringArray(R.array.province_name_array);
    }

    /**
     * Index i holds the city array for province i. Index 0 is a 0 placeholder because position 0
     * never reaches the lookup. With 35 slots, positions 1 to 34 are the only ones that can be
     * looked up.
     */
    private int[] cityArrayIds = null;
    /**
     * Set when a province is picked; the back key does not clear it, but the next province pick
     * overwrites it.
     */
    private String selectedProvince = null;
    private String selectedCity = null;

    private void initCityArrayIds(){
        cityArrayIds = new int[]{
                0,
                R.array.bj_city_name_array,
                R.array.sh_city_name_array,
                R.array.tj_city_name_array,
                R.array.cq_city_name_array,
                R.array.ah_city_name_array,
                R.array.fj_city_name_array,
                R.array.gd_city_name_array,
                R.array.gs_city_name_array,
                R.array.gx_city_name_array,
                R.array.gz_city_name_array,
                R.array.he_city_name_array,
                R.array.hb_city_name_array,
                R.array.hl_city_name_array,
                R.array.hi_city_name_array,
                R.array.ha_city_name_array,
                R.array.hn_city_name_array,
                R.array.jl_city_name_array,
                R.array.js_city_name_array,
                R.array.jx_city_name_array,
                R.array.ln_city_name_array,
                R.array.nm_city_name_array,
                R.array.nx_city_name_array,
                R.array.qh_city_name_array,
                R.array.sc_city_name_array,
                R.array.sd_city_name_array,
                R.array.sx_city_name_array,
                R.array.sn_city_name_array,
                R.array.xj_city_name_array,
                R.array.xz_city_name_array,
                R.array.yn_city_name_array,
                R.array.zj_city_name_array,
                R.array.tw_city_name_array,
                R.array.xg_city_name_array,
                R.array.am_city_name_array
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);
        titleView = findViewById(R.id.top_center);

        // The caller may supply a title in key_data; if it is absent or empty, the province prompt
        // is used instead.
        String title = getIntent().getStringExtra("key_data");

        if (TextUtils.isEmpty(title)){
            title = getString(R.string.please_select_item) + getString(R.string.province);
        }
        titleView.setText(title);

        // Must run before any click, since the list handler indexes this array.
        initCityArrayIds();

        ListView listView = findViewById(R.id.select_location_lv);
        adapter = new DialogListAdapter(this);
        adapter.setItems(getProvinceNames());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String) adapter.getItem(position);
                Intent intent = new Intent();
                // The first entry ends the pick at either level. At level 1 only the province,
                // which is that entry's text, is returned; at level 2 the earlier province is
                // returned with that entry as the city.
                if (position == 0 ) {
                    if (level == 1){
                        intent.putExtra("result_key_province",text);
                    }else {
                        intent.putExtra("result_key_province",selectedProvince);
                        intent.putExtra("result_key_city",text);
                    }
                    setResult(RESULT_OK,intent);
                    finish();
                }else if (level == 1){
                    selectedProvince = text;
                    titleView.setText(selectedProvince);
                    // Example: position 3 in the province list reads cityArrayIds[3], the tj
                    // array, and the same list then shows those cities.
                    int cityArrayId = cityArrayIds[position];
                    String[] cityArray = getResources().getStringArray(cityArrayId);
                    adapter.setItems(cityArray);
                    level = 2;
                }else {
                    selectedCity = text;
                    intent.putExtra("result_key_province",selectedProvince);
                    intent.putExtra("result_key_city",selectedCity);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        // Finishes without setResult, so the caller receives RESULT_CANCELED, even at the city
        // level.
        findViewById(R.id.top_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only at the city level; at level 1 the default handling closes the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && level == 2){
            //返回
            titleView.setText(getString(R.string.please_select_item)+getString(R.string.province));
            adapter.setItems(getProvinceNames());
            level = 1;
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }
}
