/*
 * Shows short or long toasts from a string resource id or from text, using the context returned by
 * MyApplication.getInstance(). Every method shares one static toast and cancels the one still
 * showing before it creates and shows the new one, so messages replace each other rather than
 * queue.
 */
package com.obralix.callrecorder.utils;

import android.view.Gravity;
import android.widget.Toast;

import com.obralix.callrecorder.autocallrecorder.MyApplication;

public class ToastUtils {
    /**
     * Last toast shown, or null before the first call; every show method replaces it.
     */
    private static Toast mToast;
    private static void cancelPreviousToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public static void show(int msgID) {
        cancelPreviousToast();
        mToast = Toast.makeText(MyApplication.getInstance(), msgID, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void show(CharSequence msg) {
        cancelPreviousToast();
        mToast = Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void showCenter(CharSequence msg) {
        cancelPreviousToast();
        mToast = Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT);
        // Overrides the default bottom placement with a centre position and zero offsets.
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    public static void showLong(int msgID) {
        cancelPreviousToast();
        mToast = Toast.makeText(MyApplication.getInstance(), msgID, Toast.LENGTH_LONG);
        mToast.show();
    }

    public static void showLong(CharSequence msg) {
        cancelPreviousToast();
        mToast = Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG);
        mToast.show();
    }

}
