/*
 * Checks that the app starts as MyApplication and that the main screen opens with its defaults:
 * four beat indicators, one rhythm block, 60 bpm and the name Larghetto.
 */
package com.mivitra.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void appStartsOnTheMainScreenWithItsParts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        MetronomeActivity activity = Robolectric.buildActivity(MetronomeActivity.class).setup().get();

        assertEquals(4, activity.indicatorLayout.indicators.length);
        assertEquals("4", activity.indicatorLayout.up_tv.getText().toString());
        assertEquals(1, activity.jiezouTypeLayout.blocks.length);
        assertEquals("60", activity.bpm_tv.getText().toString());
        SeekBar seekBar = activity.seekBar;
        // The seek bar counts from bpm_min, so 60 bpm sits at progress 60 - bpm_min.
        assertEquals(60 - activity.bpm_min, seekBar.getProgress());
        assertTrue(activity.start_button.isShown());
        assertEquals("Larghetto", activity.rate_name_layout.rate_name_button.getText().toString());
    }
}
