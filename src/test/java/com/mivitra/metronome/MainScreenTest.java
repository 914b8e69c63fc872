/*
 * Tests the metronome's main screen: playback, the practice clock, tempo controls, the meter and
 * rhythm choosers, VIP-only features, the first-start privacy notice and interstitial ads. Audio
 * is checked through a ShadowAudioTrack listener. The listener collects buffers on the player's
 * writing thread, and await reads them under the same lock. Timers advance with idle on the main
 * looper. State is arranged and read through Singleton's preferences, and Singleton.instance is
 * cleared where a test needs it rebuilt from them.
 */
package com.mivitra.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTestBase {
    final List<byte[]> writes = new ArrayList<>();
    /**
     * Keeps at most eight buffers and only those for the main track, dropping the second track's
     * writes and everything after the sample; the lock matches the one await takes.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
        synchronized (writes) {
            if (writes.size() < 8 && track == main.audioTrackPlayer.audioTrack) writes.add(data);
        }
    };

    ActivityController<MetronomeActivity> screen;

    MetronomeActivity start() {
        screen = Robolectric.buildActivity(MetronomeActivity.class).setup();
        main = screen.get();
        return main;
    }

    /**
     * The buffer one beat of the given tone level should produce: bytes_per_sound bytes of the
     * stored tone, taken after its first 44 bytes.
     */
    byte[] tone(int level) {
        byte[] tone = main.audioTrackPlayer.tone_array.get(level);
        return Arrays.copyOfRange(tone, 44, 44 + main.audioTrackPlayer.bytes_per_sound);
    }

    static int blinkColor(Indicator indicator) {
        return ((ColorDrawable) indicator.blink_view.getBackground()).getColor();
    }

    @Test
    public void startPlaysTheRhythmBlinksAndCountsAndStopStopsAll() throws Exception {
        start();
        ShadowAudioTrack.addAudioDataListener(listener);
        main.start_button.performClick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, main.audioTrackPlayer.audioTrack.getPlayState());
        assertEquals(Color.YELLOW, blinkColor(main.indicatorLayout.indicators[0]));
        List<byte[]> played = await(writes, 2);
        // At the default 60 bpm one beat takes 88200 bytes, and the first buffer is a level-1
        // tone.
        assertEquals(88200, main.audioTrackPlayer.bytes_per_sound);
        assertArrayEquals(tone(1), played.get(0));

        // After a second the blink is over and both clocks read one second; the display shows
        // today's total, then this session's time.
        idle(1000);
        assertEquals(Color.TRANSPARENT, blinkColor(main.indicatorLayout.indicators[0]));
        assertEquals("00:01/00:01", main.time_tv.getText().toString());

        main.start_button.performClick();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, main.audioTrackPlayer.audioTrack.getPlayState());
        idle(3000);
        assertEquals("00:01/00:01", main.time_tv.getText().toString());

        // Closing the screen while playing stops the clock, frees the tracks and drops the tone receiver.
        main.start_button.performClick();
        AudioTrackPlayer player = main.audioTrackPlayer;
        List<byte[]> tones = player.tone_array;
        screen.destroy();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player.audioTrack.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player.humanAudioTrack.getState());
        idle(3000);
        // The restart began a new session at 00:00, and with the clock stopped by destroy it stays
        // there.
        assertEquals("00:01/00:00", main.time_tv.getText().toString());
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("铃声改变"));
        idle(0);
        // The same list instance shows the tones were not rebuilt, so the destroyed screen no
        // longer reacts to that broadcast.
        assertSame(tones, player.tone_array);
    }

    @Test
    public void playerWritesAccentsRestsAndMutedBeatsAsSet() throws Exception {
        Singleton singleton = Singleton.getInstance();
        // Sets rhythm type 4 with block states 3, 1, 2 and mutes the second beat; clearing
        // Singleton.instance makes the new screen read these back.
        singleton.sp.edit().putInt("jiezou_type", 4).apply();
        singleton.saveIntArray(new int[]{3, 1, 2, 1}, "jiezou_block_state_array");
        singleton.saveIntArray(new int[]{1, 0}, "indicator_state_array");
        Singleton.instance = null;
        start();
        ShadowAudioTrack.addAudioDataListener(listener);
        main.start_button.performClick();
        List<byte[]> played = await(writes, 7);

        // 29400 is a third of a 60 bpm beat's 88200 bytes, so each beat is written as three
        // buffers.
        assertEquals(29400, main.audioTrackPlayer.bytes_per_sound);
        byte[] silence = tone(0), accent = tone(3), stagger = tone(2);
        // Beat one plays accent, silence, stagger; the muted second beat writes three silences;
        // beat three starts again with the accent.
        byte[][] expected = {accent, silence, stagger, silence, silence, silence, accent};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(main.audioTrackPlayer.bytes_per_sound, played.get(i).length);
            assertArrayEquals("write " + i, expected[i], played.get(i));
        }
        // If the two tone levels were equal, the sequence check would pass with them swapped, so
        // this rules that out.
        assertFalse(Arrays.equals(accent, stagger));
    }

    @Test
    public void practiceClockSavesEveryTenSecondsAndANewDayStartsFromZero() {
        // A practice record of 125 seconds dated today shows as 02:05, with an empty session.
        Singleton.getInstance().sp.edit().putInt("date_last_exercise", day(0)).putInt("today_exercise_time", 125).apply();
        start();
        assertEquals("02:05/00:00", main.time_tv.getText().toString());
        main.start_button.performClick();
        idle(5100);
        assertEquals("02:10/00:05", main.time_tv.getText().toString());
        // After 5.1 seconds the day total is 130, both on screen and in the stored value.
        assertEquals(130, Singleton.getInstance().sp.getInt("today_exercise_time", 0));
        main.start_button.performClick();

        // Dating the record yesterday makes a new screen start the day at zero and write that zero
        // back.
        Singleton.getInstance().sp.edit().putInt("date_last_exercise", day(-1)).apply();
        MetronomeActivity next = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        assertEquals("00:00/00:00", next.time_tv.getText().toString());
        assertEquals(0, Singleton.getInstance().sp.getInt("today_exercise_time", -1));
    }

    /**
     * Checks that the four tempo views agree; the seek bar counts from bpm_min, so 120 bpm at
     * progress 90 means bpm_min is 30.
     */
    void assertTempo(int bpm, String name) {
        assertEquals(bpm, Singleton.getInstance().sp.getInt("bpm", 60));
        assertEquals("" + bpm, main.bpm_tv.getText().toString());
        assertEquals(bpm - main.bpm_min, main.seekBar.getProgress());
        assertEquals(name, main.rate_name_layout.rate_name_button.getText().toString());
    }

    LongButton plusButton() {
        for (LongButton button : findAll(main.controlLayout, LongButton.class))
            if ((int) button.getTag() == 1) return button;
        throw new AssertionError("no + button");
    }

    @Test
    public void tempoControlsKeepBpmTextSeekBarAndNameInStepAndRestartPlayback() {
        start();
        main.start_button.performClick();
        // A tempo change while playing stops the track at once and restarts it within 500 ms.
        plusButton().performClick();
        assertTempo(61, "Larghetto");
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, main.audioTrackPlayer.audioTrack.getPlayState());
        idle(500);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, main.audioTrackPlayer.audioTrack.getPlayState());

        main.seekBar.setProgress(90);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(main.seekBar).getOnSeekBarChangeListener().onProgressChanged(main.seekBar, 90, true);
        assertTempo(120, "Allegro");
        // Doubling the tempo to 120 halves the beat from 88200 to 44100 bytes.
        assertEquals(44100, main.audioTrackPlayer.bytes_per_sound);

        main.rate_name_layout.rate_name_button.performClick();
        // The fourth row of the name chooser; its last child is the clickable item, which sets 70
        // bpm.
        ViewGroup adagio = (ViewGroup) main.rate_name_layout.rate_name_select_layout.getChildAt(3);
        adagio.getChildAt(adagio.getChildCount() - 1).performClick();
        assertTempo(70, "Adagio");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, main.audioTrackPlayer.audioTrack.getPlayState());
    }

    @Test
    public void tapTempoTakesTheLastThreeTapsWithinThreeSeconds() throws InterruptedException {
        start();
        main.bpm_tv.performClick();
        Thread.sleep(600);
        main.bpm_tv.performClick();
        assertTempo(60, "Larghetto");
        Thread.sleep(600);
        main.bpm_tv.performClick();
        // Taps 600 ms apart give 100 bpm, a little less as the taps run late.
        int tapped = Singleton.getInstance().sp.getInt("bpm", 60);
        assertTrue("tapped " + tapped, tapped >= 95 && tapped <= 100);
        assertTempo(tapped, "Andante");
        // After 3.1 seconds the earlier taps are too old, and two fresh taps 200 ms apart leave
        // the tempo unchanged.
        Thread.sleep(3100);
        main.bpm_tv.performClick();
        Thread.sleep(200);
        main.bpm_tv.performClick();
        assertTempo(tapped, "Andante");
    }

    @Test
    public void holdingPlusRepeatsTheStepAndAStepPastTheRangeIsIgnored() {
        start();
        LongButton plus = plusButton();
        long down = SystemClock.uptimeMillis();
        plus.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for one second moves the tempo from 60 to 65; the second idle shows that no
        // repeat follows the release.
        idle(1000);
        plus.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1000);
        assertTempo(65, "Larghetto");

        // A click from 250 leaves the tempo at 250.
        Singleton.getInstance().sp.edit().putInt("bpm", 250).apply();
        plus.performClick();
        assertEquals(250, Singleton.getInstance().sp.getInt("bpm", 0));
    }

    /**
     * Returns the last child of the descendant group tagged with index. Integer.equals is used so
     * that untagged groups, whose tag is null, are skipped.
     */
    View chooserItem(ViewGroup chooser, int index) {
        for (View item : findAll(chooser, ViewGroup.class))
            if (item != chooser && Integer.valueOf(index).equals(item.getTag()))
                return ((ViewGroup) item).getChildAt(((ViewGroup) item).getChildCount() - 1);
        throw new AssertionError("no item " + index);
    }

    @Test
    public void otherMetersAndBeatMutingNeedVIPAndTheNoticeLeadsToVIPActivity() {
        start();
        main.indicatorLayout.paihaoLayout.performClick();
        // For a non-VIP, meter item 1 still sets paihao to 2 in memory, then the VIP notice
        // follows and its confirm button opens VIPActivity.
        chooserItem(main.indicatorLayout.paihaoChooseLayout, 1).performClick();
        assertEquals(2, Singleton.getInstance().paihao);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.vip_notice_4), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(VIPActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.indicatorLayout.indicators[1].performClick();
        // Without VIP, a beat tap leaves the beat on and shows a different notice.
        assertEquals(1, Singleton.getInstance().indicator_state_array[1]);
        assertEquals(main.getString(R.string.vip_notice_3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aVIPChangesTheMeterAndMutesBeats() {
        makeVIP();
        start();
        main.indicatorLayout.indicators[1].performClick();
        assertEquals(0, Singleton.getInstance().indicator_state_array[1]);
        // The mute is saved in the array's string form, one entry per beat of the default meter.
        assertEquals("[1, 0, 1, 1]", Singleton.getInstance().sp.getString("indicator_state_array", ""));

        main.indicatorLayout.paihaoLayout.performClick();
        chooserItem(main.indicatorLayout.paihaoChooseLayout, 4).performClick();
        assertEquals(4, Singleton.getInstance().sp.getInt("paihao", 0));
        // Meter item 4 gives six beats over 8. The state array grows with 1s but keeps the muted
        // second beat, and both rhythm images reset to jz_00.
        assertEquals(6, main.indicatorLayout.indicators.length);
        assertArrayEquals(new int[]{1, 0, 1, 1, 1, 1}, Singleton.getInstance().indicator_state_array);
        assertEquals("6", main.indicatorLayout.up_tv.getText().toString());
        assertEquals("8", main.indicatorLayout.down_tv.getText().toString());
        assertEquals(R.drawable.jz_00, shadowOf(main.jiezouTypeLayout.jiezouTypeButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.jz_00, shadowOf(main.yinfu_imageview.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rhythmChooserAndBlockTapsChangeWhatIsPlayed() throws Exception {
        start();
        main.jiezouTypeLayout.jiezouTypeButton.performClick();
        main.jiezouTypeLayout.jiezouTypeChooseLayout.getChildAt(1).performClick();
        assertEquals(1, Singleton.getInstance().sp.getInt("jiezou_type", 0));
        // Rhythm type 1 has two blocks, and at 60 bpm each buffer is half a beat, 44100 bytes.
        assertEquals(2, main.jiezouTypeLayout.blocks.length);
        assertEquals(R.drawable.jz_1, shadowOf(main.jiezouTypeLayout.jiezouTypeButton.getDrawable()).getCreatedFromResId());
        assertEquals(44100, main.audioTrackPlayer.bytes_per_sound);

        JiezouBlock second = main.jiezouTypeLayout.blocks[1];
        second.performClick();
        second.performClick();
        // Block taps cycle the state: two taps take 1 to 3, a third returns it to 1, and two more
        // leave it at 3 for playback.
        assertEquals(3, Singleton.getInstance().jiezou_block_state_array[1]);
        assertEquals("[1, 3, 1, 1]", Singleton.getInstance().sp.getString("jiezou_block_state_array", ""));
        second.performClick();
        assertEquals(1, Singleton.getInstance().jiezou_block_state_array[1]);
        second.performClick();
        second.performClick();

        ShadowAudioTrack.addAudioDataListener(listener);
        main.start_button.performClick();
        List<byte[]> played = await(writes, 2);
        assertArrayEquals(tone(1), played.get(0));
        // Playback follows the block states: the first block's level-1 tone, then the second
        // block's level-3 tone.
        assertArrayEquals(tone(3), played.get(1));
        assertTrue(main.jiezouTypeLayout.shadowAnimator.isStarted());
        assertEquals(main.jiezouTypeLayout.shadowView, main.jiezouTypeLayout.shadowAnimator.getTarget());
        // The shadow animation runs for 1000 ms, which at 60 bpm equals one beat.
        assertEquals(1000, main.jiezouTypeLayout.shadowAnimator.getDuration());
    }

    @Test
    public void firstStartShowsThePrivacyNoticeAndTheCourseOnce() {
        start();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        List<TextView> course = new ArrayList<>();
        // The first tutorial hint appears exactly once in the main layout and hides when tapped.
        for (TextView tv : findAll(main.findViewById(R.id.main_layout), TextView.class))
            if (tv.getText().toString().equals(main.getString(R.string.course_1))) course.add(tv);
        assertEquals(1, course.size());
        course.get(0).performClick();
        assertEquals(View.GONE, course.get(0).getVisibility());
        ((androidx.appcompat.app.AlertDialog) privacy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(Singleton.getInstance().sp.getBoolean("privacy_accepted", false));

        int shown = ShadowDialog.getShownDialogs().size();
        MetronomeActivity second = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        // Counting shown dialogs before and after proves the second start opens none, and the
        // course_3 check covers the later tutorial step.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        for (TextView tv : findAll(second.findViewById(R.id.main_layout), TextView.class))
            assertFalse(tv.getText().toString().equals(main.getString(R.string.course_3)));
    }

    @Test
    public void decliningThePrivacyNoticeClosesTheApp() {
        start();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
        assertFalse(Singleton.getInstance().sp.getBoolean("privacy_accepted", false));
    }

    Dialog adAfterStartAndStop() {
        start();
        // The reset drops the privacy notice shown by start, so getLatestDialog returns the ad or
        // null when nothing new opened.
        Singleton.getInstance().sp.edit().putBoolean("privacy_accepted", true).apply();
        ShadowDialog.reset();
        main.start_button.performClick();
        main.start_button.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNonVIPGetsAnInterstitialAfterStartAndStop() {
        Dialog ad = adAfterStartAndStop();
        assertNotNull(ad);
        assertEquals("Ad", findAll(ad.getWindow().getDecorView(), TextView.class).get(0).getText().toString());
    }

    @Test
    public void aVIPOrAnAdFreeBuyerGetsNoInterstitial() {
        makeVIP();
        assertNull(adAfterStartAndStop());
        // Clearing the Singleton makes it reread the preferences: an expired VIP with remove_ad
        // set also gets no ad.
        Singleton.instance = null;
        Singleton.getInstance().sp.edit().putInt("expire_date", day(-1)).putBoolean("remove_ad", true).apply();
        assertNull(adAfterStartAndStop());
    }
}
