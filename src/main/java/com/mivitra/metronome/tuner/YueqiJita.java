/*
 * Six-string tuner view whose constructor fills the base class's frequency tables and then builds
 * the on-screen instrument. The keys array holds the six open-string target pitches. The notes
 * array holds their letters. The divides array holds band edges that put each key in its own
 * frequency range. The floor and sharp arrays hold the pitches one semitone below and above each
 * key. initUI then lays out the pegs, the body image and one round button per string, plus a
 * hidden circle label. It stores pegs, buttons, drawables and x positions in arrays that share the
 * keys index, so index i always refers to the same string.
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

public class YueqiJita extends Yueqi {

    /**
     * Every shorter constructor passes null or zero down to the four-argument one, so all setup
     * lives in that single constructor.
     */
    public YueqiJita(Context context) {
        this(context,null,0,0);
    }

    public YueqiJita(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0,0);
    }

    public YueqiJita(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public YueqiJita(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The context field is set before initUI runs, because every view and drawable created
        // there is built from it.
        this.context = context;

        // 1.059463094 为十二平均律半音频率比
        keys = new double[6];
        // Targets are computed from 110 Hz with the semitone ratio r. Here 110/r^5 ≈ 82.41 Hz, and
        // the whole array ascends: ≈82.41, 110, 146.83, 196.00, 246.94, 329.63 Hz.
        keys[0] = 110.d/Math.pow(1.059463094,5);
        keys[1] = 110.d;
        keys[2] = 110.d*Math.pow(1.059463094,5);
        keys[3] = 220.d/Math.pow(1.059463094,2);
        keys[4] = 220.d*Math.pow(1.059463094,2);
        // 3.5*2 is 7 semitones above 220 Hz, ≈329.63 Hz, exactly four times keys[0]. The 220.f
        // float literal is exact, so it gives the same value as 220.d.
        keys[5] = 220.f*Math.pow(1.059463094,3.5*2);

        // Letters line up with keys by index; 'E' occurs at both 0 and 5, so the letter alone does
        // not identify a string.
        notes = new char[]{'E','A','D','G','B','E'};
        // One flag per string, all starting false.
        ok_notes = new boolean[]{false,false,false,false,false,false};

        // Seven edges make six bands, and band i (divides[i] to divides[i+1]) holds keys[i].
        // Measured in semitones from 110 Hz, the keys sit at -5, 0, 5, 10, 14 and 19. The inner
        // edges sit halfway between neighbours, at -2.5, 2.5, 7.5, 11.5 and 16.5, which is ≈95.21,
        // 127.14, 169.64, 213.74 and 285.30 Hz. The outer edges of 20 and 800 Hz cap the lowest
        // and highest bands.
        divides = new double[7];
        divides[0] = 20;
        divides[1] = 110.d/Math.pow(1.059463094,1.25*2);
        divides[2] = 110.d*Math.pow(1.059463094,1.25*2);
        divides[3] = 110.d*Math.pow(1.059463094,3.75*2);
        divides[4] = 110.d*Math.pow(1.059463094,5.75*2);
        divides[5] = 110.d*Math.pow(1.059463094,8.25*2);
        divides[6] = 800;

        // Each floor value is one semitone under its key, e.g. 110/r ≈ 103.83 Hz for the A string.
        floor   = new double[6];
        floor[0] = keys[0]/1.059463094;
        floor[1] = keys[1]/1.059463094;
        floor[2] = keys[2]/1.059463094;
        floor[3] = keys[3]/1.059463094;
        floor[4] = keys[4]/1.059463094;
        floor[5] = keys[5]/1.059463094;

        // Each sharp value is one semitone over its key, e.g. 110*r ≈ 116.54 Hz for the A string.
        sharp   = new double[6];
        sharp[0] = keys[0]*1.059463094;
        sharp[1] = keys[1]*1.059463094;
        sharp[2] = keys[2]*1.059463094;
        sharp[3] = keys[3]*1.059463094;
        sharp[4] = keys[4]*1.059463094;
        sharp[5] = keys[5]*1.059463094;

        // Writes the computed keys, then the divides, to the log at error level under the "tuner"
        // tag.
        for(int i=0;i<keys.length;i++){
            Log.e("tuner", "YueqiJita: "+keys[i]);
        }
        Log.e("tuner", "YueqiJita: --");
        for(int i=0;i<divides.length;i++){
            Log.e("tuner", "YueqiJita: "+divides[i]);
        }
        initUI();
    }

    private void initUI() {
        Singleton st = Singleton.getInstance();
        // Sizes are given in design units and scaled so that 1155 units equal 60% of screen_h_c,
        // truncated to whole pixels. For example, screen_h_c 1925 gives base 1155 and scale 1.0,
        // while 1600 gives base 960 and scale ≈0.831.
        float base = (int)(st.screen_h_c*0.6f);
        float scale = base/1155f;
        ConstraintLayout.LayoutParams params;
        ImageView yueqi_body;
        ImageView peg_left_bottom,peg_left_middle,peg_left_top,peg_right_top,peg_right_middle,peg_right_bottom;

        // The body view gets its id now but is added only after all six pegs; later children draw
        // above earlier ones, so the body image covers any overlap with the pegs.
        yueqi_body = new ImageView(context);
        yueqi_body.setId(generateViewId());

        // 弦钮 左下
        peg_left_bottom = new ImageView(context);
        peg_left_bottom.setId(generateViewId());
        peg_left_bottom.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_acoustic_left_bottom));
        params = new ConstraintLayout.LayoutParams((int)(111f*scale),(int)(120f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(515f*scale);
        // Screen centre minus half the body width minus the peg width puts the peg's right edge on
        // the body's left edge, and the small positive offset pulls it back over the body. At
        // scale 1.0 with screen_w_c 1080: 540-208.5-111 = 220.5, truncated to 220, plus 20 gives
        // 240.
        params.leftMargin = (int)(st.screen_w_c*0.5f - 417f*scale*0.5f - 111f*scale) + (int)(20f*scale);
        addView(peg_left_bottom,params);

        // 弦钮 左中
        peg_left_middle = new ImageView(context);
        peg_left_middle.setId(generateViewId());
        peg_left_middle.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_acoustic_left_middle));
        params = new ConstraintLayout.LayoutParams((int)(111f*scale),(int)(124f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(320f*scale);
        // Each left peg uses its own inward offset (20, 26, 15 units), so the three pegs do not
        // share one x position.
        params.leftMargin = (int)(st.screen_w_c*0.5f - 417f*scale*0.5f - 111f*scale) + (int)(26f*scale);
        addView(peg_left_middle,params);

        // 弦钮 左上
        peg_left_top = new ImageView(context);
        peg_left_top.setId(generateViewId());
        peg_left_top.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_acoustic_left_top));
        params = new ConstraintLayout.LayoutParams((int)(111f*scale),(int)(122f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(135f*scale);
        params.leftMargin = (int)(st.screen_w_c*0.5f - 417f*scale*0.5f - 111f*scale) + (int)(15f*scale);
        addView(peg_left_top,params);

        // 弦钮 右上
        peg_right_top = new ImageView(context);
        peg_right_top.setId(generateViewId());
        peg_right_top.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_acoustic_right_top));
        params = new ConstraintLayout.LayoutParams((int)(111f*scale),(int)(122f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(135f*scale);
        // Mirror of the left side: the peg's left edge starts at the body's right edge and is
        // shifted inward by the same per-row offset.
        params.leftMargin = (int)(st.screen_w_c*0.5f + 417f*scale*0.5f) - (int)(15f*scale);
        addView(peg_right_top,params);

        // 弦钮 右中
        peg_right_middle = new ImageView(context);
        peg_right_middle.setId(generateViewId());
        peg_right_middle.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_acoustic_right_middle));
        params = new ConstraintLayout.LayoutParams((int)(111f*scale),(int)(124f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(320f*scale);
        params.leftMargin = (int)(st.screen_w_c*0.5f + 417f*scale*0.5f) - (int)(26f*scale);
        addView(peg_right_middle,params);

        // 弦钮 右下
        peg_right_bottom = new ImageView(context);
        peg_right_bottom.setId(generateViewId());
        peg_right_bottom.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.peg_acoustic_right_bottom));
        params = new ConstraintLayout.LayoutParams((int)(111f*scale),(int)(120f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = PARENT_ID;
        params.topMargin = (int)(515f*scale);
        params.leftMargin = (int)(st.screen_w_c*0.5f + 417f*scale*0.5f) - (int)(20f*scale);
        addView(peg_right_bottom,params);


        //主体琴身
        yueqi_body.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.yueqi_jita_6));
        // The body is 417 units wide and fills the full height; constraining both sides to the
        // parent centres it horizontally.
        params = new ConstraintLayout.LayoutParams((int)(417f*scale),LayoutParams.MATCH_PARENT);
        params.leftToLeft = PARENT_ID;
        params.rightToRight = PARENT_ID;
        addView(yueqi_body,params);

        //按钮 - 左下(低音E2)
        Button b1 = new Button(context);
        b1.setId(generateViewId());
        b1.setText("E");
        b1.setTextColor(Color.WHITE);
        b1.setTextSize(18);
        b1.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.leftToLeft = PARENT_ID;
        params.topToTop = peg_left_bottom.getId();
        params.bottomToBottom = peg_left_bottom.getId();
        // Constrained between the parent's left edge and the peg's left edge, b1 is centred in
        // that gap and vertically centred on the peg.
        params.rightToLeft = peg_left_bottom.getId();
        addView(b1,params);

        //按钮 - 左中(A2)
        Button b2 = new Button(context);
        b2.setId(generateViewId());
        b2.setText("A");
        b2.setTextColor(Color.WHITE);
        b2.setTextSize(18);
        b2.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.topToTop = peg_left_middle.getId();
        params.bottomToBottom = peg_left_middle.getId();
        // Pinning both horizontal sides to b1 keeps b2 and b3 in the same column as b1, whatever
        // their row.
        params.rightToRight = b1.getId();
        params.leftToLeft = b1.getId();
        addView(b2,params);

        //按钮 - 左上(D3)
        Button b3 = new Button(context);
        b3.setId(generateViewId());
        b3.setText("D");
        b3.setTextColor(Color.WHITE);
        b3.setTextSize(18);
        b3.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.topToTop = peg_left_top.getId();
        params.bottomToBottom = peg_left_top.getId();
        params.rightToRight = b1.getId();
        params.leftToLeft = b1.getId();
        addView(b3,params);

        //按钮 - 右下(高音E4)
        Button b4 = new Button(context);
        b4.setId(generateViewId());
        b4.setText("E");
        b4.setTextColor(Color.WHITE);
        b4.setTextSize(18);
        b4.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.rightToRight = PARENT_ID;
        params.topToTop = peg_right_bottom.getId();
        params.bottomToBottom = peg_right_bottom.getId();
        // Mirror of b1: b4 is centred between the right peg and the parent's right edge, and b5
        // and b6 reuse its column.
        params.leftToRight = peg_right_bottom.getId();
        addView(b4,params);

        //按钮 - 右中(B3)
        Button b5 = new Button(context);
        b5.setId(generateViewId());
        b5.setText("B");
        b5.setTextColor(Color.WHITE);
        b5.setTextSize(18);
        b5.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.topToTop = peg_right_middle.getId();
        params.bottomToBottom = peg_right_middle.getId();
        params.leftToLeft = b4.getId();
        params.rightToRight = b4.getId();
        addView(b5,params);

        //按钮 - 右上(G3)
        Button b6 = new Button(context);
        b6.setId(generateViewId());
        b6.setText("G");
        b6.setTextColor(Color.WHITE);
        b6.setTextSize(18);
        b6.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_circle_background));
        params = new ConstraintLayout.LayoutParams((int)(130f*scale),(int)(130f*scale));
        params.topToTop = peg_right_top.getId();
        params.bottomToBottom = peg_right_top.getId();
        params.leftToLeft = b4.getId();
        params.rightToRight = b4.getId();
        addView(b6,params);

        //记录
        pegs = new ImageView[]{peg_left_bottom,peg_left_middle,peg_left_top,peg_right_top,peg_right_middle,peg_right_bottom};
        // The right-side buttons are listed top to bottom (b6, b5, b4) so that circle_buttons[i]
        // sits beside pegs[i] and shows notes[i].
        circle_buttons = new Button[]{b1,b2,b3,b6,b5,b4};

        // Normal and highlight drawables are in the same order as pegs, so index i swaps the image
        // of pegs[i].
        peg_resource_normal = new int[]{R.drawable.peg_acoustic_left_bottom, R.drawable.peg_acoustic_left_middle,
                R.drawable.peg_acoustic_left_top,R.drawable.peg_acoustic_right_top,
                R.drawable.peg_acoustic_right_middle,R.drawable.peg_acoustic_right_bottom};

        peg_resource_selected = new int[]{R.drawable.peg_acoustic_left_bottom_highlight, R.drawable.peg_acoustic_left_middle_highlight,
                R.drawable.peg_acoustic_left_top_highlight,R.drawable.peg_acoustic_right_top_highlight,
                R.drawable.peg_acoustic_right_middle_highlight,R.drawable.peg_acoustic_right_bottom_highlight};

        chord_position = new int[6];
        // Each x position is the body's left edge plus that string's offset on the body image. At
        // scale 1.0 and screen_w_c 1080: (1080-417)/2 = 331.5, truncated to 331, plus 74 gives 405
        // for string 0; steps of about 40 units follow up to 276.
        chord_position[0] = (int)((st.screen_w_c - (int)(417f*scale))/2f) + (int)(74f*scale);
        chord_position[1] = (int)((st.screen_w_c - (int)(417f*scale))/2f) + (int)(114f*scale);
        chord_position[2] = (int)((st.screen_w_c - (int)(417f*scale))/2f) + (int)(155f*scale);
        chord_position[3] = (int)((st.screen_w_c - (int)(417f*scale))/2f) + (int)(195f*scale);
        chord_position[4] = (int)((st.screen_w_c - (int)(417f*scale))/2f) + (int)(236f*scale);
        chord_position[5] = (int)((st.screen_w_c - (int)(417f*scale))/2f) + (int)(276f*scale);

        chord_circle_tv = new TextView(context);
        // The circle label starts hidden, with its left margin at chord_position[3].
        chord_circle_tv.setVisibility(View.INVISIBLE);
        chord_circle_tv.setText("D");
        // The text size is in sp and multiplied by scale, so the label text shrinks with the rest
        // of the layout.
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

        // Logs the body's left-edge offset that all chord_position values are built on.
        Log.e("tuner", "initUI: bili-->"+((st.screen_w_c - (int)(417f*scale))/2f));
    }
}
