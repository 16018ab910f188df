/*
 * Shows a bottom sheet of touch pad extras: shortcuts to the typewriter keyboard, numeric keypad,
 * function keys and camera dialog, a sensitivity slider, and a grid of widget layouts. The grid
 * starts empty. LoadWidgetsTask fills the shared layoutInfos list off the main thread and then
 * tells the adapter. In normal mode, tapping a grid cell adds or removes that widget on the
 * TouchPadFragment found through its companion. In edit mode, the tap asks whether to delete the
 * layout's file. Slider moves change the touch pad fragment's sensitivity right away; on
 * dismissal, VIP users have the value saved to preferences and pushed to the TouchPad.
 */
package com.zenrimex.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.TouchPad;
import com.zenrimex.layout.CameraDialog;
import com.zenrimex.layout.FunctionKeys;
import com.zenrimex.layout.LayoutPropertyDialog;
import com.zenrimex.layout.NumericKeypad;
import com.zenrimex.layout.TypewriterKeyboard;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public final class TouchPadMoreFragment extends BottomSheetDialogFragment {

    /**
     * Single static holder that exposes newInstance, which builds the fragment with its bottom
     * sheet style already set.
     */
    public static final Companion Companion = new Companion();

    /**
     * Entries shown in the grid, with built-in widgets first and saved layouts after them. It
     * stays null until LoadWidgetsTask delivers a list, so until then the adapter reports zero
     * items and the edit toggle rebinds nothing.
     */
    private List<LayoutFileInfo> layoutInfos;
    /**
     * When true, grid cells backed by a file show their remove badge, and a tap asks to delete the
     * file instead of toggling the widget.
     */
    private boolean editMode;
    private RecyclerView recyclerView;
    private TouchPadMoreFragment.WidgetAdapter adapter;

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_touchpad_more, container, false);
        // Passes null as the layout so the editor starts on a new widget. The sheet is dismissed
        // even when no touch pad fragment or activity was found.
        view.findViewById(R.id.add_widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final TouchPadMoreFragment tmf = TouchPadMoreFragment.this;
                TouchPadFragment thisTPF = TouchPadFragment.Companion.findFragment(tmf);
                Activity activity;
                if (thisTPF != null && (activity = thisTPF.getActivity()) != null) {
                    thisTPF.showWidgetEditor(activity, null);
                }
                tmf.dismiss();
            }
        });
        view.findViewById(R.id.remove_widget).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                final TouchPadMoreFragment tmf = TouchPadMoreFragment.this;
                // Each press flips the mode; the button is tinted while edit mode is on and the
                // tint is cleared when it goes off.
                tmf.editMode = !tmf.editMode;
                if (tmf.editMode) {
                    Context context;
                    if ((context = tmf.getContext()) != null) {
                        ImageButton imageButton = (ImageButton) (view instanceof ImageButton ? view : null);
                        if (imageButton != null) {
                            imageButton.setColorFilter(ContextCompat.getColor(context, R.color.primaryLightColor));
                        }
                    }
                } else {
                    ImageButton imageButton;
                    if ((imageButton = view instanceof ImageButton ? (ImageButton) view : null) != null) {
                        imageButton.clearColorFilter();
                    }
                }
                List layoutInfos;
                if ((layoutInfos = tmf.layoutInfos) != null) {
                    TouchPadMoreFragment.WidgetAdapter adapter;
                    if ((adapter = tmf.adapter) != null) {
                        // Rebinds every row so onBindViewHolder reapplies the remove badge
                        // visibility for the new mode.
                        adapter.notifyItemRangeChanged(0, layoutInfos.size());
                    }
                }
            }
        });
        // The keyboard, keypad and function key screens are separate activities; the sheet closes
        // once each one is started.
        view.findViewById(R.id.kb_type_writer).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                TouchPadMoreFragment tmf = TouchPadMoreFragment.this;
                Intent intent = new Intent(tmf.getActivity(), TypewriterKeyboard.class);
                tmf.startActivity(intent);
                tmf.dismiss();
            }
        });
        view.findViewById(R.id.calculator).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                TouchPadMoreFragment tmf = TouchPadMoreFragment.this;
                Intent intent = new Intent(tmf.getActivity(), NumericKeypad.class);
                tmf.startActivity(intent);
                tmf.dismiss();
            }
        });
        view.findViewById(R.id.kb_function).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                TouchPadMoreFragment tmf = TouchPadMoreFragment.this;
                Intent intent = new Intent(tmf.getActivity(), FunctionKeys.class);
                tmf.startActivity(intent);
                tmf.dismiss();
            }
        });
        // The camera dialog is attached to the host activity, not this sheet, so it stays open
        // after the dismiss below.
        view.findViewById(R.id.camera_control).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                Activity activity;
                if ((activity = TouchPadMoreFragment.this.getActivity()) != null) {
                    (new CameraDialog(activity, R.style.AppTheme_Dialog, false)).show();
                }
                TouchPadMoreFragment.this.dismiss();
            }
        });
        // Slider setup is skipped entirely when no touch pad fragment is found, leaving the seek
        // bar at its layout defaults.
        final TouchPadFragment thisTPF = TouchPadFragment.Companion.findFragment(this);
        if (thisTPF != null) {
            final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sensitive_seek_bar);
            final TextView title = (TextView) view.findViewById(R.id.sensitive_title);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            // VIP users get their stored sensitivity back (1.2 if nothing was saved yet) and a
            // working slider. Everyone else is reset to a fixed 1.2, with the slider disabled and
            // the title drawn in red.
            if (Config.INSTANCE.isVIP(this.getContext())) {
                thisTPF.setSensitivity(pref.getFloat("Track pad Sensitivity", 1.2F));
                seekBar.setEnabled(true);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        // The setProgress call below also fires this listener, but with fromUser
                        // false, so only real drags change the sensitivity.
                        if (fromUser) {
                            TouchPadFragment tpf = TouchPadFragment.Companion.findFragment(TouchPadMoreFragment.this);
                            if (tpf != null) {
                                // progress 0..100 maps to a sensitivity of 0.5..2.5
                                tpf.setSensitivity(0.5F + 2.0F * (progress / 100.0F));
                            }
                        }

                    }
                });
                title.setText(R.string.rm_sensadjust_vip);
            } else {
                thisTPF.setSensitivity(1.2F);
                seekBar.setEnabled(false);
                title.setTextColor(Color.RED);
            }
            // Inverse of the slider mapping. For example, a sensitivity of 1.2 gives ((1.2 - 0.5)
            // / 2.0) * 100 = 35, and the int cast truncates any fraction.
            seekBar.setProgress((int) (((thisTPF.getSensitivity() - 0.5F) / 2.0F) * 100));
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.widgets);
        // Four widget cells per row.
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 4);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(lm);
        }
        adapter = new TouchPadMoreFragment.WidgetAdapter();
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        (new TouchPadMoreFragment.LoadWidgetsTask(this)).execute(new Void[0]);
        return view;
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    private HashMap viewCache;

    /**
     * Removes the widget from the touch pad, then drops the matching entry from the grid with a
     * removal animation. The entry is matched through indexOf, so equals decides the match, and
     * the layout file itself is left on disk.
     */
    public final void removeWidget(LayoutFileInfo layoutInfo) {
        TouchPadFragment tpf = TouchPadFragment.Companion.findFragment(this);
        if (tpf != null) {
            Activity activity;
            if ((activity = this.getActivity()) != null) {
                tpf.removeWidget(activity, layoutInfo);
            }
            List layoutInfos;
            if ((layoutInfos = this.layoutInfos) != null) {
                int index;
                if ((index = layoutInfos.indexOf(layoutInfo)) != -1) {
                    if (this.layoutInfos != null) {
                        this.layoutInfos.remove(index);
                    }
                    TouchPadMoreFragment.WidgetAdapter adapter;
                    if ((adapter = this.adapter) != null) {
                        adapter.notifyItemRemoved(index);
                    }
                }
            }
        }
    }

    /**
     * Does not add anything directly: it opens the widget editor preloaded with the given layout
     * and closes the sheet, even if no touch pad fragment was found.
     */
    public final void addWidget(LayoutFileInfo layoutInfo) {
        TouchPadFragment tpf = TouchPadFragment.Companion.findFragment(this);
        if (tpf != null) {
            Activity activity;
            if ((activity = this.getActivity()) != null) {
                tpf.showWidgetEditor(activity, layoutInfo);
            }
        }
        this.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Only VIP users persist the sensitivity and apply it to the live TouchPad. For other users
     * the slider is disabled and onCreateView already forced 1.2 on the fragment.
     */
    @Override
    public void onDismiss(@org.jetbrains.annotations.Nullable DialogInterface dialog) {
        super.onDismiss(dialog);
        if (Config.INSTANCE.isVIP(this.getActivity())) {
            TouchPadFragment tpf = TouchPadFragment.Companion.findFragment(this);
            if (tpf != null) {
                Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
                editor.putFloat("Track pad Sensitivity", tpf.getSensitivity());
                editor.apply();
                TouchPad touchPad;
                if ((touchPad = tpf.getTouchPad()) != null) {
                    touchPad.setSensitivity(tpf.getSensitivity());
                }
            }
        }
    }

    /**
     * Binds layoutInfos entries to grid cells and serves as the click and long click listener for
     * every cell. It turns the clicked view back into a list position through the RecyclerView.
     */
    public final class WidgetAdapter extends RecyclerView.Adapter implements OnClickListener, OnLongClickListener {

        @Override
        public int getItemCount() {
            // Zero items while the list is still loading, so the RecyclerView draws nothing rather
            // than reading a null list.
            return layoutInfos != null ? layoutInfos.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TouchPadMoreFragment.WidgetAdapter.Holder holder1 = (TouchPadMoreFragment.WidgetAdapter.Holder) holder;
            List layoutInfos;
            if ((layoutInfos = TouchPadMoreFragment.this.layoutInfos) != null) {
                LayoutFileInfo layoutInfo;
                if ((layoutInfo = (LayoutFileInfo) layoutInfos.get(position)) != null) {
                    Holder target;
                    byte visibility;
                    TouchPadFragment thisTPF;
                    Context context;
                    int colorRes;
                    Bitmap iconBitmap = null;
                    // The remove badge is GONE (8) unless edit mode is on and the entry has a
                    // file; entries without a file can never be deleted here.
                    if (!TouchPadMoreFragment.this.editMode || layoutInfo.getFile() == null) {
                        target = holder1;
                        visibility = 8;
                    } else {
                        target = holder1;
                        visibility = 0;
                    }

                    target.getRemoveView().setVisibility(visibility);
                    // The selection mark is tinted with the primary light color when the touch pad
                    // already holds this widget, and gray when it does not. The mark is left as is
                    // if the touch pad fragment or context is missing.
                    if ((thisTPF = TouchPadFragment.Companion.findFragment(TouchPadMoreFragment.this)) != null && (context = TouchPadMoreFragment.this.getContext()) != null) {
                        target = holder1;
                        if (thisTPF.findWidget(layoutInfo) != null) {
                            target = holder1;
                            colorRes = R.color.primaryLightColor;
                        } else {
                            target = holder1;
                            colorRes = android.R.color.darker_gray;
                        }

                        target.getSelectView().setColorFilter(ContextCompat.getColor(context, colorRes));
                    }

                    // A failed icon load is only printed; iconBitmap stays null and the generic
                    // widget icon is used instead.
                    try {
                        Context iconContext;
                        if ((iconContext = TouchPadMoreFragment.this.getContext()) != null) {
                            iconBitmap = LayoutRepository.instance.loadLayoutIcon(iconContext, layoutInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (iconBitmap == null) {
                        holder1.getIconView().setImageResource(R.drawable.ic_widgets_white_36px);
                    } else {
                        holder1.getIconView().setImageBitmap(iconBitmap);
                    }

                    holder1.getNameView().setText(layoutInfo.getTitle());
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.inflateItem(parent, viewType);
        }

        /**
         * Every inflated cell shares this adapter as its click and long click listener, which is
         * why the handlers look up the position from the view.
         */
        public TouchPadMoreFragment.WidgetAdapter.Holder inflateItem(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_grid_item, parent, false);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return new TouchPadMoreFragment.WidgetAdapter.Holder(view);
        }

        @Override
        public void onClick(View v) {
            Activity activity;
            if ((activity = TouchPadMoreFragment.this.getActivity()) != null) {
                if (TouchPadMoreFragment.this.recyclerView != null) {
                    int position = TouchPadMoreFragment.this.recyclerView.getChildAdapterPosition(v);
                    LayoutFileInfo layoutInfo;
                    if ((layoutInfo = TouchPadMoreFragment.this.layoutInfos != null ? TouchPadMoreFragment.this.layoutInfos.get(position) : null) != null) {
                        TouchPadFragment thisTPF;
                        if ((thisTPF = TouchPadFragment.Companion.findFragment(TouchPadMoreFragment.this)) != null) {
                            // In edit mode, taps on entries without a file are ignored, matching
                            // the hidden remove badge.
                            if (TouchPadMoreFragment.this.editMode) {
                                File file;
                                if ((file = layoutInfo.getFile()) == null) {
                                    return;
                                }

                                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(TouchPadMoreFragment.this.getActivity(), R.style.AppTheme_Dialog);
                                dialog.setMessage(TouchPadMoreFragment.this.getText(R.string.remove_widget_prompt).toString());
                                dialog.setTitle(R.string.info);
                                dialog.setPositiveButton(TouchPadMoreFragment.this.getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        // The widget and its grid entry are removed only if the
                                        // file was actually deleted; a failed delete closes the
                                        // dialog and changes nothing.
                                        if (file.delete()) {
                                            thisTPF.removeWidget(activity, layoutInfo);
                                            List list;
                                            if ((list = TouchPadMoreFragment.this.layoutInfos) != null) {
                                                int index;
                                                if ((index = list.indexOf(layoutInfo)) != -1) {
                                                    if (TouchPadMoreFragment.this.layoutInfos != null) {
                                                        TouchPadMoreFragment.this.layoutInfos.remove(index);
                                                    }

                                                    TouchPadMoreFragment.WidgetAdapter widgetAdapter;
                                                    if ((widgetAdapter = TouchPadMoreFragment.this.adapter) != null) {
                                                        widgetAdapter.notifyItemRemoved(index);
                                                    }
                                                }
                                            }
                                        }

                                    }
                                });
                                dialog.setNegativeButton(TouchPadMoreFragment.this.getText(R.string.update_dialog_negativebutton), null);
                                dialog.create().show();
                            } else {
                                // Toggles the widget. If the touch pad already holds a matching
                                // widget, that held instance is removed, otherwise this layout is
                                // added. The cell is then rebound to update its selection tint.
                                LayoutFileInfo existing = thisTPF.findWidget(layoutInfo);
                                if (existing != null) {
                                    thisTPF.removeWidget(activity, existing);
                                } else {
                                    thisTPF.addWidget(activity, layoutInfo);
                                }

                                this.notifyItemChanged(position);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (TouchPadMoreFragment.this.recyclerView != null) {
                int position = TouchPadMoreFragment.this.recyclerView.getChildAdapterPosition(v);
                LayoutFileInfo layoutInfo;
                if ((layoutInfo = TouchPadMoreFragment.this.layoutInfos != null ? TouchPadMoreFragment.this.layoutInfos.get(position) : null) != null) {
                    android.support.v4.app.FragmentManager fragmentManager;
                    if ((fragmentManager = TouchPadMoreFragment.this.getFragmentManager()) != null) {
                        LayoutPropertyDialog dlg = LayoutPropertyDialog.FACTORY.create(layoutInfo);
                        dlg.show(fragmentManager, "layout_property_dlg");
                    }
                }
            }

            // Returns true, so the long click is consumed and no click follows it.
            return true;
        }

        /**
         * Looks up the four child views of a grid cell once, at construction, so each rebind
         * reuses them.
         */
        public final class Holder extends RecyclerView.ViewHolder {
            private final ImageView removeView;
            private final ImageView selectView;
            private final ImageView iconView;
            private final TextView nameView;

            public final ImageView getRemoveView() {
                return this.removeView;
            }

            public final ImageView getSelectView() {
                return this.selectView;
            }

            public final ImageView getIconView() {
                return this.iconView;
            }

            public final TextView getNameView() {
                return this.nameView;
            }

            public Holder(View itemView) {
                super(itemView);
                View child = itemView.findViewById(R.id.remove);
                this.removeView = (ImageView) child;
                child = itemView.findViewById(R.id.select);
                this.selectView = (ImageView) child;
                child = itemView.findViewById(R.id.icon);
                this.iconView = (ImageView) child;
                child = itemView.findViewById(R.id.name);
                this.nameView = (TextView) child;
            }
        }
    }

    /**
     * Holds the fragment only weakly, so a running load does not keep a dismissed sheet in memory.
     * If the fragment has been collected, both steps do nothing and the grid is never filled.
     */
    private static final class LoadWidgetsTask extends AsyncTask<Void, Void, List<LayoutFileInfo>> {

        private WeakReference<TouchPadMoreFragment> fragmentRef;

        public LoadWidgetsTask(TouchPadMoreFragment fragment) {
            super();
            WeakReference<TouchPadMoreFragment> it = new WeakReference<>(fragment);
            this.fragmentRef = it;
        }

        @Override
        protected List<LayoutFileInfo> doInBackground(Void... params) {
            List<LayoutFileInfo> layoutInfos = null;
            TouchPadMoreFragment touchPadMoreFragment;
            Context context;
            if ((touchPadMoreFragment = this.fragmentRef.get()) != null) {
                if ((context = touchPadMoreFragment.getContext()) != null) {
                    // The saved layouts are appended to the list returned for the built-in
                    // widgets, so built-ins keep the first positions.
                    layoutInfos = LayoutRepository.instance.loadBuiltInWidgets(context);
                    layoutInfos.addAll(LayoutRepository.instance.loadSavedLayouts(context, true));
                }
            }

            return layoutInfos;
        }

        @Override
        protected void onPostExecute(List<LayoutFileInfo> layoutFileInfos) {
            super.onPostExecute(layoutFileInfos);
            TouchPadMoreFragment touchPadMoreFragment;
            if ((touchPadMoreFragment = this.fragmentRef.get()) != null) {
                if (layoutFileInfos != null) {
                    // Replaces the list wholesale and reports the whole range as inserted from
                    // position 0. This is consistent only because the adapter reported zero items
                    // before the list arrived; a null result leaves the grid empty.
                    touchPadMoreFragment.layoutInfos = layoutFileInfos;
                    TouchPadMoreFragment.WidgetAdapter adapter;
                    if ((adapter = touchPadMoreFragment.adapter) != null) {
                        adapter.notifyItemRangeInserted(0, layoutFileInfos.size());
                    }
                }
            }
        }
    }

    public static final class Companion {

        /**
         * Style 0 is DialogFragment.STYLE_NORMAL, so only the BottomSheetDialog theme changes the
         * look.
         */
        public final TouchPadMoreFragment newInstance() {
            TouchPadMoreFragment fragment = new TouchPadMoreFragment();
            fragment.setStyle(0, R.style.BottomSheetDialog);
            return fragment;
        }

        /**
         * Private, so the static Companion field is the only instance.
         */
        private Companion() {
        }
    }
}
