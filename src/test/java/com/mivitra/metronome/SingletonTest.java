/*
 * Checks Singleton's helpers against its shared preferences: int arrays saved under a key, VIP
 * expiry by day, the lookup from bpm to tempo-name index, and when getJiezou_type overrides the
 * saved rhythm type.
 */
package com.mivitra.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingletonTest extends AppTestBase {
    @Test
    public void intArraysRoundTripAndMissingEntriesReadAsOne() {
        Singleton singleton = Singleton.getInstance();
        // A missing key reads as ones at the requested length, here {1, 1, 1}.
        assertArrayEquals(new int[]{1, 1, 1}, singleton.readIntArray(3, "nothing", "[]"));
        singleton.saveIntArray(new int[]{0, 3, 2}, "a");
        // The stored {0, 3, 2} read at length 5 is padded with two ones, and read at length 2 it
        // is cut short.
        assertArrayEquals(new int[]{0, 3, 2, 1, 1}, singleton.readIntArray(5, "a", "[]"));
        assertArrayEquals(new int[]{0, 3}, singleton.readIntArray(2, "a", "[]"));
    }

    @Test
    public void vipLastsThroughTheExpiryDay() {
        Singleton singleton = Singleton.getInstance();
        assertFalse(singleton.isVIP());
        // An expiry of yesterday is not VIP, while an expiry of today still is.
        singleton.sp.edit().putInt("expire_date", day(-1)).apply();
        assertFalse(singleton.isVIP());
        singleton.sp.edit().putInt("expire_date", day(0)).apply();
        assertTrue(singleton.isVIP());
    }

    @Test
    public void tempoNamesCoverThirtyToTwoHundredFiftyWithoutGaps() {
        Singleton singleton = Singleton.getInstance();
        // Each pair is a bpm and its expected index. 39 and 40 sit on either side of a boundary,
        // and 250 still maps to the last index, 9.
        int[][] cases = {{30, 0}, {39, 0}, {40, 1}, {60, 2}, {199, 8}, {200, 9}, {250, 9}};
        for (int[] c : cases) {
            singleton.sp.edit().putInt("bpm", c[0]).apply();
            assertEquals("bpm " + c[0], c[1], singleton.bpm_to_rate_name_index());
        }
        // Each range must start one above the previous range's max, so no whole bpm falls between
        // two names.
        for (int i = 1; i < singleton.rate_elements.size(); i++)
            assertEquals(singleton.rate_elements.get(i - 1).max + 1, singleton.rate_elements.get(i).min);
    }

    @Test
    public void eighthMetersUseRhythmTypeZero() {
        Singleton singleton = Singleton.getInstance();
        singleton.sp.edit().putInt("jiezou_type", 3).apply();
        assertEquals(3, singleton.getJiezou_type());
        // Setting paihao to 3 makes getJiezou_type return 0 even though 3 is saved.
        singleton.paihao = 3;
        assertEquals(0, singleton.getJiezou_type());
    }
}
