package com.mivitra.metronome;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App-wide state: the "config" preferences, the screen size, the meters and rhythm patterns with
 * their saved states, the tempo names, the products, and the tuner's latest pitch.
 */
public class Singleton {
    static Singleton instance;

    public SharedPreferences sp;
    public int screen_w_c, screen_h_c;

    // Meters 2/4, 3/4, 4/4, 3/8 and 6/8; index 2 (4/4) is the one open without VIP.
    public int paihao;
    public int[] paihao_up_array = {2, 3, 4, 3, 6};
    public int[] paihao_down_array = {4, 4, 4, 8, 8};
    // Per beat of the current meter, 1 = sounds.
    public int[] indicator_state_array;

    // One beat's rhythm patterns, 1 = note, 0 = rest; type i's picture is drawable jz_i.
    public int[][] jiezou_type_array = {{1}, {1, 1}, {1, 1, 1}, {1, 1, 1, 1},
            {1, 0, 1}, {1, 0, 1, 1}, {1, 1, 0, 1}, {0, 1}};
    // Per pattern position, the accent 1..3, used as the index into AudioTrackPlayer's tone_array.
    public int[] jiezou_block_state_array;

    public List<Element> rate_elements = new ArrayList<>();

    public int[] productions = {R.string.production_0, R.string.production_1, R.string.production_2, R.string.production_3};
    public double[] prices = {6, 38, 98, 18};

    // The tuner's latest pitch in Hz, -1 when there is none.
    public double frequency = -1;

    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton(MyApplication.getContextObject());
        }
        return instance;
    }

    private Singleton(Context context) {
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screen_w_c = dm.widthPixels;
        screen_h_c = dm.heightPixels;

        paihao = sp.getInt("paihao", 2);
        indicator_state_array = readIntArray(paihao_up_array[paihao], "indicator_state_array", "[]");
        int longest = 0;
        for (int[] pattern : jiezou_type_array) longest = Math.max(longest, pattern.length);
        jiezou_block_state_array = readIntArray(longest, "jiezou_block_state_array", "[]");

        String[] names = {"Grave", "Largo", "Larghetto", "Adagio", "Andante", "Moderato", "Allegro", "Vivace", "Presto", "Prestissimo"};
        int[] mins = {30, 40, 60, 66, 76, 108, 120, 168, 176, 200};
        for (int i = 0; i < names.length; i++) {
            Element element = new Element();
            element.id = i;
            element.name = names[i];
            element.min = mins[i];
            element.max = i + 1 < mins.length ? mins[i + 1] - 1 : 250;
            rate_elements.add(element);
        }
    }

    /**
     * The rhythm type in force; the x/8 meters (paihao > 2) always use type 0.
     */
    public int getJiezou_type() {
        if (paihao > 2) return 0;
        return sp.getInt("jiezou_type", 0);
    }

    public void saveIntArray(int[] a, String key) {
        sp.edit().putString(key, Arrays.toString(a)).apply();
    }

    /**
     * Reads an array saved by saveIntArray; entries missing from the stored text read as 1.
     */
    public int[] readIntArray(int size, String key, String def) {
        int[] a = new int[size];
        Arrays.fill(a, 1);
        String text = sp.getString(key, def).replace("[", "").replace("]", "").trim();
        if (text.length() > 0) {
            String[] parts = text.split(",");
            for (int i = 0; i < parts.length && i < size; i++) {
                a[i] = Integer.parseInt(parts[i].trim());
            }
        }
        return a;
    }

    /**
     * VIP while "expire_date" (yyyyMMdd) is today or later.
     */
    public boolean isVIP() {
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()));
        return sp.getInt("expire_date", 0) >= today;
    }

    /**
     * The index of the tempo name whose range holds the current "bpm".
     */
    public int bpm_to_rate_name_index() {
        int bpm = sp.getInt("bpm", 60);
        for (int i = 0; i < rate_elements.size(); i++) {
            if (bpm >= rate_elements.get(i).min && bpm <= rate_elements.get(i).max) return i;
        }
        return rate_elements.size() - 1;
    }
}
