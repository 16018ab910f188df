/*
 * Shows one image in a fragment, taking an image source string and an int from its argument
 * bundle. The int becomes the root view's id in onCreateView. The string is handed to an
 * ImageLoader borrowed from the hosting activity in onActivityCreated, which runs after the view
 * is built, so imageView is already set. onDestroy cancels pending work for the view and clears
 * its drawable, and the companion's newInstance builds the bundle this fragment reads.
 */
package com.zenrimex.utilitytools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrimex.core.R;
import com.zenrimex.image.ImageLoader;
import com.zenrimex.image.ImageWorker;
import com.zenrimex.ui.ImageViewEx;

import java.util.HashMap;

public final class ImageDetailFragment extends Fragment {
    private String imageData;
    private ImageViewEx imageView;
    /**
     * Borrowed from the host activity; it stays null for hosts other than PPTViewer and
     * ImageDetailActivity, and then no image is loaded.
     */
    private ImageLoader renderer;
    private HashMap cache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        Bundle arguments = this.getArguments();
        // With no arguments the root view id falls back to 0.
        v.setId(arguments != null ? arguments.getInt("extra_image_id") : 0);
        this.imageView = (ImageViewEx) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        this.imageData = arguments != null ? arguments.getString("extra_image_data") : null;
    }

    /**
     * Called from onDestroyView; does nothing while cache is null.
     */
    public void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The isInstance checks already choose the host type, so the instanceof guards below only
        // turn a mismatch into a null renderer.
        if (PPTViewer.class.isInstance(this.getActivity())) {
            FragmentActivity activity = this.getActivity();
            if (!(activity instanceof PPTViewer)) {
                activity = null;
            }

            PPTViewer viewer = (PPTViewer) activity;
            this.renderer = viewer != null ? viewer.getImageLoader() : null;
        } else if (ImageDetailActivity.class.isInstance(this.getActivity())) {
            FragmentActivity activity = this.getActivity();
            if (!(activity instanceof ImageDetailActivity)) {
                activity = null;
            }

            ImageDetailActivity detailActivity = (ImageDetailActivity) activity;
            this.renderer = detailActivity != null ? detailActivity.getImageLoader() : null;
        }

        if (this.renderer != null) {
            ImageLoader loader = this.renderer;
            if (loader != null) {
                // imageData may be null here when the bundle lacked it; the view is the one
                // captured in onCreateView.
                loader.loadImage(0, this.imageData, (ImageView) this.imageView);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.imageView != null) {
            // Cancels work tied to this view, then drops the drawable it was showing.
            ImageWorker.cancelWork((ImageView) this.imageView);
            this.imageView.setImageDrawable(null);
        }

    }

    public static final ImageDetailFragment.ImageDetailFragmentCompanion Companion = new ImageDetailFragment.ImageDetailFragmentCompanion();

    public static final class ImageDetailFragmentCompanion {
        /**
         * The imageDataType value is stored under extra_image_id, so it ends up as the root view's
         * id rather than being passed to the loader.
         */
        public final ImageDetailFragment newInstance(String imageUrl, int imageDataType) {
            ImageDetailFragment fragment = new ImageDetailFragment();
            Bundle args = new Bundle();
            args.putString("extra_image_data", imageUrl);
            args.putInt("extra_image_id", imageDataType);
            fragment.setArguments(args);
            return fragment;
        }

        private ImageDetailFragmentCompanion() {
        }
    }
}
