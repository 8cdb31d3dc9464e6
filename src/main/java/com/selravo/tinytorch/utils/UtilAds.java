/*
 * Keeps the interstitial counter in the private "adPreferences" store and offers setup, increment,
 * read and a due test on it, plus a connectivity check. Every method opens the store again from
 * the given context, so they share state only through that file. The static INTERSTITIAL_AD is one
 * field shared by every caller.
 */
package com.selravo.tinytorch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The shared interstitial ad and the counter, kept in SharedPreferences, that says when it is due.
 */
public class UtilAds {

    /** The interstitial is due once the counter reaches this. */
    public static final int DISPLAY_THRESHOLD = 5;
    private static final String COUNTER = "adCounter";

    /**
     * Public, mutable and null until something assigns it.
     */
    public static InterstitialAd INTERSTITIAL_AD;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("adPreferences", Context.MODE_PRIVATE);
    }

    /** Sets the counter up when it has none, or back to zero when reset is true. */
    public static void init(Context context, boolean reset) {
        SharedPreferences preferences = getPreferences(context);
        // Without reset, an existing counter is left as it is, so calling init on every start
        // keeps the progress.
        if (reset || !preferences.contains(COUNTER)) {
            preferences.edit().putInt(COUNTER, 0).apply();
        }
    }

    public static int getCounter(Context context) {
        return getPreferences(context).getInt(COUNTER, 0);
    }

    public static void incCounter(Context context) {
        // This reads and then writes the value: from 4 it stores 5, which makes mustBeDisplayed
        // true.
        getPreferences(context).edit().putInt(COUNTER, getCounter(context) + 1).apply();
    }

    public static boolean mustBeDisplayed(Context context) {
        // The test is >= rather than ==, so a counter that has gone past 5 stays due until init
        // resets it.
        return getCounter(context) >= DISPLAY_THRESHOLD;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
