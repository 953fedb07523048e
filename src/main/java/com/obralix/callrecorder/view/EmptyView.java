/*
 * Placeholder shown when a list has nothing to display: it inflates the empty_view layout into
 * itself and holds a main message and an optional description line. When Utils.isShowAds() is true
 * it also requests a medium banner into the view_ads frame. The description, preset to a
 * remove-ads prompt, appears only after that ad loads and hides again if loading fails. Every
 * constructor stores the inflater before calling initViews, so the setters below can be used as
 * soon as the view exists.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.AdsUtils;
import com.obralix.callrecorder.utils.Utils;

public class EmptyView extends RelativeLayout {
    private final String TAG = getClass().getSimpleName();

    private View mViewRoot;
    private LayoutInflater mInflater;
    private TextView tvText, tvDescription;

    private FrameLayout viewBannerAds, viewAds;

    private MySearchView.ItfMyToolbarListener mListener;

    public EmptyView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    /**
     * Returns the frame found under frm_banner_ads, not the view_ads frame that initViews fills
     * with the medium banner.
     */
    public ViewGroup getViewContainer() {
        return viewBannerAds;
    }

    public void initViews() {
        // With attachToRoot true, inflate returns this view itself, so lookups through mViewRoot
        // and through this search the same tree.
        mViewRoot = mInflater.inflate(R.layout.empty_view, this, true);
        viewBannerAds = mViewRoot.findViewById(R.id.frm_banner_ads);
        tvText = mViewRoot.findViewById(R.id.tv_empty);
        tvDescription = mViewRoot.findViewById(R.id.tv_description);
        // The description starts hidden; only the ad-loaded callback or setDescriptionVisibility
        // makes it visible.
        tvDescription.setVisibility(GONE);

        viewAds = findViewById(R.id.view_ads);
        Log.d(TAG, "callAds2");
        if (Utils.isShowAds()) {
            // The remove-ads text is set before the request starts, so it is already in place when
            // onAdLoaded reveals the line; setMoreDescription can replace it afterwards.
            tvDescription.setText(getContext().getString(R.string.txt_remove_ads_by_call));
            AdsUtils.inflateMediumBannerAds(getContext(), viewAds, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.d(TAG, "callAds onAdFailedToLoad2");
                    tvDescription.setVisibility(GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(TAG, "callAds loaded2");
                    tvDescription.setVisibility(VISIBLE);
                }
            });
        }
    }

    public void setMoreDescription(String more){
        tvDescription.setText(more);
    }

    public void setText(String text){
        tvText.setText(text);
    }

    public void setDescriptionVisibility(int visibility){
        tvDescription.setVisibility(visibility);
    }

    /**
     * With ads enabled and the frame present, isShow chooses VISIBLE or GONE; with ads disabled
     * the frame is set to GONE whatever isShow says.
     */
    public void showBannerAdsIfExist(boolean isShow) {
        if (Utils.isShowAds() && viewAds != null) {
            viewAds.setVisibility(isShow ? VISIBLE : GONE);
        }
        else
            viewAds.setVisibility(GONE);
    }
}
