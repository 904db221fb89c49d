/*
 * Stand-in for the Google Mobile Ads full-screen ad: loadAd makes it loaded and tells the listener
 * onAdLoaded (posted to the main looper); show opens the local AdActivity placeholder and tells the
 * listener onAdOpened, and AdActivity tells it onAdClosed when it is closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** The listener of the ad on screen; AdActivity answers it and clears it. */
    static AdListener showing;

    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A loaded ad is shown once; without one this does nothing. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = adListener;
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
