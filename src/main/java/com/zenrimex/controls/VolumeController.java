/*
 * Provides a control that hosts a VolumeKnobView child covering its whole area, together with an
 * editor dialog for it. The knob is added in initView, which both constructors call, and
 * onSizeChanged stretches it over the control whenever the size changes. saveConfig stores only
 * the control's shape, with no other settings. bindFragmentManager opens VolumeDialog, which
 * reuses the shared size and axis sliders and adds a button that removes the control from its
 * MRatioLayout parent.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenrimex.core.R;
import com.zenrimex.layout.VolumeKnobView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public final class VolumeController extends ControlView {
    /**
     * The single child knob view, added once in initView and laid out to the full control size in
     * onSizeChanged.
     */
    private VolumeKnobView volumeView;

    public VolumeController(Context context, float x, float y, float width, float height) {
        super(context, x, y, width, height);
        initView(context);
    }

    public VolumeController(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Shared by both constructors; the will-not-draw flag is cleared so the group's own onDraw is
     * called as well as the child's.
     */
    private final void initView(Context context) {
        volumeView = new VolumeKnobView(context);
        addView(volumeView);

        setWillNotDraw(false);
    }

    @Override
    public void bindFragmentManager(FragmentManager fragmentManager) {
        super.bindFragmentManager(fragmentManager);
        VolumeDialog dialog = VolumeDialog.Companion.create(this);
        dialog.show(fragmentManager, "vol_editor_dlg");
    }

    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("","volumeController");
        xmlSerializer.startTag("","shape");
        xmlSerializer.attribute("","left",String.valueOf(getMx()));
        xmlSerializer.attribute("","top",String.valueOf(getMy()));
        xmlSerializer.attribute("","width",String.valueOf(getMWidth()));
        xmlSerializer.attribute("","height",String.valueOf(getMHeight()));
        xmlSerializer.endTag("","shape");
        xmlSerializer.endTag("","volumeController");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(volumeView!=null){
            volumeView.layout(0,0,w,h);
        }
    }

    /**
     * Editor dialog for one VolumeController, with only the shared sliders and a remove button.
     */
    public static final class VolumeDialog extends ControlEditorDialog {
        public static final Companion Companion = new Companion();
        private HashMap cachedViews;

        @Override
        public void clearCaches() {
            if (cachedViews != null) {
                cachedViews.clear();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.volume_controller_property, container, false);
            bindSizeSliders(view);
            bindAxisSliders(view);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ControlView control = getControl();
            final VolumeController volume;
            if (!(control instanceof VolumeController)) {
                control = null;
            }
            volume = (VolumeController) control;
            if (volume != null) {
                View removeBtn = view.findViewById(R.id.remove);
                if(removeBtn!=null){
                    removeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the control only when its parent is an MRatioLayout, and
                            // closes the dialog either way.
                            ViewParent parent = volume.getParent();
                            if (!(parent instanceof MRatioLayout)) {
                                parent = null;
                            }
                            MRatioLayout mRatioLayout = (MRatioLayout) parent;
                            if(mRatioLayout!=null){
                                mRatioLayout.removeView(volume);
                            }

                            VolumeDialog.this.dismiss();
                        }
                    });
                }

                // Moves the shared sliders to the control's current size and position after they
                // are bound.
                syncSizeSliders(view);
                syncAxisSliders(view);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCaches();
        }

        /**
         * A public no-argument constructor is required for the framework to recreate the fragment.
         */
        public VolumeDialog() {
            super();
        }

        public static final class Companion {
            /**
             * Builds the dialog with an empty argument bundle and the dialog theme, and binds the
             * control directly rather than through the arguments.
             */
            public final VolumeDialog create(ControlView mControl) {
                Bundle args = new Bundle();

                VolumeDialog f = new VolumeDialog();
                f.setArguments(args);
                f.setStyle(0, R.style.AppTheme_Dialog);
                f.setControl(mControl);
                return f;
            }


            private Companion() {
            }
        }
    }
}
