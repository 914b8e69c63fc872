package com.mivitra.metronome;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have none of their own, such as Singleton.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContextObject() {
        return context;
    }
}
