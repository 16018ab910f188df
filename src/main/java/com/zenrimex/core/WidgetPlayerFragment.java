package com.zenrimex.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.MRatioLayout;

/**
 * Plays the widget chosen in the touch pad toolbar at the bottom of the touch pad. The widget is
 * as high as the touch pad times the layout's saved height scale.
 */
public final class WidgetPlayerFragment extends Fragment {
    public static final Factory factory = new Factory();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = getArguments();
        LayoutFileInfo layoutInfo = args != null ? (LayoutFileInfo) args.getParcelable("layoutInfo") : null;
        int height = args != null ? args.getInt("height") : 0;
        float scale = layoutInfo != null && layoutInfo.getScaleY() > 0 ? layoutInfo.getScaleY() : 1.0F;
        MRatioLayout layout = new MRatioLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * scale)));
        // Play mode: the controls send their inputs instead of being moved.
        layout.setRatioEnabled(false);
        if (layoutInfo != null) {
            // Saved widgets are read from their file, bundled ones from the asset named by the info.
            try {
                if (layoutInfo.getPath() != null) {
                    layout.setLayoutFile(layoutInfo.getPath());
                } else if (layoutInfo.getAssetName() != null) {
                    layout.setLayoutFile(context.getAssets().open(layoutInfo.getAssetName()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.layout_file_parse_failed, Toast.LENGTH_SHORT).show();
            }
        }
        return layout;
    }

    public static final class Factory {
        private Factory() {
        }

        public final WidgetPlayerFragment newInstance(int height, LayoutFileInfo layoutInfo) {
            Bundle args = new Bundle();
            args.putInt("height", height);
            args.putParcelable("layoutInfo", layoutInfo);
            WidgetPlayerFragment fragment = new WidgetPlayerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
