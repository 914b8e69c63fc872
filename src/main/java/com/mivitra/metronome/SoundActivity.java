/*
 * Lets the user pick one of ten tones from a list, remember the choice and hear it. onCreate binds
 * a SimpleAdapter to listData, which configureListData fills from the position saved under key
 * "sound". A tap saves the new position, rebuilds the rows in place, reloads the tone through
 * configureTone, plays it through playTone, then sends a local broadcast with no extras. The
 * SoundPool belongs to this activity: each reload releases the previous pool, and onDestroy
 * releases the last one.
 */
package com.mivitra.metronome;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivitra.metronome.Util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundActivity extends AppCompatActivity {

    /**
     * Stays null until the first tap, which is why onDestroy and configureTone check for null
     * before releasing it.
     */
    SoundPool                   soundPool;
    /**
     * Sample ids from the current pool for the three parts of a tone, played in the order 0, 1, 2.
     */
    int                         sound_id_0;
    int                         sound_id_1;
    int                         sound_id_2;
    /**
     * Shared with the adapter; configureListData refills this same instance rather than assigning
     * a new list, so notifyDataSetChanged can show the new rows.
     */
    List<Map<String, Object>>   listData;
    SimpleAdapter               adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound);
        AppUtil.setStatusBarFullTransparent(this);

        ImageView back = findViewById(R.id.back_img);
        back.setOnClickListener(new BackButtonOnClickListener());

        configureListData();
        // The title, info and img values of each row map go to left_title, right_desc and
        // left_icon in that order; info holds the check mark.
        adapter = new SimpleAdapter(this, listData, R.layout.item_view_layout,
                        new String[] {"title", "info", "img"},
                        new int[]     {R.id.left_title, R.id.right_desc, R.id.left_icon});

        ListView listView = findViewById(R.id.list_view);
        // A zero height together with a null divider removes the line between rows.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
                // The position must be written before configureListData runs, because that method
                // reads the same key to place the check mark.
                Singleton.getInstance().sp.edit().putInt("sound", position).apply();
                configureListData();
                adapter.notifyDataSetChanged();

                // configureTone must run before playTone, since the delayed plays use the pool and
                // sample ids it sets.
                configureTone(position);
                playTone();

                // The intent carries no extras, so the new choice can only be read back from the
                // saved "sound" key.
                Intent intent = new Intent("铃声改变");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(SoundActivity.this);
                manager.sendBroadcast(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPool != null) soundPool.release();
    }

    /**
     * Each call replaces the pool with one holding the chosen tone; the previous pool is released.
     */
    void configureTone(int index) {
        if (soundPool != null) soundPool.release();
        SoundPool.Builder builder = new SoundPool.Builder();
        // Three streams let a part keep sounding while the next one starts.
        builder.setMaxStreams(3);
        AudioAttributes attributes =
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        builder.setAudioAttributes(attributes);
        soundPool = builder.build();

        // Resource names follow tone_<index>_<part>, so position 3 loads tone_3_0, tone_3_1 and
        // tone_3_2; getIdentifier returns 0 when no raw resource has that name.
        int raw_id_0 = getResources().getIdentifier("tone_" + index + "_0", "raw", getPackageName());
        int raw_id_1 = getResources().getIdentifier("tone_" + index + "_1", "raw", getPackageName());
        int raw_id_2 = getResources().getIdentifier("tone_" + index + "_2", "raw", getPackageName());

        sound_id_0 = soundPool.load(this, raw_id_0, 1);
        sound_id_1 = soundPool.load(this, raw_id_1, 1);
        sound_id_2 = soundPool.load(this, raw_id_2, 1);
    }

    /**
     * SoundPool.load returns before decoding finishes, so the first part waits 500 ms instead of
     * playing at once; the other two follow 400 ms apart, at 900 and 1300 ms.
     */
    void playTone() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(sound_id_0, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }, 500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(sound_id_1, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }, 900);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(sound_id_2, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }, 1300);
    }

    void configureListData() {
        if (listData == null) {
            listData = new ArrayList<>();
        }
        listData.clear();

        // The default of 0 puts the check mark on the first row before any choice is saved; labels
        // count from 1, so position 0 shows "tone 1".
        int current = Singleton.getInstance().sp.getInt("sound", 0);
        for (int i = 0; i < 10; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("title", "tone " + (1 + i));
            map.put("info", current == i ? "✅" : "");
            map.put("img", R.drawable.ic_music);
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
