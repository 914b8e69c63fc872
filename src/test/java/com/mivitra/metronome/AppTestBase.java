package com.mivitra.metronome;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Each test starts with a new application, so the Singleton built from the last one is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void newSingleton() {
        Singleton.instance = null;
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
