/*
 * Draws a continuously refreshed trail of detected frequencies and highlights the nearest note of
 * tunerActivity.yueqi. Each frame takes the shared Singleton frequency and clears it, then finds
 * the nearest note. It records close hits through checkIsOneNoteSuccess and restyles the note
 * buttons, pegs and chord label. It then shifts the sample history and draws one coloured block
 * per sample, placed between that note's floor, key and sharp values. The newest matched sample
 * also moves the marker in the parent DrawLayout, and postInvalidate at the end schedules the next
 * frame.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivitra.metronome.MyApplication;
import com.mivitra.metronome.R;
import com.mivitra.metronome.Singleton;
import com.mivitra.metronome.Util.AppUtil;

import java.util.Arrays;

public class DrawHuabu extends View {
    String TAG = "richard";
    private PaintFlagsDrawFilter mDrawFilter;
    private Paint paint;
    Context context;
    /**
     * Width of each sample block and the vertical step between history rows; each block is three
     * steps tall, so neighbouring rows overlap.
     */
    float grid_wh = 6;
    /**
     * Sample history, newest at index 0, with -1 in empty slots; its length fills 45% of
     * screen_h_c in grid_wh steps, e.g. 1600 * 0.45 / 6 = 120 entries.
     */
    double[] frequencies;
    /**
     * Y position of the newest row, 65dp converted with AppUtil.dip2px.
     */
    float top = AppUtil.dip2px(MyApplication.getContextObject(), 65);
    int note_index = -1;
    /**
     * Sliding window of the last five checks; each slot holds the note matched closely on that
     * frame or -1.
     */
    int[] temp_success_notes = {-1, -1, -1, -1, -1};
    DrawLayout drawLayout;


    public DrawHuabu(Context context) {
        super(context);
    }

    public DrawHuabu(Context context, DrawLayout viewGroup) {
        super(context);
        this.context = context;
        this.drawLayout = viewGroup;
        TunerActivity tunerActivity = (TunerActivity) context;
        int refreshRate = (int) tunerActivity.getWindowManager().getDefaultDisplay().getRefreshRate();
        Log.e(TAG, "刷新率 " + refreshRate);
        frequencies = new double[(int) (Singleton.getInstance().screen_h_c * 0.45f / grid_wh)];
        Arrays.fill(frequencies, -1);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        paint.setColor(context.getResources().getColor(R.color.play_green));
//        定义绘制的抗锯齿属性
        mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Singleton singleton = Singleton.getInstance();
        double frequency = singleton.frequency;
        // Consumes the shared reading, so the next frame sees -1 unless a new value is stored in
        // between.
        singleton.frequency=-1;

        TunerActivity tunerActivity = (TunerActivity) context;
        // Until the instrument data exists, a frame only schedules the next draw, which keeps the
        // loop running.
        if (tunerActivity.yueqi == null) {
            postInvalidate();
            return;
        }
        int index = tunerActivity.yueqi.nearestNoteIndex(frequency);
        note_index = index;
        // Runs before the button loop so that a note marked tuned in this frame keeps its green
        // background, because buttons set in ok_notes are skipped below.
        checkIsOneNoteSuccess(frequency, index, tunerActivity);
        // For a matched note, that button gets the selected style, its peg the selected image and
        // the chord label moves to its chord_position; all other notes get normal styles. Tuned
        // buttons keep their colours, but pegs are always reset.
        if (index >= 0 && index < tunerActivity.yueqi.notes.length) {
            for (int i = 0; i < tunerActivity.yueqi.notes.length; i++) {
                if (i == note_index) {
                    if (!tunerActivity.yueqi.ok_notes[i]) {
                        tunerActivity.yueqi.circle_buttons[i].setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background_selected));
                        tunerActivity.yueqi.circle_buttons[i].setTextColor(Color.BLACK);
                    }
                    tunerActivity.yueqi.pegs[i].setImageDrawable(AppCompatResources.getDrawable(context, tunerActivity.yueqi.peg_resource_selected[i]));
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tunerActivity.yueqi.chord_circle_tv.getLayoutParams();
                    layoutParams.leftMargin = tunerActivity.yueqi.chord_position[i];
                    tunerActivity.yueqi.chord_circle_tv.setLayoutParams(layoutParams);
                    tunerActivity.yueqi.chord_circle_tv.setVisibility(View.VISIBLE);
                    tunerActivity.yueqi.chord_circle_tv.setText(tunerActivity.yueqi.notes[i] + "");
                } else {
                    if (!tunerActivity.yueqi.ok_notes[i]) {
                        tunerActivity.yueqi.circle_buttons[i].setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background));
                        tunerActivity.yueqi.circle_buttons[i].setTextColor(Color.WHITE);
                    }
                    tunerActivity.yueqi.pegs[i].setImageDrawable(AppCompatResources.getDrawable(context, tunerActivity.yueqi.peg_resource_normal[i]));
                }
            }
        } else if (frequency > 0) {
            for (int i = 0; i < tunerActivity.yueqi.notes.length; i++) {
                if (!tunerActivity.yueqi.ok_notes[i]) {
                    tunerActivity.yueqi.circle_buttons[i].setBackground(AppCompatResources.getDrawable(context, R.drawable.button_circle_background));
                    tunerActivity.yueqi.circle_buttons[i].setTextColor(Color.WHITE);
                }
                tunerActivity.yueqi.pegs[i].setImageDrawable(AppCompatResources.getDrawable(context, tunerActivity.yueqi.peg_resource_normal[i]));
                tunerActivity.yueqi.chord_circle_tv.setVisibility(View.INVISIBLE);
            }
        }
        float wide_half = singleton.screen_w_c * 0.5f;
        // Shifts the history one slot toward the end, dropping the oldest value, so index 0 can
        // take this frame's sample; arraycopy copies overlapping ranges as if through a temporary
        // buffer.
        System.arraycopy(frequencies, 0, frequencies, 1, frequencies.length - 1);
        frequencies[0] = frequency;
        // Only the first matched entry, which is the newest sample with a note, moves the marker.
        boolean is_youbiao_set = false;
        for (int i = 0; i < frequencies.length; i++) {
            int temp_index = tunerActivity.yueqi.nearestNoteIndex(frequencies[i]);
            float use_x;
            if (temp_index >= 0 && temp_index < tunerActivity.yueqi.notes.length) {
                // At or below floor pins x to the left edge and at or above sharp pins it to the
                // right edge. Otherwise floor..key maps to 0..wide_half and key..sharp maps to
                // wide_half..full width. E.g. floor 430, key 440, width 1080: 435 gives 540 * 5/10
                // = 270.
                if (frequencies[i] <= tunerActivity.yueqi.floor[temp_index]) {
                    use_x = grid_wh / 2f;
                } else if (frequencies[i] >= tunerActivity.yueqi.sharp[temp_index]) {
                    use_x = singleton.screen_w_c - grid_wh / 2f;
                } else {
                    if (frequencies[i] <= tunerActivity.yueqi.keys[temp_index]) {
                        use_x = (float) (wide_half * ((frequencies[i] - tunerActivity.yueqi.floor[temp_index]) / (tunerActivity.yueqi.keys[temp_index] - tunerActivity.yueqi.floor[temp_index])));
                    } else {
                        use_x = wide_half + (float) (wide_half * ((frequencies[i] - tunerActivity.yueqi.keys[temp_index]) / (tunerActivity.yueqi.sharp[temp_index] - tunerActivity.yueqi.keys[temp_index])));
                    }
                }
                // Colour fades from red at either edge to green at the centre; at x 270 with half
                // width 540, use is 0.5, giving red 127 and green 127.
                if (use_x < wide_half) {
                    float use = use_x / wide_half;
                    paint.setARGB(255, (int) (255 * (1 - use)), (int) (255 * use), 0);
                } else {
                    float use = (use_x - wide_half) / wide_half;
                    paint.setARGB(255, (int) (255 * use), (int) (255 * (1 - use)), 0);
                }
                if (!is_youbiao_set) {
                    is_youbiao_set=true;
                    drawLayout.moveYoubiaoPosition((int) use_x);
                }

            } else {
                // Samples without a note are drawn fully transparent at the centre, leaving a gap
                // in the trail.
                use_x = wide_half;
                paint.setARGB(0, 0, 0, 0);
            }
            // Row i sits i steps below top, so each sample moves down one step per frame as the
            // history shifts.
            canvas.drawRect(use_x - grid_wh / 2f, top + i * grid_wh, use_x - grid_wh / 2f + grid_wh, top + i * grid_wh + 3 * grid_wh, paint);
        }

        // Requests another frame, so onDraw keeps running without any outside trigger.
        postInvalidate();
    }

    // A note counts as tuned once every recent sample hit that same note closely enough
    void checkIsOneNoteSuccess(double frequency, int note, TunerActivity tunerActivity) {
        if (note < 0 || note >= tunerActivity.yueqi.notes.length) return;
        double key = tunerActivity.yueqi.keys[note];
        double floor = tunerActivity.yueqi.floor[note];
        double sharp = tunerActivity.yueqi.sharp[note];
        double dis = 0;
        // dis is the distance from key as a fraction of the flat or sharp half-range; e.g. key
        // 440, floor 430, frequency 439.7 gives 0.3 / 10 = 0.03, which is under the 0.04 limit.
        if (frequency < key) {
            dis = (key - frequency) / (key - floor);
        } else {
            dis = (frequency - key) / (sharp - key);
        }

        // Shifts the window left and writes this frame into the last slot.
        System.arraycopy(temp_success_notes, 1, temp_success_notes, 0, temp_success_notes.length - 1);
        if (dis < 0.04) {
            temp_success_notes[temp_success_notes.length - 1] = note;
        } else {
            temp_success_notes[temp_success_notes.length - 1] = -1;
        }

        // Passes only when all five slots hold the same non-negative note, so five close frames in
        // a row are needed; any miss or other note in the window blocks it until it has shifted
        // out.
        boolean is_ok = true;
        int previous = temp_success_notes[0];
        for (int i = 0; i < temp_success_notes.length; i++) {
            if (temp_success_notes[i] < 0) {
                is_ok = false;
                break;
            } else {
                if (previous == temp_success_notes[i]) {
                    is_ok = true;
                } else {
                    is_ok = false;
                    break;
                }
                previous = temp_success_notes[i];
            }
        }

        // Marks the note tuned and turns its button green; ok_notes then stops onDraw from
        // restyling that button. This repeats on each further passing frame.
        if (is_ok) {
            Log.e(TAG, "checkIsOneNoteSuccess: 好了，好好了" + note);
            tunerActivity.yueqi.ok_notes[note] = true;
            tunerActivity.yueqi.circle_buttons[note].setBackground(AppCompatResources.getDrawable(tunerActivity, R.drawable.button_circle_background_green));
            tunerActivity.yueqi.circle_buttons[note].setTextColor(Color.WHITE);
        }
    }


}
