/*
 * Keeps a start count and a never-again flag in the private "appRater" preferences, and uses them
 * to decide whether to show a three-button rating dialog. onStart adds one to the count on each
 * start. showRateDialogIfNeeded reads both values and returns early unless the prompt is due. The
 * button chosen then either zeroes the count (Later) or sets the flag (Rate now, Never), so after
 * Later the prompt can come back only after as many new starts again.
 */
package com.selravo.tinytorch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.tinytorch.R;

/**
 * Counts the app's starts and, once there are enough, asks the user to rate it.
 */
public class AppRater {

    /** The prompt shows once this many starts are counted. */
    public static final int STARTS_UNTIL_PROMPT = 5;
    private static final String STARTS = "startCount";
    private static final String DONT_SHOW_AGAIN = "dontShowAgain";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("appRater", Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // An absent count reads as 0, so the first start stores 1.
        preferences.edit().putInt(STARTS, preferences.getInt(STARTS, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences preferences = getPreferences(context);
        // A set flag wins over any count. With STARTS_UNTIL_PROMPT at 5, the fifth counted start
        // is the first that passes this test.
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false) || preferences.getInt(STARTS, 0) < STARTS_UNTIL_PROMPT) {
            return;
        }
        new MaterialDialog.Builder(context)
                .title(R.string.menu_rate)
                .content(R.string.rate_message)
                .positiveText(R.string.rate_now)
                .neutralText(R.string.rate_later)
                .negativeText(R.string.rate_never)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Only a button press reaches this callback, and each of the three buttons
                        // leads to exactly one branch below.
                        if (dialogAction == DialogAction.NEUTRAL) {
                            // Later: count the starts again from zero.
                            preferences.edit().putInt(STARTS, 0).apply();
                        } else {
                            // Both Rate now and Never end up here, so either one stops the prompt
                            // for good.
                            preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                            if (dialogAction == DialogAction.POSITIVE) {
                                UtilInfos.launchMarketLink(context, context.getString(R.string.app_package));
                            }
                        }
                    }
                })
                .show();
    }
}
