// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is
// not served here. Written from this app's calls only; it does no network traffic and shows no ads.
package com.google.android.gms.ads;

/** An ad request; carries nothing here. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
