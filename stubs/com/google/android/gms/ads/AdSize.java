package com.google.android.gms.ads;

// Stand-in for the ad service's banner sizes: only the names the app asks for, as nothing is drawn.
public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
