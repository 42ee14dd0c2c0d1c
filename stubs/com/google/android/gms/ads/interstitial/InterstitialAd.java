// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is
// not served here. Written from this app's calls only; it does no network traffic and shows no ads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full-screen ad. Nothing is drawn: showing it only reports, later on the main looper, that it
 * was dismissed, to the callback set on it by then. An ad can be shown once.
 */
public final class InterstitialAd {

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Answers later on the main looper, never inside this call: onAdLoaded with a new ad, or
     * onAdFailedToLoad when the ad unit id is empty.
     */
    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST,
                            "Stand-in: empty ad unit id", "com.google.android.gms.ads"));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** Posts the dismissal; the callback is looked up when it runs. A second show does nothing. */
    public void show(Activity activity) {
        if (shown) {
            return;
        }
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
