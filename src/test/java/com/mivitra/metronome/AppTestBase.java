package com.mivitra.metronome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with a new application, so the Singleton and the LocalBroadcastManager built
 * from the last one are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public MetronomeActivity main;

    @Before
    public void newSingleton() throws Exception {
        Singleton.instance = null;
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The fill threads run while the track plays, so no test leaves it playing. */
    @After
    public void stopPlaying() {
        if (main != null && main.audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            main.start_button_method();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for what other threads post to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle(0);
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The first count items another thread adds to the list. */
    public static <T> List<T> await(List<T> list, int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (list) {
                if (list.size() >= count) return new ArrayList<>(list);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("only " + list.size() + " items");
    }

    /** Builds the screen that from has just started, with the intent it was started with. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The date offset days from today, as yyyyMMdd, the form "expire_date" takes. */
    public static int day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(calendar.getTime()));
    }

    public static void makeVIP() {
        Singleton.getInstance().sp.edit().putInt("expire_date", day(30)).apply();
    }

    /** Every view of the given kind under root, in drawing order. */
    public static <T extends View> List<T> findAll(View root, Class<T> kind) {
        List<T> found = new ArrayList<>();
        if (kind.isInstance(root)) found.add(kind.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), kind));
        return found;
    }
}
