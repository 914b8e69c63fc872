/*
 * Shows six rows through a SimpleAdapter. Rows 0, 4 and 5 open other screens, and rows 1 to 3 flip
 * a boolean pref on tap, after which the list data is rebuilt in place and redrawn.
 */
package com.mivitra.metronome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.metronome.Util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings rows: tone, three switches kept in Singleton's prefs, course and feedback. A switch
 * row shows ✅ while it is on, as SoundActivity marks the chosen tone.
 */
public class SettingActivity extends AppCompatActivity {
    // Row order; the switch rows' keys and defaults share their index.
    static final int ROW_TONE = 0, ROW_COURSE = 4, ROW_FEEDBACK = 5;
    /**
     * Index 0 is null because the tone row is not a switch; only indices 1 to 3 are read.
     */
    static final String[] switch_keys = {null, "keep_screen_on", "heavy_light", "human_sound"};
    /**
     * An unset pref reads as these, so keep_screen_on and human_sound start on and heavy_light
     * starts off.
     */
    static final boolean[] switch_defaults = {false, true, false, true};

    List<Map<String, Object>> listData;
    SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound);
        AppUtil.setStatusBarFullTransparent(this);

        ImageView back = findViewById(R.id.back_img);
        back.setOnClickListener(new BackButtonOnClickListener());

        configureListData();
        adapter = new SimpleAdapter(this, listData, R.layout.item_view_layout,
                new String[]{"title", "info", "img"},
                new int[]{R.id.left_title, R.id.right_desc, R.id.left_icon});
        ListView listView = findViewById(R.id.list_view);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == ROW_TONE) {
                    startActivity(new Intent(SettingActivity.this, SoundActivity.class));
                } else if (position == ROW_COURSE) {
                    startActivity(new Intent(SettingActivity.this, JiaochengActivity.class));
                } else if (position == ROW_FEEDBACK) {
                    startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
                } else {
                    // Only positions 1 to 3 reach here, since the list has six rows and the others
                    // are handled above.
                    Singleton singleton = Singleton.getInstance();
                    // For example, if keep_screen_on was never saved it reads true, and the tap
                    // writes false.
                    boolean on = singleton.sp.getBoolean(switch_keys[position], switch_defaults[position]);
                    singleton.sp.edit().putBoolean(switch_keys[position], !on).apply();
                    // configureListData refills the same list object the adapter holds, so
                    // notifyDataSetChanged is enough to show the new ✅ state.
                    configureListData();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    void configureListData() {
        if (listData == null) {
            listData = new ArrayList<>();
        }
        // The list is cleared rather than replaced, because the adapter keeps a reference to it.
        listData.clear();
        int[] titles = {R.string.tone, R.string.keep_screen_on, R.string.heavy_light, R.string.human_sound,
                R.string.course, R.string.feedback};
        Singleton singleton = Singleton.getInstance();
        for (int i = 0; i < titles.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("title", getString(titles[i]));
            // Only switch rows show a mark, ✅ or empty; the other rows show ">".
            if (i > ROW_TONE && i < ROW_COURSE)
                map.put("info", singleton.sp.getBoolean(switch_keys[i], switch_defaults[i]) ? "✅" : "");
            else
                map.put("info", ">");
            map.put("img", i == ROW_TONE ? R.drawable.ic_music : R.drawable.setting);
            listData.add(map);
        }
    }

    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }
}
