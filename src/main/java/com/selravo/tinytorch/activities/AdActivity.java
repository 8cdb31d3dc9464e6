/*
 * Provides shared interstitial-ad and analytics handling for activities that supply a context and
 * a screen name. configureInterstitialAd creates an ad and stores it in the static
 * UtilAds.INTERSTITIAL_AD slot, which every subclass instance then shares. manageInterstitialAd
 * runs on each visit: it bumps a counter in UtilAds and shows the ad when UtilAds says it is due
 * and the device is connected, then reloads it. sendScreenView reports getScreenName to the
 * application's tracker.
 */
package com.selravo.tinytorch.activities;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selravo.tinytorch.utils.TinyTorchApplication;
import com.selravo.tinytorch.utils.UtilAds;

public abstract class AdActivity extends AppCompatActivity {

    private void setInterstitialAd(InterstitialAd interstitialAd) {
        // Only the first ad ever configured is kept, so a second activity calling
        // configureInterstitialAd reuses the existing ad and discards its own.
        if (UtilAds.INTERSTITIAL_AD == null) {
            UtilAds.INTERSTITIAL_AD = interstitialAd;
        }

        if (!UtilAds.INTERSTITIAL_AD.isLoaded()) {
            loadInterstitialAd();
        }
    }

    private InterstitialAd getInterstitialAd() {
        return UtilAds.INTERSTITIAL_AD;
    }

    protected void loadInterstitialAd() {
        Context context = getContext();
        // With no context nothing is requested.
        if (context != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            getInterstitialAd().loadAd(adRequest);
        }
    }

    public abstract Context getContext();
    public abstract String getScreenName();

    protected void configureInterstitialAd() {
        Context context = getContext();
        if (context != null) {
            UtilAds.init(getContext(), false);

            // Create and load interstitial
            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            setInterstitialAd(interstitialAd);
        }
    }

    protected void resetAndLoadInterstitialAd() {
        resetInterstitialAd();
        loadInterstitialAd();
    }

    protected void resetInterstitialAd() {
        UtilAds.init(getContext(), true);
    }

    protected void manageInterstitialAd() {
        manageInterstitialAd(true);
    }

    protected void manageInterstitialAd(boolean activateInterstitial) {
        Context context = getContext();
        if (context != null) {
            // The counter is bumped before mustBeDisplayed is checked, so the current visit
            // already counts toward the display decision.
            UtilAds.incCounter(context);
            InterstitialAd interstitialAd = getInterstitialAd();

            // All four conditions must hold, and the caller can veto display with
            // activateInterstitial while the counter still advances.
            if (UtilAds.mustBeDisplayed(context) && activateInterstitial && UtilAds.isConnected(context) && interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    resetAndLoadInterstitialAd();
                } else {
                    loadInterstitialAd();
                }
            }

            // This runs whether or not the display branch was taken, so a shared ad that is still
            // unloaded gets a load request on every visit.
            if (interstitialAd != null && !interstitialAd.isLoaded()) {
                loadInterstitialAd();
            }
        }
    }

    protected void sendScreenView(Activity context) {
        // The application object must be a TinyTorchApplication, or the cast fails.
        Tracker t = ((TinyTorchApplication)context.getApplication()).getTracker(TinyTorchApplication.TrackerName.APP_TRACKER);
        t.setScreenName(getScreenName());
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
