/*
 * Tests the tuner screen: choosing an instrument on the first visit, turning microphone pitch into
 * Singleton.frequency and string highlights, the VIP and permission notices, and the limits of
 * nearestNoteIndex. A fake AudioRecord source writes a sine wave at tone Hz as 16-bit
 * little-endian samples, and sample keeps counting across reads so the wave stays continuous.
 * After each test, closeMicrophone makes reads return -1 and waits up to five seconds for the
 * thread named "Audio Thread". It then clears the source so the next test starts without it.
 */
package com.mivitra.metronome.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.mivitra.metronome.AppTestBase;
import com.mivitra.metronome.MetronomeActivity;
import com.mivitra.metronome.R;
import com.mivitra.metronome.Singleton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

public class TunerTest extends AppTestBase {
    /**
     * Volatile because the audio thread reads it while the test thread clears it.
     */
    volatile boolean microphoneOpen = true;
    double tone = 110;
    long sample = 0;

    @After
    public void closeMicrophone() throws InterruptedException {
        microphoneOpen = false;
        Thread audio = audioThread();
        if (audio != null) audio.join(5000);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Returns the live thread named "Audio Thread", or null when there is none, which the tests
     * use to show that no thread was started.
     */
    static Thread audioThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Audio Thread") && thread.isAlive()) return thread;
        return null;
    }

    /**
     * The resource id a drawable was created from, which is how these tests tell images apart.
     */
    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Clicks each ImageButton showing tyq on the main screen and checks that a click started
     * TunerActivity. It then builds that activity directly, since Robolectric does not launch
     * started activities on its own.
     */
    TunerActivity openFromMain() {
        MetronomeActivity main = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        for (ImageButton button : findAll(main.getWindow().getDecorView(), ImageButton.class))
            if (resId(button.getDrawable()) == R.drawable.tyq) button.performClick();
        assertEquals(TunerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(TunerActivity.class).setup().get();
    }

    @Test
    public void aFirstVisitAsksForTheInstrumentAndDrawsTheChoice() {
        TunerActivity tuner = openFromMain();
        // On the first visit the choice dialog is open and no yueqi exists yet.
        assertTrue(tuner.dialog.isShowing());
        assertNull(tuner.yueqi);
        RadioGroup choices = findAll(tuner.chooseLayout, RadioGroup.class).get(0);
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        assertEquals(1, Singleton.getInstance().sp.getInt("tuner_yueqi", -1));
        assertTrue(tuner.yueqi instanceof YueqiBass);
        assertNotNull(tuner.yueqi.getParent());
        assertEquals(4, tuner.yueqi.circle_buttons.length);
        assertEquals(tuner.getString(R.string.bass_chord_4), tuner.yueqi_tv.getText().toString());
        // The dialog closes by itself within 1000 ms of idle time.
        idle(1000);
        assertFalse(tuner.dialog.isShowing());

        // A second visit reads the saved choice, so it builds no chooseLayout.
        TunerActivity again = Robolectric.buildActivity(TunerActivity.class).setup().get();
        assertNull(again.chooseLayout);
        assertTrue(again.yueqi instanceof YueqiBass);
    }

    @Test
    public void aVIPHearsTheMicrophonesPitchOnTheNearestStringUntilItTurnsGreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        makeVIP();
        Singleton singleton = Singleton.getInstance();
        singleton.sp.edit().putInt("tuner_yueqi", 0).apply();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (!microphoneOpen) return -1;
                // Samples are written low byte first. The i + 1 bound leaves a trailing odd byte
                // untouched, and the amplitude of 12000 stays inside the short range.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short value = (short) (12000 * Math.sin(2 * Math.PI * tone * sample / TunerActivity.SAMPLE_RATE));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // Returning size reports the whole request as filled.
                return size;
            }
        });
        ActivityController<TunerActivity> screen = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity tuner = screen.get();
        // Drawing the DrawHuabu view onto an off-screen bitmap runs its per-frame logic without a
        // real display.
        DrawHuabu huabu = findAll(tuner.getWindow().getDecorView(), DrawHuabu.class).get(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        Yueqi guitar = tuner.yueqi;

        waitFor(() -> singleton.frequency > 0);
        // The pitch read from the 110 Hz wave must come out within 0.2 Hz of 110.
        assertEquals(110, singleton.frequency, 0.2);
        huabu.draw(canvas);
        // One draw uses up the reading, resetting frequency to -1. It selects string 1, labelled
        // A, highlights its button and peg, and moves the label to chord_position[1].
        assertEquals(-1, singleton.frequency, 0);
        assertEquals(1, huabu.note_index);
        assertEquals(R.drawable.button_circle_background_selected, resId(guitar.circle_buttons[1].getBackground()));
        assertEquals(R.drawable.button_circle_background, resId(guitar.circle_buttons[0].getBackground()));
        assertEquals(R.drawable.peg_acoustic_left_middle_highlight, resId(guitar.pegs[1].getDrawable()));
        assertEquals(View.VISIBLE, guitar.chord_circle_tv.getVisibility());
        assertEquals("A", guitar.chord_circle_tv.getText().toString());
        assertEquals(guitar.chord_position[1], ((androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) guitar.chord_circle_tv.getLayoutParams()).leftMargin);
        // A single frame is not enough to mark the string as tuned.
        assertFalse(guitar.ok_notes[1]);

        // Four more frames, each with a fresh reading, mark string 1 as ok and turn its button
        // green.
        for (int frame = 0; frame < 4; frame++) {
            waitFor(() -> singleton.frequency > 0);
            huabu.draw(canvas);
        }
        assertTrue(guitar.ok_notes[1]);
        assertEquals(R.drawable.button_circle_background_green, resId(guitar.circle_buttons[1].getBackground()));

        // Leaving the screen ends the audio thread while the microphone still has sound.
        Thread audio = audioThread();
        screen.destroy();
        audio.join(5000);
        assertFalse(audio.isAlive());
    }

    @Test
    public void aNonVIPGetsTheNoticeAndNoAudioThread() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Saved choice 2 builds a ukulele. Even with the permission granted, a non-VIP gets the
        // notice and no audio thread.
        Singleton.getInstance().sp.edit().putInt("tuner_yueqi", 2).apply();
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();
        assertTrue(tuner.yueqi instanceof YueqiUkulele);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertNull(audioThread());
    }

    @Test
    public void aRefusedMicrophoneGetsThePermissionNotice() {
        makeVIP();
        Singleton.getInstance().sp.edit().putInt("tuner_yueqi", 0).apply();
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();
        // Without the permission, the activity asks for RECORD_AUDIO. The test then answers with a
        // denial using the activity's own request code.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(tuner).getLastRequestedPermission().requestedPermissions[0]);
        tuner.onRequestPermissionsResult(TunerActivity.RECORD_AUDIO_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertNull(audioThread());
    }

    @Test
    public void nearestNoteIndexSplitsAtTheDivides() {
        Context app = RuntimeEnvironment.getApplication();
        Yueqi[] instruments = {new YueqiJita(app), new YueqiBass(app), new YueqiUkulele(app)};
        for (Yueqi yueqi : instruments) {
            // The divides are ascending boundaries. Anything below d[0] gives -1 and anything
            // above the last gives d.length. The midpoint between d[i] and d[i+1], and keys[i]
            // itself, both give i, so each key lies inside its own interval.
            double[] d = yueqi.divides;
            assertEquals(-1, yueqi.nearestNoteIndex(d[0] - 1));
            for (int i = 0; i < d.length - 1; i++) {
                assertEquals(i, yueqi.nearestNoteIndex((d[i] + d[i + 1]) / 2));
                assertEquals(i, yueqi.nearestNoteIndex(yueqi.keys[i]));
            }
            assertEquals(d.length, yueqi.nearestNoteIndex(d[d.length - 1] + 1));
        }
    }
}
