/*
 * Builds AdMob banner views and places them in containers supplied by the caller. The factory
 * methods create an AdView, set its size and a unit id from string resources, and start loading
 * with one shared AdRequest. The inflate methods clear the container, attach the view, and rely on
 * an AdListener to show the container only after an ad loads. The medium and finish-record banners
 * retry failed loads through the static numRetryLoadAds counter, which a success resets. The last
 * two helpers move an ad view that was built elsewhere into a container.
 */
package com.obralix.callrecorder.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.ad.MobileAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.callrecorder.R;

public class AdsUtils {
    public static final int LOAD_ADS_SUCCESS = 1;
    public static final int ADS_NATIVE_WIDTH_DIALOG_EXIT = 280;
    public static final int ADS_NATIVE_HEIGHT_DIALOG_EXIT = 250;
    public static final int MAX_RETRY_LOAD_ADS = 3;
    private static AdRequest sAdRequest;
    /**
     * Public and static, so every medium and finish-record banner on every screen draws from one
     * budget of MAX_RETRY_LOAD_ADS reloads until some ad loads and resets it to 0.
     */
    public static int numRetryLoadAds = 0;


    /**
     * Built lazily on first use, then the same empty request is reused for every load and reload
     * in this class.
     */
    public static AdRequest getAdRequest() {
        if (sAdRequest == null) {
            sAdRequest = new AdRequest.Builder().build();
        }
        return sAdRequest;
    }

    /**
     * Loading starts here, before the caller attaches a listener. The unit id is the banner string
     * resource passed through MobileAd.i(context).refId.
     */
    public static AdView getInstancesBannerAdsView(Context context, AdSize adSize) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(MobileAd.i(context).refId(context.getString(R.string.ads_id_banner_admod)));
        adView.setAdSize(adSize);
        adView.loadAd(getAdRequest());
        return adView;
    }

    /**
     * Differs from getMediumBannerAdsView only in its unit id resource; both use MEDIUM_RECTANGLE,
     * which is 300x250 dp.
     */
    public static AdView getBannerFinishRecord(Context context) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(context.getString(R.string.medium_banner_ads_finish_recorder));
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(getAdRequest());
        return adView;
    }

    public static AdView getMediumBannerAdsView(Context context) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(context.getString(R.string.ads_id_large_banner_admod2));
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(getAdRequest());
        return adView;
    }

    /**
     * Returns quietly on a null context or container. Otherwise the container starts GONE and
     * appears only once an ad loads.
     */
    public static void inflateSmartBannerAds(Context context, ViewGroup viewGroup) {
        if (context == null || viewGroup == null) {
            return;
        }
        inflateSmartBannerAds(context, viewGroup, View.GONE);
    }

    public static void inflateMediumBannerAds(Context context, ViewGroup viewGroup, AdListener _adListener) {
        if (context == null || viewGroup == null) {
            return;
        }
        inflateMediumBannerAds(context, _adListener, viewGroup, View.GONE);
    }

    /**
     * The visibility argument is applied before loading and again on failure. VISIBLE therefore
     * leaves an empty slot showing when no ad arrives, while GONE collapses it. This variant uses
     * the standard BANNER size and never retries.
     */
    public static void inflateSmartBannerAds(final Context context, ViewGroup viewGroup, int visibility) {
        viewGroup.setVisibility(visibility);
        final AdView adView = getInstancesBannerAdsView(context, AdSize.BANNER);
        viewGroup.removeAllViews();
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                viewGroup.setVisibility(visibility);
                AppLogger.d("onAdFailedToLoad");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLogger.d("onAdLoaded");
                MobileAd.i(context).up();
                viewGroup.setVisibility(View.VISIBLE);
            }
        });
        viewGroup.addView(adView);
    }

    /**
     * The container's visibility is set before _adListener is told the result, so the caller's
     * callback sees it already shown or hidden. The caller is notified of every failure, including
     * the ones that trigger a retry.
     */
    public static void inflateMediumBannerAds(final Context context, final AdListener _adListener, final ViewGroup viewGroup, final int visibility) {
        viewGroup.setVisibility(visibility);
        final AdView adView = getMediumBannerAdsView(context);
        viewGroup.removeAllViews();
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                viewGroup.setVisibility(visibility);
                if (_adListener != null) {
                    _adListener.onAdFailedToLoad(errorCode);
                }
                AppLogger.d("onAdFailedToLoad");
                //load retry
                if (numRetryLoadAds < MAX_RETRY_LOAD_ADS) {
                    adView.loadAd(getAdRequest());
                    numRetryLoadAds++;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLogger.d("onAdLoaded");
                viewGroup.setVisibility(View.VISIBLE);
                if (_adListener != null) {
                    _adListener.onAdLoaded();
                }
                // A success restores the full retry budget for every banner that shares this
                // counter.
                numRetryLoadAds = 0;
            }
        });
        viewGroup.addView(adView);
    }

    /**
     * Unlike the medium variant, this one always starts hidden, hides again on failure, and takes
     * no caller listener.
     */
    public static void inflateBannerFinishRecord(final Context context, final ViewGroup viewGroup) {
        if (context == null || viewGroup == null) {
            return;
        }
        viewGroup.setVisibility(View.GONE);
        final AdView adView = getBannerFinishRecord(context);
        viewGroup.removeAllViews();
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                viewGroup.setVisibility(View.GONE);
                AppLogger.d("onAdFailedToLoad");
                //load retry
                if (numRetryLoadAds < MAX_RETRY_LOAD_ADS) {
                    adView.loadAd(getAdRequest());
                    numRetryLoadAds++;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLogger.d("onAdLoaded");
                viewGroup.setVisibility(View.VISIBLE);
                numRetryLoadAds = 0;
            }
        });
        viewGroup.addView(adView);
    }


    /**
     * Always returns false in this code.
     */
    public static boolean isRemoveAds() {
        return false;
    }

    public static void addAdviewToViewGroup(final ViewGroup viewGroup, final AdView adView) {
        Log.d("addAdviewToExitDialog", "addAdviewToExitDialog");
        viewGroup.setVisibility(View.GONE);
        if (adView != null) {
            // An Android view can have only one parent, and addView throws IllegalStateException
            // otherwise, so the view is detached first so that it can be reused across dialogs.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            // The container was hidden above and is shown and refilled only for an enabled view. A
            // disabled or null view leaves it GONE with its old children.
            if (adView.isEnabled()) {
                viewGroup.setVisibility(View.VISIBLE);
                viewGroup.removeAllViews();
                viewGroup.addView(adView);
            }
        } else {
            viewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike addAdviewToViewGroup, this does not hide the container first. A disabled view
     * therefore leaves the container's visibility and children as they were.
     */
    public static void addNativeAdsToExitDialog(final ViewGroup viewGroup, final NativeExpressAdView nativeAdView) {
        if (nativeAdView != null) {
            if (nativeAdView.getParent() != null) {
                ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
            }
            if (nativeAdView.isEnabled()) {
                viewGroup.setVisibility(View.VISIBLE);
                viewGroup.removeAllViews();
                viewGroup.addView(nativeAdView);
            }
        } else {
            viewGroup.setVisibility(View.GONE);
        }
    }

}
