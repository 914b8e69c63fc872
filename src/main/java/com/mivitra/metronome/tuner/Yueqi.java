/*
 * Base view shared by the tuner layouts. Subclasses fill parallel per-string arrays that all use
 * the same index (note letters, target frequencies, peg images, buttons, x positions), plus
 * ascending band edges in divides. nearestNoteIndex maps a detected frequency onto those bands.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class Yueqi extends ConstraintLayout {
    public static final String TAG = "tunerlog";
    public Context context;
    private ImageView yueqi_iv;
    public ImageView[] pegs;
    public char[] notes;
    public double[] keys;
    public boolean[] ok_notes;
    public Button[] circle_buttons;
    public int[] peg_resource_selected;
    public int[] peg_resource_normal;
    TextView chord_circle_tv;
    public int[] chord_position;
    // 相邻两根弦频率区间的分界
    public double[] divides;
    // keys的下一级
    public double[] floor;
    // keys的上一级
    public double[] sharp;

    public Yueqi(@NonNull Context context) {
        super(context);
    }

    public Yueqi(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /*
 *
 * 根据传入的频率，返回其所在的区间序号；低于divides[0]返回-1，高于最后一个分界返回divides.length，其余返回-2
 * **/
    public int nearestNoteIndex(double frequency) {
        // divides must be set and ascending before this is called. A frequency exactly on an edge,
        // or NaN, matches no branch and stays -2. With YueqiBass's edges, 60 Hz lies between ≈47.6
        // and ≈63.5 and returns 1, and 120 Hz exceeds ≈113.2 and returns 5.
        int position = -2;
        if (frequency > divides[divides.length - 1]) {
            position = divides.length;
        } else if (frequency < divides[0]) {
            position = -1;
        } else {
            //中间
            for (int i = 0; i < divides.length - 1; i++) {
                if (frequency > divides[i] && frequency < divides[i + 1]) {
                    position = i;
                }
            }
        }
        return position;
    }
}
