package com.mivitra.metronome.Util;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtil {
    /**
     * A translucent status bar over the content; callers leave room with getStatusBarHeight.
     */
    public static void setTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
