/*
 * Shows whether one beat of the bar sounds, as a clickable cell with a full-size overlay view that
 * can flash yellow. The colour follows Singleton.indicator_state_array at the cell's index: 1
 * shows play_green, while any other value shows third_bg_color. AudioTrackPlayer reads the same
 * array and writes silence for beats whose entry isn't 1. A click from a non-VIP user opens a
 * dialog that can lead to MetronomeActivity's VIP screen; from a VIP it toggles and saves the
 * entry and repaints. configureLine adds 1 dp dividers on a cell's inner edges within a row.
 */
package com.mivitra.metronome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivitra.metronome.Util.AppUtil;

public class Indicator extends ConstraintLayout {
    Context context;
    int index;
    View blink_view;

    public Indicator(Context context, int index) {
        super(context);
        this.context = context;
        this.index = index;
        configureBackgroundColor();

        blink_view = new View(context);
        // A generated id gives the overlay an id unique in the view tree, as ConstraintLayout
        // children need ids.
        blink_view.setId(generateViewId());
        blink_view.setBackgroundColor(Color.TRANSPARENT);
        // The blink overlay covers the whole cell.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(blink_view, layoutParams);
        setOnClickListener(new rectanglePressedListener());
    }

    void configureBackgroundColor() {
        Singleton singleton = Singleton.getInstance();
        if (singleton.indicator_state_array[index] == 1) {
            setBackgroundColor(context.getResources().getColor(R.color.play_green));
        } else {
            setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
        }
    }

    /**
     * millis is how long the yellow stays; new Handler() binds to the calling thread's Looper, so
     * this must be called on a thread that has one, such as the UI thread.
     */
    void handleBlink(long millis) {
        blink_view.setBackgroundColor(Color.YELLOW);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                blink_view.setBackgroundColor(Color.TRANSPARENT);
            }
        }, millis);

    }

    class rectanglePressedListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            final Singleton singleton = Singleton.getInstance();
            if (!singleton.isVIP()) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.vip_notice_3)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.vip_buy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The context must be a MetronomeActivity for the cast to succeed.
                                dialogInterface.dismiss();
                                ((MetronomeActivity) context).showVIPActivity();
                            }
                        })
                        .create().show();
            } else {
                // Increment and wrap: 0 becomes 1 and 1 becomes 0, and any value above 1 also
                // resets to 0; the array is saved under "indicator_state_array" before repainting.
                singleton.indicator_state_array[index]++;
                if (singleton.indicator_state_array[index] > 1) singleton.indicator_state_array[index] = 0;
                singleton.saveIntArray(singleton.indicator_state_array, "indicator_state_array");
                configureBackgroundColor();
            }
        }
    }

    /**
     * i is this cell's position and length the cell count. For length 4, cell 0 gets only a right
     * line, cells 1 and 2 get both, and cell 3 only a left line, so neighbouring cells show a
     * double divider.
     */
    void configureLine(int i, int length) {
        if (i != 0) {
            View leftLine = new View(context);
            leftLine.setBackgroundColor(context.getResources().getColor(R.color.second_bg_color));
            // A height of 0 with top and bottom tied to the parent makes the line stretch to the
            // cell's full height.
            LayoutParams leftLineLayoutParams = new LayoutParams(AppUtil.dip2px(context, 1), 0);
            leftLineLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            leftLineLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            leftLineLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            addView(leftLine, leftLineLayoutParams);
        }

        if (i != length - 1) {
            View rightLine = new View(context);
            rightLine.setBackgroundColor(context.getResources().getColor(R.color.second_bg_color));
            LayoutParams rightLineLayoutParams = new LayoutParams(AppUtil.dip2px(context, 1), 0);
            rightLineLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            rightLineLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            rightLineLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            addView(rightLine, rightLineLayoutParams);
        }
    }
}
