// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is
// not served here. Written from this app's calls only; it does no network traffic and shows no ads.
package com.google.android.gms.ads;

/** Why an ad did not load. */
public final class LoadAdError {

    /** The request was invalid, e.g. an empty ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

}
