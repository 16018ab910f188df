/*
 * Hosts a three-page chooser for image, video and screen-share projection, with three buttons
 * acting as tabs over a swipeable ViewPager. On creation it first checks whether
 * VideoProjectorService is running. If so, it hands off to VideoProjectActivity and finishes
 * without building any UI. Otherwise a button click moves the pager, and each page change repaints
 * which button looks selected, which keeps the two in step. If ShareScreenService is already
 * running, the pager opens on the screen-share page.
 */
package com.zenrimex.vipportable;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zenrimex.ui.MoActivity;

public class ProjectorActivity extends MoActivity implements View.OnClickListener {


    /**
     * Package-visible byte codes, so other classes in this package can share the same values for
     * projector replies and image commands.
     */
    static final byte PROJECTORACK_FILEEXIST = 0;
    static final byte PROJECTORACK_FILENOTFOUND = 1;
    static final byte PROJECTORACK_PTS = 2;
    static final byte PROJECTORACK_DURATION = 3;
    static final byte PROJECTORACK_SESSIONFINISHED = 4;

    static final byte PROJECTOR_IMAGE_SHOW = 0;
    static final byte PROJECTOR_IMAGE_FORCESHOW = 1;
    static final byte PROJECTOR_IMAGE_SAVEPIC = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A running video projection takes priority: the user goes straight to its screen, and
        // finish() removes this activity so Back does not land on the chooser.
        if (HelperClass.IsServiceRunning(ZenrimexApp.getAppContext(), VideoProjectorService.class.getName())) {
            Intent i = new Intent(ProjectorActivity.this, VideoProjectActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.projector);
            m_AppSectionsPagerAdapter = new AppSectionsPagerAdapter(
                    getSupportFragmentManager());

            final Button btnimg = (Button) findViewById(R.id.imgpro);
            btnimg.setOnClickListener(this);
            final Button btnvideo = (Button) findViewById(R.id.videopro);
            btnvideo.setOnClickListener(this);
            final Button btnscreen = (Button) findViewById(R.id.screenpro);
            btnscreen.setOnClickListener(this);

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(m_AppSectionsPagerAdapter);
            // Page index to button: 0 is image, 1 is video and 2 is screen. The selected button
            // gets actionbarbtn_sel and the other two get the plain background. Any other index
            // changes nothing.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        btnimg.setBackgroundResource(R.drawable.actionbarbtn_sel);
                        btnvideo.setBackgroundResource(R.drawable.actionbarbtn);
                        btnscreen.setBackgroundResource(R.drawable.actionbarbtn);
                    } else if (position == 1) {
                        btnimg.setBackgroundResource(R.drawable.actionbarbtn);
                        btnvideo.setBackgroundResource(R.drawable.actionbarbtn_sel);
                        btnscreen.setBackgroundResource(R.drawable.actionbarbtn);
                    } else if (position == 2) {
                        btnimg.setBackgroundResource(R.drawable.actionbarbtn);
                        btnvideo.setBackgroundResource(R.drawable.actionbarbtn);
                        btnscreen.setBackgroundResource(R.drawable.actionbarbtn_sel);
                    }
                }
            });

            // The listener is registered before this call, so jumping to page 2 also highlights
            // the screen-share button.
            if (HelperClass.IsServiceRunning(ZenrimexApp.getAppContext(), ShareScreenService.class.getName())) {
                mViewPager.setCurrentItem(2, true);
            }
        }
    }

    /**
     * Clicks only move the pager with a smooth scroll; the highlighting is left to onPageSelected,
     * so it follows swipes and clicks alike.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgpro) {
            mViewPager.setCurrentItem(0, true);
        } else if (v.getId() == R.id.videopro) {
            mViewPager.setCurrentItem(1, true);
        } else if (v.getId() == R.id.screenpro) {
            mViewPager.setCurrentItem(2, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    static final byte MC_REQUEST_VIDEOPROJECT = 0;
    static final byte MC_REQUEST_PICPROJECT = 1;

    ViewPager mViewPager;
    AppSectionsPagerAdapter m_AppSectionsPagerAdapter;

    /**
     * Builds the three page fragments on demand; FragmentPagerAdapter keeps fragments it has
     * created in the FragmentManager, so getItem runs when a page is first needed.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            // Positions other than 0 to 2 leave fragment null; getCount returning 3 keeps the
            // pager from asking for them.
            switch (i) {
                case 0:
                    fragment = new LaunchImageProjectionFragment();
                    break;
                case 1:
                    fragment = new LaunchVideoProjectionFragment();
                    break;
                case 2:
                    fragment = new LaunchScreenShareFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position is zero-based, so position 0 gives "Section 1" and position 2 gives
            // "Section 3".
            return "Section " + (position + 1);
        }
    }
}
