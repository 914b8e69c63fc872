/*
 * Four-string tuner view that fills the base class's tables for the targets C, E, G and A around
 * 440 Hz and then builds its instrument layout. The constructor derives keys downward from 440 Hz,
 * gives each key its own band in divides, and sets one-semitone floor and sharp limits. initUI
 * reads notes for the button labels, so it must run after those arrays are set. It then stores
 * pegs, buttons, drawables and x positions in arrays that share the keys index.
 */
package com.mivitra.metronome.tuner;

import static androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;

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

public class YueqiUkulele extends Yueqi {

    /**
     * All shorter constructors pass null or zero to the four-argument constructor, where the whole
     * setup happens.
     */
    public YueqiUkulele(Context context) {
        this(context,null,0,0);
    }

    public YueqiUkulele(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0,0);
    }

    public YueqiUkulele(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public YueqiUkulele(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        // 1.059463094 为十二平均律半音频率比
        keys = new double[4];
        // The chain runs downward from 440 Hz: /r^2 gives ≈392.00, a further /r^3 gives ≈329.63,
        // and a further /r^4 gives ≈261.63. Each value depends on the one above it, so changing
        // keys[3] shifts all four.
        keys[3] = 440.d;
        keys[2] = keys[3]/Math.pow(1.059463094,2);
        keys[1] = keys[2]/Math.pow(1.059463094,3);
        keys[0] = keys[1]/Math.pow(1.059463094,4);

        // Letters are indexed like keys: C, E, G, A from lowest to highest.
        notes = new char[]{'C','E','G','A'};
        ok_notes = new boolean[]{false,false,false,false};

        // Band i (divides[i] to divides[i+1]) contains keys[i]. Each inner edge sits halfway in
        // semitones to the next key: C+2 ≈ 293.66 (E is 4 above), E+1.5 ≈ 359.46 (G is 3 above)
        // and G+1 ≈ 415.30 (A is 2 above). The top edge is A+2 ≈ 493.88 and the floor is 40 Hz.
        divides = new double[5];
        divides[0] = 40;
        divides[1] = keys[0]*Math.pow(1.059463094,2);
        divides[2] = keys[1]*Math.pow(1.059463094,1.5);
        divides[3] = keys[2]*Math.pow(1.059463094,1);
        divides[4] = keys[3]*Math.pow(1.059463094,2);

        // One semitone below each key, e.g. 440/r ≈ 415.30 Hz, which is the same value as
        // divides[3].
        floor   = new double[4];
        floor[0] = keys[0]/1.059463094;
        floor[1] = keys[1]/1.059463094;
        floor[2] = keys[2]/1.059463094;
        floor[3] = keys[3]/1.059463094;

        // One semitone above each key, e.g. 440*r ≈ 466.16 Hz.
        sharp   = new double[4];
        sharp[0] = keys[0]*1.059463094;
        sharp[1] = keys[1]*1.059463094;
        sharp[2] = keys[2]*1.059463094;
        sharp[3] = keys[3]*1.059463094;

        // This call must come after notes is assigned, because the button labels are read from it.
        initUI();
    }

    private void initUI() {
        Singleton st = Singleton.getInstance();
        float base = (int)(st.screen_h_c*0.6f);
        // The scale maps 986 design units to 60% of screen_h_c. For example, screen_h_c 1000 gives
        // base 600 and scale ≈0.6085.
        float scale = base/986f;
        ConstraintLayout.LayoutParams params;
        ImageView yueqi_body;
        ImageView peg_ukulele_left_top,peg_ukulele_right_top,peg_ukulele_left_bottom,peg_ukulele_right_bottom;

        // The body is added after the four pegs, so its image draws on top where they overlap.
        yueqi_body = new ImageView(context);
        yueqi_body.setId(generateViewId());

        // 弦钮 左上
        peg_ukulele_left_top = new ImageView(context);
        peg_ukulele_left_top.setId(generateViewId());
        peg_ukulele_left_top.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peg_ukulele_left));
        params = new ConstraintLayout.LayoutParams((int)(108f*scale),(int)(123f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(195f*scale);
        // Offsets are measured from the screen centre: this peg's right edge lands at -151 units,
        // and the right-top peg's left edge at +155. The bottom pegs sit closer in, at -240 and
        // +136.
        params.leftMargin = (int)(st.screen_w_c*0.5f - 259f*scale);
        addView(peg_ukulele_left_top,params);

        // 弦钮 右上
        peg_ukulele_right_top = new ImageView(context);
        peg_ukulele_right_top.setId(generateViewId());
        peg_ukulele_right_top.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_ukulele_right));
        params = new ConstraintLayout.LayoutParams((int)(108f*scale),(int)(123f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(195f*scale);
        params.leftMargin = (int)(st.screen_w_c*0.5f + 155f*scale);
        addView(peg_ukulele_right_top,params);

        // 弦钮 左下
        peg_ukulele_left_bottom = new ImageView(context);
        peg_ukulele_left_bottom.setId(generateViewId());
        peg_ukulele_left_bottom.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.peg_ukulele_left));
        params = new ConstraintLayout.LayoutParams((int)(108f*scale),(int)(123f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(415f*scale);
        params.leftMargin = (int)(st.screen_w_c*0.5f - 240f*scale);
        addView(peg_ukulele_left_bottom,params);

        // 弦钮 右下
        peg_ukulele_right_bottom = new ImageView(context);
        peg_ukulele_right_bottom.setId(generateViewId());
        peg_ukulele_right_bottom.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_ukulele_right));
        params = new ConstraintLayout.LayoutParams((int)(108f*scale),(int)(123f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(415f*scale);
        params.leftMargin = (int)(st.screen_w_c*0.5f + 136f*scale);
        addView(peg_ukulele_right_bottom,params);

        //主体琴身
        yueqi_body.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.yueqi_ukulele));
        // The body is 603 units wide and fills the full height, centred by its left and right
        // parent constraints.
        params = new ConstraintLayout.LayoutParams((int)(603f*scale),LayoutParams.MATCH_PARENT);
        params.leftToLeft = PARENT_ID;
        params.rightToRight = PARENT_ID;
        addView(yueqi_body,params);

        //按钮 - 左上
        Button b1 = new Button(context);
        b1.setId(generateViewId());
        // Labels come from notes, so each button's letter follows the notes array rather than
        // being fixed text.
        b1.setText(""+notes[0]);
        b1.setTextColor(Color.WHITE);
        b1.setTextSize(18);
        b1.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = peg_ukulele_left_top.getId();
        params.bottomToBottom = peg_ukulele_left_top.getId();
        // b1 sits centred between the parent's left edge and the left-top peg, level with that
        // peg.
        params.rightToLeft = peg_ukulele_left_top.getId();
        addView(b1,params);

        //按钮 - 右上
        Button b2 = new Button(context);
        b2.setId(generateViewId());
        b2.setText(""+notes[1]);
        b2.setTextColor(Color.WHITE);
        b2.setTextSize(18);
        b2.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.topToTop = peg_ukulele_right_top.getId();
        params.bottomToBottom = peg_ukulele_right_top.getId();
        params.rightToRight = PARENT_ID;
        // b2 sits centred between the right-top peg and the parent's right edge.
        params.leftToRight = peg_ukulele_right_top.getId();
        addView(b2,params);

        //按钮 - 右下
        Button b3 = new Button(context);
        b3.setId(generateViewId());
        b3.setText(""+notes[3]);
        b3.setTextColor(Color.WHITE);
        b3.setTextSize(18);
        b3.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        // b3 takes b2's column and is vertically centred on the right-bottom peg.
        params.leftToLeft = b2.getId();
        params.topToTop = peg_ukulele_right_bottom.getId();
        params.bottomToBottom = peg_ukulele_right_bottom.getId();
        params.rightToRight = b2.getId();
        addView(b3,params);

        //按钮 - 左下
        Button b4 = new Button(context);
        b4.setId(generateViewId());
        b4.setText(""+notes[2]);
        b4.setTextColor(Color.WHITE);
        b4.setTextSize(18);
        b4.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.topToTop = peg_ukulele_left_bottom.getId();
        params.bottomToBottom = peg_ukulele_left_bottom.getId();
        // b4 takes b1's column and is vertically centred on the left-bottom peg.
        params.leftToLeft = b1.getId();
        params.rightToRight = b1.getId();
        addView(b4,params);

        //记录
        pegs = new ImageView[]{peg_ukulele_left_top,peg_ukulele_right_top,peg_ukulele_left_bottom,peg_ukulele_right_bottom};
        // b4 comes before b3 so that circle_buttons[i] is the button labelled notes[i] next to
        // pegs[i].
        circle_buttons = new Button[]{b1,b2,b4,b3};

        // Only two peg drawables exist, one per side; they are reused for the top and bottom rows
        // in the pegs order.
        peg_resource_normal = new int[]{R.drawable.peg_ukulele_left, R.drawable.peg_ukulele_right,
                R.drawable.peg_ukulele_left,R.drawable.peg_ukulele_right};

        peg_resource_selected = new int[]{R.drawable.peg_ukulele_left_highlight, R.drawable.peg_ukulele_right_highlight,
                R.drawable.peg_ukulele_left_highlight,R.drawable.peg_ukulele_right_highlight};

        chord_position = new int[4];
        // String x positions are the body's left edge plus 195, 245, 295 and 345 units. At scale
        // 1.0 with screen_w_c 1080: (1080-603)/2 = 238.5, truncated to 238, plus 195 gives 433.
        chord_position[0] = (int)((st.screen_w_c - (int)(603f*scale))/2f) + (int)(195f*scale);
        chord_position[1] = (int)((st.screen_w_c - (int)(603f*scale))/2f) + (int)(245f*scale);
        chord_position[2] = (int)((st.screen_w_c - (int)(603f*scale))/2f) + (int)(295f*scale);
        chord_position[3] = (int)((st.screen_w_c - (int)(603f*scale))/2f) + (int)(345f*scale);

        chord_circle_tv = new TextView(context);
        // The circle label starts hidden at chord_position[3], and its text size scales with the
        // layout.
        chord_circle_tv.setVisibility(View.INVISIBLE);
        chord_circle_tv.setText("G");
        chord_circle_tv.setTextSize(14*scale);
        chord_circle_tv.setGravity(Gravity.CENTER);
        chord_circle_tv.setTextColor(Color.BLACK);
        chord_circle_tv.setBackground(AppCompatResources.getDrawable(context, R.drawable.tv_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(70f*scale),(int)(70f*scale));
        params.leftToLeft = PARENT_ID;
        params.bottomToBottom = PARENT_ID;
        params.bottomMargin = (int)(140f*scale);
        params.leftMargin = chord_position[3];
        addView(chord_circle_tv,params);

        // Logs the body's left-edge offset used for every chord_position entry.
        Log.e("tuner", "initUI: bili-->"+((st.screen_w_c - (int)(603f*scale))/2f));
    }

}
