// Stand-in for Google Mobile Ads' AdView (the ads SDK is not served here): an empty view that keeps
// only its lifecycle state, and never shows a real ad or goes on the network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String state = "new";

    public AdView(Context context) {
        super(context);
    }

    /**
     * The id is ignored here; the SDK's AdView needs it set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
        state = "loaded";
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "resumed";
    }

    public void destroy() {
        state = "destroyed";
    }

    /** The last of new, loaded, paused, resumed and destroyed that happened to this view. */
    public String getState() {
        return state;
    }
}
