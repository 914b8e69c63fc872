/*
 * Drives the settings, tone, feedback and course screens through Robolectric and checks what they
 * save in the shared preferences held by Singleton and how the running metronome obeys them. One
 * ShadowAudioTrack listener sorts the bytes the app writes into two capped lists, one for the
 * spoken-count track and one for the tone track. Tests wait on those lists with await and compare
 * them with slices of raw resources read by raw. Any test that uses main must call startMain
 * first, because the listener and raw both read main. A GreenMail SMTP server on a free local port
 * checks MailSender, and locale qualifiers pick the course picture.
 */
package com.mivitra.metronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mivitra.metronome.mail.MailInfo;
import com.mivitra.metronome.mail.MailSender;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class SettingsTest extends AppTestBase {
    /**
     * Holds the first buffers written to the spoken-count track. The audio thread adds to it while
     * the test reads it, so every access locks on the list.
     */
    final List<byte[]> humanWrites = new ArrayList<>();
    final List<byte[]> toneWrites = new ArrayList<>();
    /**
     * Runs for every AudioTrack write, and any track other than humanAudioTrack counts as the tone
     * track. Only four buffers are kept per list, so once a test clears a list it refills from the
     * newest writes, which shows the sound after a change rather than old buffers.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
        List<byte[]> list = track == main.audioTrackPlayer.humanAudioTrack ? humanWrites : toneWrites;
        synchronized (list) {
            if (list.size() < 4) list.add(data);
        }
    };

    /**
     * Stores the activity in the inherited main field, which the listener and raw depend on.
     */
    MetronomeActivity startMain() {
        main = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        return main;
    }

    /**
     * Returns length bytes of the named raw resource starting at from. For example,
     * raw("tone_3_2", 44, n) skips the first 44 bytes of that file, while the human_ files are
     * compared from byte 0. A range running past the end is padded with zero bytes by copyOfRange.
     */
    byte[] raw(String name, int from, int length) throws Exception {
        // The resource is looked up by name at run time so that tests can build names from loop
        // numbers.
        try (InputStream in = main.getResources().openRawResource(main.getResources().getIdentifier(name, "raw", main.getPackageName()))) {
            byte[] all = in.readAllBytes();
            return Arrays.copyOfRange(all, from, from + length);
        }
    }

    @Test
    public void settingsRowsOpenTheirScreensAndTheSwitchesAreSavedAndObeyed() {
        startMain();
        main.setting_button.performClick();
        SettingActivity settings = open(main, SettingActivity.class);
        ListView rows = settings.findViewById(R.id.list_view);
        // The settings list has six rows, and the arrays below are parallel: clicking
        // screenRows[i] must start screens[i].
        assertEquals(6, rows.getAdapter().getCount());
        int[] screenRows = {SettingActivity.ROW_TONE, SettingActivity.ROW_COURSE, SettingActivity.ROW_FEEDBACK};
        Class<?>[] screens = {SoundActivity.class, JiaochengActivity.class, FeedbackActivity.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(rows).performItemClick(screenRows[i]);
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // activity started by its own click.
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // Keep-screen-on is in force before any switch has been touched.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Rows 1, 2 and 3 are switches, and one click flips each of them. The reads below use
        // defaults opposite to the expected values, so a key that was never saved fails the test.
        shadowOf(rows).performItemClick(1);
        shadowOf(rows).performItemClick(2);
        shadowOf(rows).performItemClick(3);
        Singleton singleton = Singleton.getInstance();
        assertFalse(singleton.sp.getBoolean("keep_screen_on", true));
        assertTrue(singleton.sp.getBoolean("heavy_light", false));
        assertFalse(singleton.sp.getBoolean("human_sound", true));
        // Row 2, now switched on, shows the check mark in its info column.
        assertEquals("✅", ((java.util.Map<?, ?>) rows.getAdapter().getItem(2)).get("info"));
        // A freshly built main activity reads the saved switch, so its window no longer carries
        // the keep-screen-on flag.
        main = Robolectric.buildActivity(MetronomeActivity.class).setup().get();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void theTorchFlashesOnTheFirstBeatOfEachBarOnly() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        startMain();
        // heavy_light turns on the torch flash for the first beat of each bar.
        Singleton.getInstance().sp.edit().putBoolean("heavy_light", true).apply();
        // No camera 0 with a flash unit yet: the downbeat goes by without a torch or a crash.
        main.onPeriodicNotificationMethod(0);
        // Idling runs the delayed tasks, so nothing left over from the first beat affects the next
        // check.
        idle(50);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // With camera 0 present, beat 0 lights the torch, and 50 ms of idle time turns it off
        // again.
        main.onPeriodicNotificationMethod(0);
        assertTrue(shadowOf(camera).getTorchMode("0"));
        idle(50);
        assertFalse(shadowOf(camera).getTorchMode("0"));
        main.onPeriodicNotificationMethod(1);
        assertFalse(shadowOf(camera).getTorchMode("0"));
        // With the default four-beat bar checked in StartTest, beat index 4 starts the second bar,
        // so the torch lights again while beat 1 leaves it dark.
        main.onPeriodicNotificationMethod(4);
        assertTrue(shadowOf(camera).getTorchMode("0"));
    }

    /** The player's state, which release() sets to 0. */
    static boolean released(SoundPool pool) throws Exception {
        // mState is declared on SoundPool's superclass, so reflection looks it up there. A missing
        // field throws NoSuchFieldException.
        Field state = SoundPool.class.getSuperclass().getDeclaredField("mState");
        state.setAccessible(true);
        return state.getInt(pool) == 0;
    }

    @Test
    public void aChosenToneIsSavedPreviewedAndPlayedByTheMetronome() throws Exception {
        startMain();
        // The controller is kept so that the screen can be destroyed at the end.
        ActivityController<SoundActivity> screen = Robolectric.buildActivity(SoundActivity.class).setup();
        SoundActivity sound = screen.get();
        ListView rows = sound.findViewById(R.id.list_view);
        // Clicking row 3 saves 3 as "sound", moves the check mark to that row and clears it from
        // row 0.
        shadowOf(rows).performItemClick(3);
        assertEquals(3, Singleton.getInstance().sp.getInt("sound", 0));
        assertEquals("✅", ((java.util.Map<?, ?>) rows.getAdapter().getItem(3)).get("info"));
        assertEquals("", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("info"));
        // 1300 ms of idle time lets the preview play all three levels, tone_3_0 to tone_3_2, on
        // the screen's SoundPool.
        idle(1300);
        for (int level = 0; level < 3; level++)
            assertTrue(shadowOf(sound.soundPool).wasResourcePlayed(sound.getResources().getIdentifier("tone_3_" + level, "raw", sound.getPackageName())));

        // The listener is added before start so that the first tone write is captured.
        ShadowAudioTrack.addAudioDataListener(listener);
        main.start_button.performClick();
        List<byte[]> played = await(toneWrites, 1);
        // The first tone buffer is bytes_per_sound bytes of tone_3_2 after its first 44 bytes.
        assertArrayEquals(raw("tone_3_2", 44, main.audioTrackPlayer.bytes_per_sound), played.get(0));

        // Tones chosen while playing free the last preview and reach the playing metronome.
        for (int row = 4; row < 10; row++) {
            SoundPool last = sound.soundPool;
            assertFalse(released(last));
            // Each click on rows 4 to 9 releases the previous preview pool once idle(0) has run
            // the posted tasks.
            shadowOf(rows).performItemClick(row);
            idle(0);
            assertTrue(released(last));
        }
        // The clear happens under the lock because the audio thread may be adding at the same
        // moment.
        synchronized (toneWrites) {
            toneWrites.clear();
        }
        played = await(toneWrites, 4);
        // The fourth buffer written after the clear must already be level 2 of tone 9, the last
        // row clicked, so the change has reached the metronome while it plays.
        assertArrayEquals(raw("tone_9_2", 44, main.audioTrackPlayer.bytes_per_sound), played.get(3));
        // Destroying the screen also releases the last preview pool.
        screen.destroy();
        assertTrue(released(sound.soundPool));
    }

    @Test
    public void aVIPWithSpokenCountOnHearsTheBeatNumbers() throws Exception {
        // VIP is set before the activity starts, so the spoken-count track plays as soon as start
        // is pressed.
        makeVIP();
        startMain();
        ShadowAudioTrack.addAudioDataListener(listener);
        main.start_button.performClick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, main.audioTrackPlayer.humanAudioTrack.getPlayState());
        // The first three spoken buffers must be human_0, human_1 and human_2, each taken from
        // byte 0 and bytes_per_sound long.
        List<byte[]> spoken = await(humanWrites, 3);
        int length = main.audioTrackPlayer.bytes_per_sound;
        for (int beat = 0; beat < 3; beat++)
            assertArrayEquals("beat " + beat, raw("human_" + beat, 0, length), spoken.get(beat));
    }

    @Test
    public void spokenCountNeedsVIPAndTheSwitch() {
        startMain();
        // Without VIP, pressing start leaves the spoken track stopped, and the second click stops
        // the metronome again.
        main.start_button.performClick();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, main.audioTrackPlayer.humanAudioTrack.getPlayState());
        main.start_button.performClick();
        // VIP alone is not enough: with human_sound saved as false, the spoken track still stays
        // stopped.
        makeVIP();
        Singleton.getInstance().sp.edit().putBoolean("human_sound", false).apply();
        main.start_button.performClick();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, main.audioTrackPlayer.humanAudioTrack.getPlayState());
    }

    @Test
    public void feedbackNeedsContentAndGoesOutAtMostOnceAnHour() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Sending with empty content only shows the hint toast.
        feedback.findViewById(R.id.submit_button).performClick();
        assertEquals(feedback.getString(R.string.feedback_content_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_content_edit)).setText("The click is too quiet");
        // With content, the thank-you dialog shows str1 and a non-empty feedbacktime is saved.
        feedback.findViewById(R.id.submit_button).performClick();
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feedback.getString(R.string.str1), shadowOf(thanks).getMessage().toString());
        assertTrue(Singleton.getInstance().sp.getString("feedbacktime", "").length() > 0);

        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.feedback_content_edit)).setText("And the tuner too");
        // Right after a send, a second screen reads that feedbacktime and answers with str2
        // instead.
        again.findViewById(R.id.submit_button).performClick();
        assertEquals(again.getString(R.string.str2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mailSenderDeliversTheComposedMailOverSmtp() throws Exception {
        // Port 0 lets GreenMail pick a free port, which is read back with getSmtp().getPort().
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            // The account set here is the one SMTP authentication must match when
            // setValidate(true) is used below.
            greenMail.setUser("sender@mail.example", "sender", "secret");
            MailInfo info = new MailInfo();
            info.setMailServerHost("127.0.0.1");
            info.setMailServerPort("" + greenMail.getSmtp().getPort());
            info.setValidate(true);
            info.setUserName("sender");
            info.setPassword("secret");
            info.setFromAddress("sender@mail.example");
            info.setToAddress("receiver@mail.example");
            info.setSubject("节拍器安卓/model");
            info.setContent("me@mail.example\nThe click is too quiet");
            assertTrue(new MailSender().sendTextMail(info));

            MimeMessage[] received = greenMail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("sender@mail.example", received[0].getFrom()[0].toString());
            assertEquals("receiver@mail.example", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("节拍器安卓/model", received[0].getSubject());
            // The body is compared after turning CRLF into LF and trimming, since SMTP carries
            // lines ending in CRLF.
            assertEquals("me@mail.example\nThe click is too quiet", received[0].getContent().toString().replace("\r\n", "\n").trim());

            // A rejected login makes sendTextMail return false rather than throw.
            info.setPassword("wrong");
            assertFalse(new MailSender().sendTextMail(info));
        } finally {
            // The server stops even when an assertion fails.
            greenMail.stop();
        }
    }

    @Test
    public void theCourseShowsTheEnglishPicture() {
        // Under the default test locale the course shows course_en.
        JiaochengActivity course = Robolectric.buildActivity(JiaochengActivity.class).setup().get();
        assertEquals(R.drawable.course_en, shadowOf(((ImageView) course.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void theCourseShowsTheChinesePictureForChinese() {
        // The zh-rCN qualifiers make the same layout show course_cn.
        JiaochengActivity course = Robolectric.buildActivity(JiaochengActivity.class).setup().get();
        assertEquals(R.drawable.course_cn, shadowOf(((ImageView) course.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }
}
