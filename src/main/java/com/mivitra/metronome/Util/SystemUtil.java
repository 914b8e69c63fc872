/*
 * Reads the device model, the Android release string and the default locale's language code
 * straight from the platform on each call, caching nothing.
 */
package com.mivitra.metronome.Util;

import android.os.Build;

import java.util.Locale;

public class SystemUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
