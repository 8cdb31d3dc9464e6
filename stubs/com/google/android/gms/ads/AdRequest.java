// Stand-in for Google Mobile Ads' AdRequest (the ads SDK is not served here): a request with no
// targeting, which the stand-in views accept without any network.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
