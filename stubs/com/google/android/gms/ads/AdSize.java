// Stand-in for Google Mobile Ads' AdSize (the ads SDK is not served here): only the size TinyTorch uses.
package com.google.android.gms.ads;

public final class AdSize {
    /** The full screen width, with a height that fits the screen. */
    public static final AdSize SMART_BANNER = new AdSize();
}
