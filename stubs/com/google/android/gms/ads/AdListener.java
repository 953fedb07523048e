package com.google.android.gms.ads;

// Stand-in for the ad service's listener: the callbacks the app overrides, each doing nothing by default.
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
