/*
 * Builds a new banner AdView on each loadAd call, puts it in the ad container and requests an ad.
 * The listener then swaps visibility so that only one of the container and the alternate view
 * shows, depending on whether the load succeeded or failed.
 */
package com.beldenix.newsfeeds;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Loads a banner into the ad container; when none loads (offline, say) the alternate view shows
 * in its place.
 */
public class AdMobUtils {

    private final Activity activity;
    private final RelativeLayout adMobViewContainer;
    private final RelativeLayout altAdView;

    public AdMobUtils(Activity activity, RelativeLayout adMobViewContainer, RelativeLayout altAdView) {
        this.activity = activity;
        this.adMobViewContainer = adMobViewContainer;
        this.altAdView = altAdView;
    }

    public void loadAd() {
        MobileAds.initialize(activity);
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(R.string.admob_banner_unit_id));
        // The listener is attached before loadAd, so neither outcome can arrive unheard. Until one
        // arrives, both views keep whatever visibility the layout gave them.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                altAdView.setVisibility(View.GONE);
                adMobViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adMobViewContainer.setVisibility(View.GONE);
                altAdView.setVisibility(View.VISIBLE);
            }
        });
        // The banner must be inside the container before the request, so that when onAdLoaded
        // makes the container visible the ad is already in it.
        adMobViewContainer.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
