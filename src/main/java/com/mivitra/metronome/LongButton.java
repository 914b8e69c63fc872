/*
 * Turns a held press into repeated clicks: ACTION_DOWN schedules repeatRunnable, which clicks and
 * reschedules itself, and UP or CANCEL removes it. The repeated flag tells the release whether to
 * swallow the normal click.
 */
package com.mivitra.metronome;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * An ImageButton whose click repeats while it is held: after 500 ms, then every 100 ms. A press
 * that repeated gives no extra click when it is released.
 */
public class LongButton extends ImageButton {
    String TAG = "richard";
    long first_delay = 500;
    long repeat_delay = 100;
    boolean repeated = false;
    Handler repeat_handler = new Handler();

    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is set before clicking, so the release knows at least one repeat fired.
            repeated = true;
            performClick();
            repeat_handler.postDelayed(this, repeat_delay);
        }
    };

    public LongButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                repeated = false;
                repeat_handler.postDelayed(repeatRunnable, first_delay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                repeat_handler.removeCallbacks(repeatRunnable);
                // Returning without super stops the usual click on release; setPressed clears the
                // pressed look that super would otherwise reset.
                if (repeated) {
                    setPressed(false);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
