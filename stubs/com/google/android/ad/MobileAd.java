package com.google.android.ad;

import android.content.Context;

// Stand-in for the ad helper that maps banner unit ids and counts loaded ads: ids pass through
// unchanged and, as no ad ever loads here, there is nothing to count.
public class MobileAd {
    private static MobileAd sInstance;

    public static MobileAd i(Context context) {
        if (sInstance == null) {
            sInstance = new MobileAd();
        }
        return sInstance;
    }

    public String refId(String id) {
        return id;
    }

    public void up() {
    }
}
