package com.obralix.callrecorder.autocallrecorder;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.AdsUtils;

/**
 * The application: keeps itself for ToastUtils and holds the launch full-screen ad that the
 * splash and the list wait for.
 */
public class MyApplication extends Application {
    private static MyApplication sInstance;
    public InterstitialAd mOncreateFullAd;
    /** Set once the launch ad has failed to load, so nobody waits for it any longer. */
    public boolean mIsOnCreateFullAdAlreadyLoadFalse;

    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public void initOnCreateFullAd() {
        mIsOnCreateFullAdAlreadyLoadFalse = false;
        mOncreateFullAd = new InterstitialAd(this);
        mOncreateFullAd.setAdUnitId(getString(R.string.ads_id_full_admod));
        mOncreateFullAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mIsOnCreateFullAdAlreadyLoadFalse = true;
            }
        });
        mOncreateFullAd.loadAd(AdsUtils.getAdRequest());
    }
}
