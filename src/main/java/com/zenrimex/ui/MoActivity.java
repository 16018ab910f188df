/*
 * A base activity that applies the orientation preference through AppUtils after the superclass
 * setup, so every subclass gets it.
 */
package com.zenrimex.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenrimex.util.AppUtils;

public class MoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyOrientationPreference(this);
    }
}
