/*
 * Hosts a three-page ViewPager of walk, car and fly control fragments, switched by three mode
 * buttons that keep the current mode's button disabled. The screen is kept on while the activity
 * is showing, and the vibration preference is passed to MControl. The cheat button opens a
 * cheat-code dialog and hides the current fragment from the user until the dialog closes, using
 * the fragment the adapter last set as primary. A hint dialog appears on every start until the
 * user confirms it, after which a flag in the activity's private preferences suppresses it.
 */
package com.zenrimex.vipportable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.zenrimex.controls.MControl;
import com.zenrimex.ui.HintDlg;

public class GTAActivity extends FragmentActivity {


    private ViewPagerEx layoutPager;
    /**
     * Created in onCreate; its curFragment is read by the cheat button's listeners.
     */
    protected GTAActivity.LayoutPageAdapter layoutPagerAdapter;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_gta);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MControl.setVibrator(this, prefs.getBoolean("key_vibrate", true));

        layoutPager = (ViewPagerEx) findViewById(R.id.layout_pager);
        layoutPagerAdapter = new GTAActivity.LayoutPageAdapter(getSupportFragmentManager());
        layoutPager.setAdapter(layoutPagerAdapter);
        // Called with false; page changes in this activity are made by the mode buttons through
        // setCurrentItem.
        layoutPager.SetPageEnable(false);
        // All three listener methods are empty, so page changes trigger nothing here.
        layoutPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {


            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            public void onPageScrollStateChanged(int state) {


            }

        });


        findViewById(R.id.cheat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // curFragment is assigned only in setPrimaryItem, so this needs the pager to have
                // set a primary page before the button is tapped. The hint is cleared before the
                // dialog shows and set back to true in onDismiss, so every way of closing the
                // dialog restores it.
                GTAActivity.this.layoutPagerAdapter.curFragment.setUserVisibleHint(false);
                GTACheatCodeDlg.Builder customBuilder = new GTACheatCodeDlg.Builder(GTAActivity.this);
                final Dialog dlg = customBuilder.createDialog();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        GTAActivity.this.layoutPagerAdapter.curFragment.setUserVisibleHint(true);
                    }
                });

                dlg.show();
            }
        });

        final Button walkBtn = (Button) findViewById(R.id.walkMode);
        final Button carbBtn = (Button) findViewById(R.id.carMode);
        final Button flyBtn = (Button) findViewById(R.id.flyMode);


        // Each mode button moves the pager to its page and disables only itself, so exactly one of
        // the three is disabled, marking the current mode: car selects page 1 and leaves walk and
        // fly enabled.
        walkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GTAActivity.this.layoutPager.setCurrentItem(0);
                walkBtn.setEnabled(false);
                carbBtn.setEnabled(true);
                flyBtn.setEnabled(true);
            }
        });
        carbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GTAActivity.this.layoutPager.setCurrentItem(1);
                walkBtn.setEnabled(true);
                carbBtn.setEnabled(false);
                flyBtn.setEnabled(true);
            }
        });
        flyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GTAActivity.this.layoutPager.setCurrentItem(2);
                walkBtn.setEnabled(true);
                carbBtn.setEnabled(true);
                flyBtn.setEnabled(false);
            }
        });

        // Matches the pager's starting page 0, so walk starts out disabled.
        walkBtn.setEnabled(false);
        carbBtn.setEnabled(true);
        flyBtn.setEnabled(true);


        // The flag lives in this activity's own preferences file, not the default preferences read
        // above.
        boolean gtaHintConfirmed = getPreferences(Context.MODE_PRIVATE).getBoolean("GTA_HINT_CONFIRMED", false);
        if (!gtaHintConfirmed) {
            HintDlg.Builder customBuilder = new HintDlg.Builder(this,
                    this.getString(R.string.update_dialog_title),
                    this.getString(R.string.gta_hint));

            customBuilder.setPositiveButton(this.getString(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is stored only when HintDlg reports which as 1; any other value
                    // closes the dialog without storing it, so the hint returns on the next start.
                    if (which == 1) {
                        SharedPreferences spref = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = spref.edit();
                        editor.putBoolean("GTA_HINT_CONFIRMED", true);
                        editor.apply();
                    }

                    dialog.dismiss();
                }
            });
            Dialog dlg = customBuilder.createDialog();
            dlg.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onPause() {
        super.onPause();
    }


    public class LayoutPageAdapter extends FragmentPagerAdapter {
        public LayoutPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0, 1 and 2 give the walk, race and fly fragments; getCount returns 3, so
            // the pager asks only for these and never gets the null default.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = GTAWalkFragment.newInstance();
                    break;
                case 1:
                    fragment = GTARaceFragment.newInstance();
                    break;
                case 2:
                    fragment = GTAFlyFragment.newInstance();
                    break;

                default:
                    break;
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page the pager is showing so the activity can reach it, and is set
            // before the call to super.
            curFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public Fragment curFragment;

        @Override
        public int getCount() {

            return 3;
        }

    }

}
