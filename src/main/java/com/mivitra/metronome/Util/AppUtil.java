/*
 * Static helpers the screens share: window and status-bar setup, unit conversion, the first-run
 * privacy prompt, toasts and a blocking HTTP read. checkPrivacy keeps its answer in Singleton's
 * prefs, and getHtmlResource uses NetClient's shared client.
 */
package com.mivitra.metronome.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mivitra.metronome.R;
import com.mivitra.metronome.Singleton;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

public class AppUtil {

    /**
     * Lays the content out under a transparent status bar, as FeedbackActivity does for itself.
     */
    public static void setStatusBarFullTransparent(Activity activity) {
        // On API 21 and up, the layout flags put the content under the bar and the bar itself is
        // painted transparent. API 19 and 20 get only a translucent bar, and older versions are
        // left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21
            Window window = activity.getWindow();
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(flag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The app's language as language-COUNTRY, e.g. "zh-CN".
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 15dp at
        // density 2.75 is 41.25 + 0.5, giving 41.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the system has no such dimension.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * On the first start asks the user to accept the privacy notice; an acceptance is remembered,
     * a refusal closes the activity.
     */
    public static void checkPrivacy(final Activity activity) {
        final Singleton singleton = Singleton.getInstance();
        // Once accepted, the dialog never shows again.
        if (singleton.sp.getBoolean("privacy_accepted", false))
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        singleton.sp.edit().putBoolean("privacy_accepted", true).apply();
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create().show();
    }

    public static void makeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Blocking GET that returns the body; throws on a failed call or an error status.
     */
    public static String getHtmlResource(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response after the body is read. Because the call blocks,
        // it cannot run on Android's main thread.
        try (Response response = NetClient.getNetClient().client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " for " + url);
            return response.body().string();
        }
    }
}
