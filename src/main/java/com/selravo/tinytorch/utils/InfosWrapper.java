/*
 * Both checks read the flavor fixed at build time; the Pro flavor also starts with forGoogle, so
 * isGoogle is true for it too.
 */
package com.selravo.tinytorch.utils;

import com.selravo.tinytorch.BuildConfig;

/**
 * What this build is, from its flavor: "forGoogle" is the Google build, "forGooglePro" its Pro one.
 */
public class InfosWrapper {

    public static boolean isGoogle() {
        return BuildConfig.FLAVOR.startsWith("forGoogle");
    }

    public static boolean isGooglePro() {
        return "forGooglePro".equals(BuildConfig.FLAVOR);
    }
}
