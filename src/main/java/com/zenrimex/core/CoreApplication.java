/*
 * Gives the connection service companion a weak reference to the application context at startup,
 * and installs the no-fill ads factory that ConnectionStatusActivity.onCreate later uses.
 */
package com.zenrimex.core;

import android.app.Application;
import android.content.Context;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.stubs.ads.NoFillAdsManager;

import java.lang.ref.WeakReference;

public class CoreApplication extends Application {
    public CoreApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionMaintainService.Companion.setContextReference(new WeakReference<Context>(this));
        Config.INSTANCE.setAdsManagerFactory(NoFillAdsManager.FACTORY);
    }
}
