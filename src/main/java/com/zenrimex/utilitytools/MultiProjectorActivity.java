/*
 * Hosts three swipeable tabs, screen, photo and video, each backed by its own fragment, and lets
 * fragments show a styled snackbar on the main content view. If a video projection is already
 * running, it opens VideoProjectActivity instead and finishes without setting a layout. The tabs
 * come from a ViewPager fed by the pager adapter and linked to the TabLayout, and view lookups can
 * go through a per-id cache.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.util.AppUtils;

import java.util.HashMap;

public final class MultiProjectorActivity extends ConnectionStatusActivity {
    /**
     * Created and filled lazily by findCachedView, keyed by view id.
     */
    private HashMap viewCache;

    /**
     * Page order fixes the tab order: screen, photo, video. getCount() returns 3 and must match the
     * number of cases in getItem() and getPageTitle().
     */
    private final class MultiProjectorPagerAdapter extends FragmentPagerAdapter {
        @Override
        public Fragment getItem(int position) {

            // Positions outside 0 to 2 return null; getCount keeps the pager inside that range.
            switch(position) {
                case 0:
                    return new ScreenShareFragment();
                case 1:
                    return new PhotoGridFragment();
                case 2:
                    return new VideoGalleryFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            MultiProjectorActivity activity;
            switch(position) {
                case 0:
                    activity = MultiProjectorActivity.this;
                    return activity.getString(R.string.screen);
                case 1:
                    activity = MultiProjectorActivity.this;
                    return activity.getString(R.string.photo);
                case 2:
                    activity = MultiProjectorActivity.this;
                    return activity.getString(R.string.video);
                default:
                    break;
            }

            return null;
        }

        public MultiProjectorPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Creates the map on first use and calls findViewById only on a cache miss. A lookup that
     * finds nothing stores null, which reads as a miss, so it is tried again on the next call.
     */
    @Override
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        HashMap cache = this.viewCache;
        View view = (View) cache.get(Integer.valueOf(viewId));
        if (view == null) {
            view = this.findViewById(viewId);
            cache = this.viewCache;
            cache.put(Integer.valueOf(viewId), view);
        }

        return view;
    }

    public static final MultiProjectorActivity.Companion Companion = new Companion();

    /**
     * Anchors the snackbar to main_content; if the current layout has no such view, nothing is
     * shown.
     */
    public final void showSnackbar(int messageRes, int duration) {
        View view = this.findViewById(R.id.main_content);
        if (view != null) {
            Snackbar snack = Snackbar.make(view, messageRes, duration);
            snack.getView().setBackgroundResource(R.drawable.snackbar_bg);
            snack.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are applied before super.onCreate, so they take effect for the
        // first layout.
        AppUtils.applyOrientationPreference(this);
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // While VideoProjectorService reports it is running, the user goes straight to
        // VideoProjectActivity and this activity finishes, so its layout is never set.
        if (VideoProjectorService.Companion.isRunning()) {
            Context context = this;
            Intent intent = new Intent(context, VideoProjectActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            this.setContentView(R.layout.activity_multi_projector);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            MultiProjectorPagerAdapter adapter = new MultiProjectorActivity.MultiProjectorPagerAdapter(fragmentManager);
            ViewPager container = (ViewPager) this.findViewById(R.id.container);
            container.setAdapter(adapter);
            ((TabLayout) this.findViewById(R.id.tabs)).setupWithViewPager(container);
        }
    }
}
