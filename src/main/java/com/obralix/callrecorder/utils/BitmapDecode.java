/*
 * Keeps one decoded bitmap per resource id in a lazily made singleton; both methods are
 * synchronized, so all threads share the one cache.
 */
package com.obralix.callrecorder.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * Decodes drawable resources once and keeps them, so a screen made again reuses the bitmap.
 */
public class BitmapDecode {
    private static BitmapDecode sInstance;
    private final SparseArray<Bitmap> mCache = new SparseArray<>();

    public static synchronized BitmapDecode getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapDecode();
        }
        return sInstance;
    }

    public synchronized Bitmap decodeResource(Resources res, int resId) {
        Bitmap bmp = mCache.get(resId);
        // A recycled bitmap can no longer be drawn, so it is decoded again and overwrites the
        // stale entry.
        if (bmp == null || bmp.isRecycled()) {
            bmp = BitmapFactory.decodeResource(res, resId);
            mCache.put(resId, bmp);
        }
        return bmp;
    }
}
