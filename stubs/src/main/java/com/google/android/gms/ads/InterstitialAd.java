// Stand-in for the interstitial-ad SDK, which is not served here: no ad network is contacted.
// load() marks the ad loaded at once; show() opens a plain dialog that says "Ad".
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {
    private final String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load() {
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity) {
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setTextSize(32);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(text);
        dialog.show();
        loaded = false;
    }
}
