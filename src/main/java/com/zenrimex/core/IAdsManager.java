/*
 * Describes the ad operations the app calls: loading and showing banner, interstitial and reward
 * ads, plus resume, pause and destroy to follow the host's lifecycle.
 */
package com.zenrimex.core;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 广告管理
 */

public interface IAdsManager {

    void loadBanner(Context context, ViewGroup view);

    void loadInterstitial(Context context);

    void showInterstitialAd(Context context,  InterstitialListener listener);

    void resume();

    void pause();

    void destroy();

    void loadRewardAds(Context context);

    void showRewardAds(Context context);

    /**
     * Called back when a shown interstitial is dismissed.
     */
    interface InterstitialListener {
        void onClose();
    }

    /**
     * Config stores one of these so code can get a new manager without knowing the concrete class.
     */
    interface Factory {
        IAdsManager create();
    }
}
