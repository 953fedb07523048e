package com.google.android.gms.ads;

// Stand-in for the ad service's request: carries nothing, as no ad service is reached.
public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
