/*
 * Static helpers used by the screens and the recording notification. The store page, pro app and
 * progress dialog calls are passed on to Utils. The other helpers look up resources and package
 * info or build their own intents.
 */
package com.obralix.callrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obralix.callrecorder.R;

/**
 * Helpers for the screens and the recording notification: store pages, sharing, icons, the
 * progress dialog.
 */
public class MyViewUtils {

    public static int getSmallIconNotifyId() {
        return R.drawable.ic_stat_recording;
    }

    public static Bitmap getLargeIconNotify(Context context) {
        // Decodes again on every call; nothing is cached here.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }

    public static String getVersionCodeApp(Context context) {
        try {
            // The versionName gets a "v" prefix; an empty string comes back when the package
            // lookup fails.
            return "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void rateMe(Context context) {
        Utils.openStorePage(context, context.getPackageName());
    }

    public static void getProVersion(Context context) {
        Utils.openProAppInStore(context);
    }

    public static void moreApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://search?q=pub:" + context.getString(R.string.app_name)));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // The chooser lets the user pick the sharing app, with the share_with string as its title.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
    }

    public static void showProgress(Context context) {
        Utils.showProgress(context);
    }

    public static void dismissCurrentDialog() {
        Utils.dismissCurrentDialog();
    }
}
