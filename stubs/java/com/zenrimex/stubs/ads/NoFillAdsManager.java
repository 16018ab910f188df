/*
 * Stand-in for the ad service (banner, interstitial and rewarded ads), whose SDK no registry
 * serves here. It never fills a slot and never grants a reward; nothing is loaded or sent.
 */
package com.zenrimex.stubs.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.zenrimex.core.IAdsManager;

public final class NoFillAdsManager implements IAdsManager {

    public static final IAdsManager.Factory FACTORY = new IAdsManager.Factory() {
        @Override
        public IAdsManager create() {
            return new NoFillAdsManager();
        }
    };

    /** The banner slot stays empty. */
    @Override
    public void loadBanner(Context context, ViewGroup view) {
    }

    @Override
    public void loadInterstitial(Context context) {
    }

    /** There is never an ad to show, so the caller goes on at once, as after a closed ad. */
    @Override
    public void showInterstitialAd(Context context, InterstitialListener listener) {
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void loadRewardAds(Context context) {
    }

    /** No rewarded ad is shown and no reward is granted. */
    @Override
    public void showRewardAds(Context context) {
    }
}
