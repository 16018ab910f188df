package com.zenrimex.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.layout.LayoutBuilder;

/**
 * Toolbar shown while a widget is edited. It builds the LayoutBuilder on the editing area of
 * WidgetEditorFragment and puts the touch pad toolbar back when editing ends.
 */
public final class WidgetEditorToolbarFragment extends Fragment {
    public static final Factory factory = new Factory();
    private LayoutBuilder layoutEditor;

    public final LayoutBuilder getLayoutEditor() {
        return layoutEditor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_editor_toolbar, container, false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutBuilder editor = layoutEditor;
                if (editor == null) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.add_button) {
                    editor.addKeyboardButton();
                } else if (id == R.id.add_joystick) {
                    editor.addJoystick();
                } else if (id == R.id.add_dpad) {
                    editor.addDpad();
                } else if (id == R.id.add_touch_pad) {
                    editor.addTouchPad();
                } else if (id == R.id.add_slider) {
                    editor.addSlider();
                } else if (id == R.id.save) {
                    editor.saveLayout();
                } else if (id == R.id.close && editor.confirmDiscard()) {
                    // Unsaved changes ask first; the builder's callback ends editing after that.
                    finishEditing();
                }
            }
        };
        int[] buttons = {R.id.add_button, R.id.add_joystick, R.id.add_dpad, R.id.add_touch_pad, R.id.add_slider, R.id.save, R.id.close};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(listener);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = getFragmentManager();
        Fragment found = fragmentManager != null ? fragmentManager.findFragmentByTag("widget_editor_fragment") : null;
        WidgetEditorFragment editorFragment = found instanceof WidgetEditorFragment ? (WidgetEditorFragment) found : null;
        if (activity != null && editorFragment != null && editorFragment.getLayout() != null) {
            Bundle args = getArguments();
            LayoutFileInfo layoutInfo = args != null ? (LayoutFileInfo) args.getParcelable("layoutInfo") : null;
            String orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
            // true: the builder saves the layout as a widget (mwl).
            layoutEditor = new LayoutBuilder(true, new LayoutBuilder.Callback() {
                @Override
                public void onComplete() {
                    finishEditing();
                }
            }, activity, editorFragment.getLayout(), layoutInfo, orientation);
        }
    }

    private void finishEditing() {
        TouchPadFragment touchPadFragment = TouchPadFragment.Companion.findFragment(this);
        if (touchPadFragment != null && getActivity() != null) {
            touchPadFragment.resetToolbar(getActivity());
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public final WidgetEditorToolbarFragment newInstance(LayoutFileInfo layoutInfo) {
            Bundle args = new Bundle();
            args.putParcelable("layoutInfo", layoutInfo);
            WidgetEditorToolbarFragment fragment = new WidgetEditorToolbarFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public final WidgetEditorToolbarFragment find(FragmentManager fragmentManager) {
            Fragment found = fragmentManager.findFragmentByTag("widget_editor_toolbar_fg");
            return found instanceof WidgetEditorToolbarFragment ? (WidgetEditorToolbarFragment) found : null;
        }
    }
}
