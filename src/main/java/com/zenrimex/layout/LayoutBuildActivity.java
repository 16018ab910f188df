/*
 * Screen for building a control layout. onCreate reads the intent extras for a layout file and an
 * orientation, locks the screen to that orientation, and creates a LayoutBuilder over the
 * MRatioLayout found in the content view. The options dialog, the context menu, key events,
 * activity results and the back button all hand their work to that builder through the static
 * accessors. The controller stays null when the layout view is missing, and every caller checks
 * for that. Size copy and paste go through one CopiedSize owned by the activity.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.core.R;

import java.util.HashMap;

public final class LayoutBuildActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set only in onCreate, and only when R.id.controls exists. It stays null otherwise.
     */
    private LayoutBuilder controller;
    private MRatioLayout layout;
    /**
     * Shared by the copy and paste context-menu items. Until a copy happens, it holds the
     * CopiedSize defaults of 0.1 by 0.1, so a paste before any copy applies those.
     */
    private final CopiedSize copiedSize=new CopiedSize();

    /**
     * Static accessor that lets the dialog and the package-level click listeners reach the
     * builder. It may return null.
     */
    public static final LayoutBuilder getController(LayoutBuildActivity activity) {
        return activity.controller;
    }

    public static final MRatioLayout getLayout(LayoutBuildActivity activity) {
        return activity.layout;
    }

    /**
     * Options dialog that adds controls, switches mode, opens physical-button setup and saves,
     * each by calling the host activity's builder.
     */
    public static final class OptionsDialogFragment extends android.support.v7.app.AppCompatDialogFragment {
        public static final OptionsDialogFragment.Factory factory;
        private HashMap viewCache;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_builder_options, container, false);
        }

        @Override
        public void onViewCreated( View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Buttons are wired only when the host is a LayoutBuildActivity. With any other host,
            // the inflated view stays without listeners.
            android.support.v4.app.FragmentActivity activityRef = this.getActivity();
            if (!(activityRef instanceof LayoutBuildActivity)) {
                activityRef = null;
            }
            final LayoutBuildActivity activity = (LayoutBuildActivity)activityRef;
            if (activity != null) {
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                // Each "add" handler calls the matching builder method when a builder exists and
                // dismisses the dialog either way.
                view.findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addKeyboardButton();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                view.findViewById(R.id.add_joystick).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addJoystick();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                view.findViewById(R.id.add_touch_pad).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addTouchPad();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                view.findViewById(R.id.add_dpad).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addDpad();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                view.findViewById(R.id.add_slider).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addSlider();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                view.findViewById(R.id.add_sensor).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addSensor();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                view.findViewById(R.id.add_volume_control).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                        if (controller != null) {
                            controller.addLabel();
                        }
                        OptionsDialogFragment.this.dismiss();
                    }
                });
                // The physical-button and save handlers do not dismiss the dialog.
                view.findViewById(R.id.physical_button).setOnClickListener(new PhysicalButtonClickListener(activity));
                Button switch_mode = (Button)view.findViewById(R.id.switch_mode);
                if (switch_mode != null) {
                    // The mode is toggled first and then read back from the layout. An enabled
                    // ratio after the toggle shows the edit-mode status, and anything else shows
                    // test mode.
                    switch_mode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            LayoutBuilder controller = LayoutBuildActivity.getController(activity);
                            if (controller != null) {
                                controller.toggleEditMode();
                            }

                            MRatioLayout ratioLayout = LayoutBuildActivity.getLayout(activity);
                            if (ratioLayout != null && ratioLayout.isRatioEnabled()) {
                                TextView status = (TextView)activity.findViewById(R.id.status);
                                if (status != null) {
                                    status.setText(R.string.edit_mode);
                                }
                            } else {
                                TextView status = (TextView)activity.findViewById(R.id.status);
                                if (status != null) {
                                    status.setText(R.string.test_mode);
                                }
                            }
                            OptionsDialogFragment.this.dismiss();
                        }
                    });
                } else {
                    switch_mode = null;
                }

                // The button label offers the opposite of the current mode. An enabled ratio is
                // taken as edit mode here, so the label then offers test mode.
                MRatioLayout currentLayout = LayoutBuildActivity.getLayout(activity);
                if (currentLayout != null && currentLayout.isRatioEnabled()) {
                    if (switch_mode != null) {
                        switch_mode.setText(getString(R.string.switch_to_test_mode));
                    }
                } else if (switch_mode != null) {
                    switch_mode.setText(getString(R.string.switch_to_edit_mode));
                }

                view.findViewById(R.id.save).setOnClickListener(new SaveClickListener(activity));
            }

        }

        /**
         * Empties viewCache when it exists. A null cache is left alone.
         */
        public void clearViewCache() {
            HashMap cache = this.viewCache;
            if (cache != null) {
                cache.clear();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            this.clearViewCache();
        }

        static {
            // Single shared factory. Its constructor is private, so this is the only instance.
            factory = new OptionsDialogFragment.Factory();
        }

        public static final class Factory {
            /**
             * Builds the dialog with an empty arguments bundle, the normal style (0) and the
             * dialog theme. The caller must still show it.
             */
            public final com.zenrimex.layout.LayoutBuildActivity.OptionsDialogFragment create() {
                Bundle arguments = new Bundle();
                OptionsDialogFragment fragment = new OptionsDialogFragment();
                fragment.setArguments(arguments);
                fragment.setStyle(0, R.style.AppTheme_Dialog);
                return fragment;
            }

            private Factory() {
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LayoutBuilder controller = this.controller;
        // The builder sees each key event first. When it returns true, the default dispatch is
        // skipped and the event counts as handled.
        return controller != null ? controller.onKeyEvent(event) || super.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LayoutBuilder controller = this.controller;
        if (controller != null) {
            // The result goes to the builder before the default handling runs.
            controller.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LayoutBuilder controller = this.controller;
        // The screen closes only when a builder exists and confirms the discard. With no builder,
        // back does nothing.
        if (controller != null && controller.confirmDiscard()) {
            super.onBackPressed();
        }

    }

    /**
     * Menu items are told apart by comparing their title with string resources, so item titles
     * must match those strings exactly. The target control comes from the item's action view, and
     * items without a ControlView fall through to the default.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        CharSequence title;
        if (item != null) {
            title = item.getTitle();
        } else {
            title = null;
        }

        if (title != null) {
            View actionView = item.getActionView();
            if (!(actionView instanceof ControlView)) {
                actionView = null;
            }

            final ControlView control = (ControlView)actionView;
            if (control != null) {
                if (title.equals(this.getText(R.string.edit))) {
                    ControlView.ControlListener listener = ControlView.Companion.getEditListener();
                    if (listener != null) {
                        listener.onControlSelected(control);
                    }
                } else if (title.equals(this.getText(R.string.copy_size))) {
                    // Stores the control's current mWidth and mHeight for a later paste.
                    copiedSize.setWidth(control.getMWidth());
                    copiedSize.setHeight(control.getMHeight());
                } else if (title.equals(this.getText(R.string.past_size))) {
                    // The layout is marked modified before the stored size is applied, so the
                    // change counts for the discard check on back.
                    LayoutBuilder controller = this.controller;
                    if (controller != null) {
                        controller.setModified(true);
                    }

                    control.setMWidth(copiedSize.getWidth());
                    control.setMHeight(copiedSize.getHeight());
                    // The new size takes effect on screen only after this refresh.
                    control.refreshLayout();
                }

                return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mode_build);
        // The orientation comes from the layout info's orientation when a layout is passed in,
        // otherwise from the "orientation" extra. It defaults to "landscape".
        LayoutFileInfo layoutInfo = null;
        String orientation = "landscape";
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A passed layoutInfo wins over the "orientation" extra.
            layoutInfo = (LayoutFileInfo) bundle.getParcelable("layoutInfo");
            String requestedOrientation;
            if (layoutInfo == null) {
                requestedOrientation = bundle.getString("orientation", "landscape");
                if (requestedOrientation == null) {
                    requestedOrientation = "landscape";
                }
            } else {
                requestedOrientation = layoutInfo.getOrientation();
                if (requestedOrientation == null) {
                    requestedOrientation = "landscape";
                }
            }

            orientation = requestedOrientation;
        }

        // Any value other than "landscape" locks to portrait (1). For example, "portrait" or a
        // misspelled value both give portrait.
        if ("landscape".equals(orientation)) {
            this.setRequestedOrientation(0);
        } else {
            this.setRequestedOrientation(1);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration for controls follows the "key_vibrate" preference and defaults to on.
        ControlView.Companion.setVibration(this, sharedPreferences.getBoolean("key_vibrate", true));
        // The "more" view can be dragged around the screen.
        this.findViewById(R.id.more).setOnTouchListener(new DragTouchListener());
        this.findViewById(R.id.setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // A new options dialog is created on each tap.
                com.zenrimex.layout.LayoutBuildActivity.OptionsDialogFragment.factory.create().show(LayoutBuildActivity.this.getSupportFragmentManager(), "gp_btn_input_getter_dlg");
            }
        });
        this.layout = ((MRatioLayout)this.findViewById(R.id.controls));
        MRatioLayout controls = this.layout;
        if (controls != null) {
            // The builder finishes this activity when it reports completion. layoutInfo is null
            // when no layout file was passed.
            this.controller = new LayoutBuilder(false, new LayoutBuilder.Callback() {
                @Override
                public void onComplete() {
                    LayoutBuildActivity.this.finish();
                }
            }, this, controls, layoutInfo, orientation);
        }

    }


}
