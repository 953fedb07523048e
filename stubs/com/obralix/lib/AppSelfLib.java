package com.obralix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

// Stand-in for the maker's helper library: the feedback mail and the rate prompt (RateActivity).
public class AppSelfLib {
    static final String PREF_NAME = "app_self_lib";
    static final String KEY_RATED = "rated";
    private static final String KEY_COUNT = "count";

    public static void sendMailFeedback(Activity activity, String mail, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(intent);
    }

    // Shows the rate prompt on every n-th call until the user has rated; true when it was shown.
    public static boolean showRateActivityNewStyleHighScore(Activity activity, int n, String mail, String subject) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.getBoolean(KEY_RATED, false)) {
            return false;
        }
        int count = pref.getInt(KEY_COUNT, 0) + 1;
        pref.edit().putInt(KEY_COUNT, count).apply();
        if (count % n != 0) {
            return false;
        }
        activity.startActivity(new Intent(activity, RateActivity.class)
                .putExtra(RateActivity.EXTRA_MAIL, mail).putExtra(RateActivity.EXTRA_SUBJECT, subject));
        return true;
    }
}
