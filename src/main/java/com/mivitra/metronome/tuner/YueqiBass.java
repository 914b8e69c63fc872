/*
 * A four-string Yueqi whose strings run E, A, D, G, with index 0 = E through 3 = G in every
 * per-string array. The constructor derives each target frequency, band edge and one-semitone
 * neighbour from 110 Hz and the ratio 1.059463094. initUI then lays out pegs, the instrument
 * image, lettered round buttons and a hidden marker. Every size and offset is a reference number
 * times bili, so the layout scales with screen height.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivitra.metronome.R;
import com.mivitra.metronome.Singleton;

import java.util.Arrays;

public class YueqiBass extends Yueqi {
    public YueqiBass(Context context) {
        this(context, null);
    }

    public YueqiBass(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YueqiBass(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public YueqiBass(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Set here because the base constructor does not store it, and initUI builds every child
        // view from this field.
        this.context=context;
        //fill it
        keys = new double[4];
        // 1.059463094 ≈ 2^(1/12), one equal-tempered semitone, so each key is 110 Hz lowered by
        // that many semitones: 17 → ≈41.2 Hz, 12 → 55 Hz, 7 → ≈73.4 Hz and 2 → ≈98.0 Hz. The keys
        // ascend in the same order as notes.
        keys[0] = 110.0 / Math.pow(1.059463094, 17.0);
        keys[1] = 110.0 / Math.pow(1.059463094, 12.0);
        keys[2] = 110.0 / Math.pow(1.059463094, 7.0);
        keys[3] = 110.0 / Math.pow(1.059463094, 2.0);
        notes = new char[]{'E', 'A', 'D', 'G'};
        ok_notes = new boolean[4];
        Arrays.fill(ok_notes, false);
        divides = new double[5];
        // The lowest edge is a fixed 110 - 100 = 10 Hz. The middle edges sit halfway in semitones
        // between neighbouring keys (14.5, 9.5, 4.5), at ≈47.6, ≈63.5 and ≈84.8 Hz. The top edge
        // is half a semitone above 110 Hz, ≈113.2 Hz. Together they give one band around each key.
        divides[0] = 110f - 100;
        divides[1] = 110.0 / Math.pow(1.059463094, 14.5);
        divides[2] = 110.0 / Math.pow(1.059463094, 9.5);
        divides[3] = 110.0 / Math.pow(1.059463094, 4.5);
        //110Hz
        divides[4] = Math.pow(1.059463094, 0.5) * 110.0;

        floor = new double[4];
        // One semitone below each key, e.g. floor[1] = 55 / 1.059463094 ≈ 51.9 Hz.
        floor[0] = keys[0] / 1.059463094;
        floor[1] = keys[1] / 1.059463094;
        floor[2] = keys[2] / 1.059463094;
        floor[3] = keys[3] / 1.059463094;

        sharp = new double[4];
        // One semitone above each key, e.g. sharp[1] = 55 × 1.059463094 ≈ 58.3 Hz.
        sharp[0] = keys[0] * 1.059463094;
        sharp[1] = keys[1] * 1.059463094;
        sharp[2] = keys[2] * 1.059463094;
        sharp[3] = keys[3] * 1.059463094;

        for (int i = 0; i < keys.length; i++) {
            Log.e("tunerlog", "YueqiBass: " + keys[i]);
        }
        Log.e("tunerlog", "YueqiBass: " + "--");
        for (int i = 0; i < divides.length; i++) {
            Log.e("tunerlog", "YueqiBass: " + divides[i]);
        }
        initUI();

    }
    private void initUI() {
        Singleton singleton = Singleton.getInstance();
        // This is the same 0.6 × screen_h_c height the activity gives this view, so bili converts
        // the 1350-unit-tall reference layout to pixels. For example, screen_h_c 2000 gives a
        // height of 1200 and bili ≈ 0.889, so a 183-unit peg becomes 162 px wide.
        int height = (int) (singleton.screen_h_c * 0.6f);
        float bili = height / 1350f;
        //乐器图片
        ImageView yueqi_iv = new ImageView(context);
        yueqi_iv.setId(View.generateViewId());
        //弦钮
        ImageView peg1 = new ImageView(context);
        peg1.setId(View.generateViewId());
        peg1.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peg_bass));
        ConstraintLayout.LayoutParams peg1Lp = new ConstraintLayout.LayoutParams((int) (bili * 183), (int) (bili * 184));
        peg1Lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        peg1Lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        // peg1 is the lowest peg at 605 units from the top; pegs 2 to 4 each sit 155 units higher.
        peg1Lp.topMargin = (int) (bili * 605);
        // The peg's right edge lands at the screen centre minus half a span. The spans are 355,
        // 280, 200 and 120 units for pegs 1 to 4, so higher pegs sit closer to the centre.
        peg1Lp.leftMargin = (int) (singleton.screen_w_c * 0.5f - bili * 355 * 0.5f - bili * 183);
        addView(peg1, peg1Lp);
        ImageView peg2 = new ImageView(context);
        peg2.setId(View.generateViewId());
        peg2.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peg_bass));
        ConstraintLayout.LayoutParams peg2Lp = new ConstraintLayout.LayoutParams((int) (bili * 183), (int) (bili * 184));
        peg2Lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        peg2Lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        peg2Lp.topMargin = (int) (bili * 450);
        peg2Lp.leftMargin = (int) (singleton.screen_w_c * 0.5f - bili * 280 * 0.5f - bili * 183);
        addView(peg2, peg2Lp);
        ImageView peg3 = new ImageView(context);
        peg3.setId(View.generateViewId());
        peg3.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peg_bass));
        ConstraintLayout.LayoutParams peg3Lp = new ConstraintLayout.LayoutParams((int) (bili * 183), (int) (bili * 184));
        peg3Lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        peg3Lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        peg3Lp.topMargin = (int) (bili * 295);
        peg3Lp.leftMargin = (int) (singleton.screen_w_c * 0.5f - bili * 200 * 0.5f - bili * 183);
        addView(peg3, peg3Lp);
        ImageView peg4 = new ImageView(context);
        peg4.setId(View.generateViewId());
        peg4.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peg_bass));
        ConstraintLayout.LayoutParams peg4Lp = new ConstraintLayout.LayoutParams((int) (bili * 183), (int) (bili * 184));
        peg4Lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        peg4Lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        peg4Lp.topMargin = (int) (bili * 140);
        peg4Lp.leftMargin = (int) (singleton.screen_w_c * 0.5f - bili * 120 * 0.5f - bili * 183);
        addView(peg4, peg4Lp);
        //图片资源
        yueqi_iv.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.yueqi_bass_4));
        // The image is 732 units wide, full height and centred horizontally. It is added after the
        // pegs, so it draws over them where they overlap.
        int yueqiiv_width = (int) (bili * 732);
        ConstraintLayout.LayoutParams yueqi_iv_lp = new ConstraintLayout.LayoutParams(yueqiiv_width, ConstraintLayout.LayoutParams.MATCH_PARENT);
        yueqi_iv_lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        yueqi_iv_lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        addView(yueqi_iv, yueqi_iv_lp);
        //按钮:E
        Button eButton = new Button(context);
        eButton.setId(View.generateViewId());
        eButton.setText("E");
        eButton.setTextColor(Color.WHITE);
        eButton.setTextSize(18);
        eButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background));
        int circleWH = (int) (130 * bili);
        ConstraintLayout.LayoutParams eLP = new ConstraintLayout.LayoutParams(circleWH, circleWH);
        eLP.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        eLP.topToTop = peg1.getId();
        eLP.bottomToBottom = peg1.getId();
        // Constrained between the parent's left edge and peg1's left edge, eButton is centred in
        // that gap at peg1's height. The A, D and G buttons copy its left and right constraints,
        // so all four share one column beside their pegs.
        eLP.rightToLeft = peg1.getId();
        addView(eButton, eLP);
        //按钮:a
        Button aButton = new Button(context);
        aButton.setId(View.generateViewId());
        aButton.setText("A");
        aButton.setTextColor(Color.WHITE);
        aButton.setTextSize(18);
        aButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background));
        ConstraintLayout.LayoutParams aLP = new ConstraintLayout.LayoutParams(circleWH, circleWH);
        aLP.topToTop = peg2.getId();
        aLP.bottomToBottom = peg2.getId();
        aLP.rightToRight = eButton.getId();
        aLP.leftToLeft = eButton.getId();
        addView(aButton, aLP);
        //按钮:d
        Button dButton = new Button(context);
        dButton.setId(View.generateViewId());
        dButton.setText("D");
        dButton.setTextColor(Color.WHITE);
        dButton.setTextSize(18);
        dButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background));
        ConstraintLayout.LayoutParams dLP = new ConstraintLayout.LayoutParams(circleWH, circleWH);
        dLP.topToTop = peg3.getId();
        dLP.bottomToBottom = peg3.getId();
        dLP.rightToRight = eButton.getId();
        dLP.leftToLeft = eButton.getId();
        addView(dButton, dLP);
        //按钮:g
        Button gButton = new Button(context);
        gButton.setId(View.generateViewId());
        gButton.setText("G");
        gButton.setTextColor(Color.WHITE);
        gButton.setTextSize(18);
        gButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background));
        ConstraintLayout.LayoutParams gLP = new ConstraintLayout.LayoutParams(circleWH, circleWH);
        gLP.topToTop = peg4.getId();
        gLP.bottomToBottom = peg4.getId();
        gLP.leftToLeft = eButton.getId();
        gLP.rightToRight = eButton.getId();
        addView(gButton, gLP);

        // The array order E, A, D, G matches keys and notes, so index i in pegs, circle_buttons
        // and both peg resource arrays refers to the same string.
        pegs = new ImageView[]{peg1, peg2, peg3, peg4};
        circle_buttons = new Button[]{eButton, aButton, dButton, gButton};
        peg_resource_normal = new int[]{R.drawable.peg_bass, R.drawable.peg_bass, R.drawable.peg_bass, R.drawable.peg_bass};
        peg_resource_selected = new int[]{R.drawable.peg_bass_highlight, R.drawable.peg_bass_highlight, R.drawable.peg_bass_highlight, R.drawable.peg_bass_highlight};
        //找准绘画位置
        chord_position = new int[4];
        //从左到右
        chord_position[0] = (int) ((singleton.screen_w_c - yueqiiv_width) / 2f) + (int) (bili * 240);
        chord_position[1] = (int) ((singleton.screen_w_c - yueqiiv_width) / 2f) + (int) (bili * 283);
        chord_position[2] = (int) ((singleton.screen_w_c - yueqiiv_width) / 2f) + (int) (bili * 326);
        chord_position[3] = (int) ((singleton.screen_w_c - yueqiiv_width) / 2f) + (int) (bili * 369);

        chord_circle_tv = new TextView(context);
        chord_circle_tv.setVisibility(View.INVISIBLE);//设置为不可见
        chord_circle_tv.setText("D");
        // The text size is 14 sp scaled by bili, so the marker's text shrinks and grows with the
        // drawing.
        chord_circle_tv.setTextSize(14 * bili);
        chord_circle_tv.setGravity(Gravity.CENTER);
        chord_circle_tv.setTextColor(Color.BLACK);
        chord_circle_tv.setBackground(AppCompatResources.getDrawable(context, R.drawable.tv_circle_background));
        int chord_circle_tvWH = (int) (70 * bili);
        ConstraintLayout.LayoutParams chord_circle_tvLp = new ConstraintLayout.LayoutParams(chord_circle_tvWH, chord_circle_tvWH);
        chord_circle_tvLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        chord_circle_tvLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        // The marker sits 140 units above the bottom (peg4's top margin reused), starting at the
        // second string's x, and stays hidden until something makes it visible.
        chord_circle_tvLp.bottomMargin = peg4Lp.topMargin;
        chord_circle_tvLp.leftMargin = chord_position[1];
        addView(chord_circle_tv, chord_circle_tvLp);

        Log.e("tunerlog", "initUI: bili-->" + (singleton.screen_w_c - yueqiiv_width) / 2f);

    }
}
