/*
 * Hosts three control pages (on foot, car, fly) in a ViewPagerEx, switched by three mode buttons,
 * together with a cheat-code dialog and a hint shown on first use. The adapter records the
 * fragment currently shown as primary in currentFragment. The cheat button uses that fragment to
 * clear its user-visible hint while the dialog is open and to set it again on dismiss. Each mode
 * button moves the pager to its page and disables only its own button. The hint is shown on every
 * onCreate until a click with which == 1 stores GTA_HINT_CONFIRMED in the activity's own
 * preferences.
 */
package com.zenrimex.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.zenrimex.controls.ControlView;
import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.ui.ViewPagerEx;
import com.zenrimex.ui.HintDialogFragment;

public class GTAActivity extends ConnectionStatusActivity {

    private ViewPagerEx pager;

    private GtaPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_gta);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ControlView.Companion.setVibration(this, sp.getBoolean("key_vibrate", true));

        pager = (ViewPagerEx) findViewById(R.id.layout_pager);
        pagerAdapter = new GtaPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Paging is turned off on the pager; the mode buttons change pages through setCurrentItem.
        pager.setPageEnable(false);
        findViewById(R.id.cheat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the fragment that was primary at click time; the same adapter field is read
                // again on dismiss to restore the hint.
                pagerAdapter.currentFragment.setUserVisibleHint(false);
                Dialog build = new CheatCodeDialog.Builder(GTAActivity.this).build();
                build.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pagerAdapter.currentFragment.setUserVisibleHint(true);
                    }
                });
                build.show();
            }
        });
        // Declared final so the anonymous listeners below can capture them and toggle each other's
        // enabled state.
        final Button walkButton = (Button) findViewById(R.id.walkMode);
        final Button carButton = (Button) findViewById(R.id.carMode);
        final Button flyButton = (Button) findViewById(R.id.flyMode);
        walkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
                walkButton.setEnabled(false);
                carButton.setEnabled(true);
                flyButton.setEnabled(true);
            }
        });

        carButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
                walkButton.setEnabled(true);
                carButton.setEnabled(false);
                flyButton.setEnabled(true);
            }
        });

        flyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
                walkButton.setEnabled(true);
                carButton.setEnabled(true);
                flyButton.setEnabled(false);
            }
        });

        // The starting state matches page 0, which the pager shows first, so the walk button
        // begins disabled.
        walkButton.setEnabled(false);
        carButton.setEnabled(true);
        flyButton.setEnabled(true);

        // getPreferences uses a file private to this activity, separate from the default
        // preferences read above for vibration.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        boolean gtaHintConfirmed = preferences.getBoolean("GTA_HINT_CONFIRMED", false);

        if (!gtaHintConfirmed) {
            // A hint restored with the activity has lost its listener, so a new one replaces it.
            Fragment restoredHint = getSupportFragmentManager().findFragmentByTag("hint_dlg");
            if (restoredHint != null) {
                ((HintDialogFragment) restoredHint).dismiss();
            }
            HintDialogFragment.companion.newInstance(getString(R.string.update_dialog_title),
                    getString(R.string.gta_hint),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only which == 1 records the confirmation; any other click just
                            // dismisses, and the hint appears again on the next onCreate.
                            if(which == 1){
                                SharedPreferences.Editor editor = GTAActivity.this.getPreferences(Context.MODE_PRIVATE).edit();
                                editor.putBoolean("GTA_HINT_CONFIRMED", true);
                                editor.apply();
                            }
                            dialog.dismiss();
                        }
                    }
            ).show(getSupportFragmentManager(), "hint_dlg");
        }
    }

    public class GtaPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Set by setPrimaryItem and null until the pager first reports a primary item.
         */
        Fragment currentFragment;

        GtaPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Positions 0, 1 and 2 match the walk, car and fly buttons' setCurrentItem calls; getCount
         * limits requests to these three.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return OnFootControlFragment.newInstance();
                case 1:
                    return CarControlFragment.newInstance();
                case 2:
                    return FlyControlsFragment.newInstance();
            }

            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment before the superclass call so currentFragment always names the
            // page the pager last made primary.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }
    }

}
