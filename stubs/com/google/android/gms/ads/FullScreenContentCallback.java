// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is
// not served here. Written from this app's calls only; it does no network traffic and shows no ads.
package com.google.android.gms.ads;

/** Events of a full-screen ad; empty defaults, override what is needed. */
public abstract class FullScreenContentCallback {

    public FullScreenContentCallback() {
    }

    /** Called when the shown ad has been closed. */
    public void onAdDismissedFullScreenContent() {
    }
}
