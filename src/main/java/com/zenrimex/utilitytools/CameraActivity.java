/*
 * Shows the camera screen full-screen on the shared connection-status base activity, setting its
 * theme before the base onCreate builds the window.
 */
package com.zenrimex.utilitytools;

import android.os.Bundle;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;

public class CameraActivity extends ConnectionStatusActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
    }
}
