/*
 * Builds intents for the store, the web and e-mail and starts them from the given context, and
 * shows a version dialog. All view links go through launchUrl as ACTION_VIEW on the parsed URI. If
 * no installed app handles an intent, startActivity throws ActivityNotFoundException to the
 * caller.
 */
package com.selravo.tinytorch.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.tinytorch.BuildConfig;
import com.selravo.tinytorch.R;

/**
 * The menu's links: the store, the web, e-mail, and the about dialog.
 */
public class UtilInfos {

    private static final String PUBLISHER = "Selravo";
    private static final String CONTACT_EMAIL = "tinytorch@torchdev.example";

    public static void launchMarketLink(Context context, String packageName) {
        // packageName is appended as it is to the store's details URI, so the same method opens
        // this app or any other package.
        launchUrl(context, "market://details?id=" + packageName);
    }

    public static void searchMarketLink(Context context) {
        launchUrl(context, "market://search?q=pub:" + PUBLISHER);
    }

    public static void launchUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void contact(Context context) {
        // SENDTO with a mailto URI limits the choice to e-mail apps, and the subject is set to the
        // app's name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CONTACT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        context.startActivity(intent);
    }

    public static void showAbout(Context context) {
        // The about_version string takes the version name as its format argument.
        new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .content(context.getString(R.string.about_version, BuildConfig.VERSION_NAME))
                .positiveText(android.R.string.ok)
                .show();
    }
}
