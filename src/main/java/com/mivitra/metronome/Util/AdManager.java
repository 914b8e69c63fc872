package com.mivitra.metronome.Util;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;
import com.mivitra.metronome.Singleton;

/**
 * Loads an interstitial ad when the metronome starts and shows it when it stops.
 */
public class AdManager {
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private static AdManager manager;
    private InterstitialAd interstitialAd;

    /**
     * Ads are for users who are neither VIP nor bought ad removal.
     */
    public static boolean shouldInterstitialADBeShow() {
        Singleton singleton = Singleton.getInstance();
        return !singleton.isVIP() && !singleton.sp.getBoolean("remove_ad", false);
    }

    public static synchronized AdManager sharedManager() {
        if (manager == null) {
            manager = new AdManager();
        }
        return manager;
    }

    public void loadAdmobInterstitialAd(Activity activity) {
        interstitialAd = new InterstitialAd(activity, AD_UNIT_ID);
        interstitialAd.load();
    }

    /**
     * Shows a loaded ad once.
     */
    public void showAdmobInterstitialAd(Activity activity) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show(activity);
            interstitialAd = null;
        }
    }
}
