// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is
// not served here. Written from this app's calls only; it does no network traffic and shows no ads.
package com.google.android.gms.ads.initialization;

/** What initialization reports; the app only receives it. */
public final class InitializationStatus {

    public InitializationStatus() {
    }
}
