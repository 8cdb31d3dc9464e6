// Stand-in for Google Mobile Ads' InterstitialAd (the ads SDK is not served here): loadAd makes it
// ready at once and show uses it up; no real ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;
    private int shown;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is ignored here; the SDK's loadAd throws if no ad unit id was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            shown++;
        }
    }

    /** How many times a loaded ad was shown. */
    public int getShownCount() {
        return shown;
    }
}
