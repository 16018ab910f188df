/*
 * Shows the microphone screen with a toolbar whose back arrow closes the activity. It also
 * provides a helper that shows styled snackbars.
 */
package com.zenrimex.utilitytools;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;

public class MicrophoneActivity extends ConnectionStatusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has no action bar, so it must be set before super.onCreate; the layout's
        // toolbar then takes the action bar role.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_36px);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is the back arrow enabled in onCreate; the base handler still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing if the layout has no main_content view, because Snackbar.make needs a view to
     * attach to. Otherwise the snackbar gets the custom background before it is shown.
     */
    void showSnackbar(int resId, int duration ) {
        View view = findViewById(R.id.main_content);
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, resId, duration);
            View sbView = snackbar.getView();
            sbView.setBackgroundResource(R.drawable.snackbar_bg);
            snackbar.show();
        }
    }
}
