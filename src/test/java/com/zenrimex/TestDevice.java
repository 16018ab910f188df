package com.zenrimex;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/** What a device has and Robolectric lacks, set before a screen of the app is built. */
public final class TestDevice {
    private TestDevice() {
    }

    /** The app derives its client id from ANDROID_ID, which a device always has. */
    public static void prepare() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a17e0c0ffee4242");
    }
}
