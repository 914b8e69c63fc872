/*
 * Starts the application and the launcher activity the way the manifest declares them, then prints
 * the application class, the launcher class and one line for each shown view.
 */
package com.mivitra.metronome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric plays the host, starting the application and the
 * launcher activity as the manifest declares them, and the main screen's views are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by name from the launch intent. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on so that the activity sees the same intent a launcher
        // would send.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("launcher: " + launcher.getName());
        for (View view : AppTestBase.findAll(activity.getWindow().getDecorView(), View.class)) {
            if (!view.isShown()) continue;
            // Ids above 0xFFFFFF, such as 0x7f0a0012, carry a package part and have resource entry
            // names. Smaller positive ids print as #id, and 0 or NO_ID print as "-".
            String id = view.getId() > 0xFFFFFF ? view.getResources().getResourceEntryName(view.getId())
                    : view.getId() > 0 ? "#" + view.getId() : "-";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(view.getClass().getSimpleName() + " " + id + text);
        }
    }
}
