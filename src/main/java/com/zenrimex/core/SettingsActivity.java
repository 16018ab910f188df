/*
 * Hosts the settings screen: it applies the saved orientation and toolbar, puts SettingsFragment
 * into the content container, and closes when the up arrow is tapped.
 */
package com.zenrimex.core;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zenrimex.ui.SettingsFragment;
import com.zenrimex.util.AppUtils;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are both applied before super.onCreate, so the window is created
        // with them already in place.
        AppUtils.applyOrientationPreference(this);
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_36px);
        }

        // Runs on every onCreate, including after recreation, so the container always ends up
        // holding one fresh SettingsFragment. This uses the platform fragment manager, not the
        // support one.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_settings, SettingsFragment.newInstance())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing goes back to the caller; the superclass still decides the return value.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
