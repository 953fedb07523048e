/*
 * Helpers for a standard and a pro edition of the app, both identified by package id, where the
 * pro id is one base id plus a ".pro" suffix. They check through PackageManager which edition is
 * installed, launch the pro app, ask to uninstall the standard one, close activities and broadcast
 * the record-all toggle.
 */
package com.obralix.callrecorder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

public class RecodeUtils {
    /**
     * replace strips any ".pro" so the id names the standard package; the literal holds none, so
     * the value equals it unchanged.
     */
    public static final String STANDARD_VERSION_APP_ID = "com.coolappoujdid.call.autocallrecorder".replace(".pro", "");

    public static void sendBroadCastEnableAllRecording(Context context, boolean enable){
        final Intent intent = new Intent(MyConstants.ACTION_INTENT_RECORD_ALL_CALL);
        intent.putExtra(MyConstants.ENABLE_KEY, enable);
        context.sendBroadcast(intent);
    }

    public static void killAllActivity(Activity activity) {
        // finishAffinity exists from API 16; on older releases the whole process is killed
        // instead.
        if (Build.VERSION.SDK_INT >= 16)
            activity.finishAffinity();
        else
            Process.killProcess(Process.myPid());
    }

    public static String getProVersionAppId() {
        return "com.coolappoujdid.call.autocallrecorder" + ".pro";
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            if(packageName != null && !packageName.isEmpty()) {
                PackageManager pm = context.getPackageManager();
                // Throws NameNotFoundException for a missing package, which is caught below and
                // reported as not installed; null or empty names also give false.
                pm.getApplicationInfo(packageName, 0);
                installed = true;
            }
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    public static boolean isProVersionAvaiable(Context context) {
        return isAppInstalled(context, getProVersionAppId());
    }

    public static boolean isProVersionNotAvaiable(Context context) {
        return !isProVersionAvaiable(context);
    }

    public static boolean isStandardVersionInstalled(Context context) {
        return isAppInstalled(context, STANDARD_VERSION_APP_ID);
    }

    public static void openProVersionApp(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(getProVersionAppId());
        // Null when the pro app is absent or has no launcher activity, so nothing starts.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void uninstallStandardVersion(Context context) {
        Uri packageUri = Uri.parse("package:" + STANDARD_VERSION_APP_ID);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(intent);
    }



}
