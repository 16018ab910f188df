package com.zenrimex.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrimex.controls.MRatioLayout;

/**
 * The editing area of a widget over the touch pad, as high as the touch pad. The controls are
 * added and moved by the LayoutBuilder of WidgetEditorToolbarFragment.
 */
public final class WidgetEditorFragment extends Fragment {
    public static final Factory factory = new Factory();
    private MRatioLayout layout;

    public final MRatioLayout getLayout() {
        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int height = args != null ? args.getInt("height") : ViewGroup.LayoutParams.MATCH_PARENT;
        layout = new MRatioLayout(inflater.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        layout.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), R.color.black_overlay));
        return layout;
    }

    public static final class Factory {
        private Factory() {
        }

        public final WidgetEditorFragment newInstance(int height) {
            Bundle args = new Bundle();
            args.putInt("height", height);
            WidgetEditorFragment fragment = new WidgetEditorFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
