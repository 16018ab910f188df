/*
 * Defines a hidden control that binds one hardware key code to two lists of device inputs, one for
 * key down and one for key up, plus two dialogs to manage such buttons. PhysicalButtonsDialog
 * copies the PhysicalButton children of an MRatioLayout into its own list and shows them in a
 * RecyclerView. Adding a button or tapping a row opens PhysicalButtonEditor, where the next
 * hardware key pressed becomes the key code. The editor hands its button to an EditListener, and
 * the dialog's listeners refuse a key code another entry already uses before they change the list
 * and the layout together. saveConfig writes a button's key code and inputs as XML.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import com.zenrimex.core.R;
import com.zenrimex.input.DeviceInput;

/**
 * The constructor makes every PhysicalButton GONE, so it takes no screen space. It sits in the
 * layout only to carry a key binding and its inputs.
 */
public final class PhysicalButton extends ControlView implements ControlView.InputBinding {

    /**
     * Holds keyName, which both dialogs use to show a key code as readable text.
     */
    public static final Companion companion = new Companion();

    private String script;
    /**
     * Inputs sent on key down and on key up. The editor won't save while either list is empty. The
     * setters store the given list itself, not a copy.
     */
    private List<DeviceInput> downInputs = new ArrayList<>();
    private List<DeviceInput> upInputs = new ArrayList<>();

    /**
     * Key code this button answers to. New buttons start at 25 until the editor captures a key.
     */
    private int keyCode = 25;

    public final int getKeyCode() {
        return keyCode;
    }

    public final void setKeyCode(int i) {
        keyCode = i;
    }

    /**
     * Dialog that edits one PhysicalButton. Its key code is set by pressing a hardware key while
     * the dialog has focus, and its other fields are filled through bindControl from
     * ControlEditorDialog.
     */
    public static final class PhysicalButtonEditor extends ControlEditorDialog {

        public static final Companion companion = new Companion();
        private HashMap viewCache;
        private PhysicalButton physicalButton;
        private EditListener listener;

        @Override
        public void clearCaches() {
            if (viewCache != null)
                viewCache.clear();
        }

        /**
         * Writes the readable name of the button's key code into the R.id.name view. It returns
         * without doing anything when there is no activity, view or button yet, so it can be
         * called both while the view is being set up and from the key listener.
         */
        private final void updateNameText() {
            FragmentActivity activity;
            PhysicalButton physicalButton;

            if ((activity = getActivity()) != null) {
                View view;

                if ((view = getView()) != null) {
                    if ((physicalButton = this.physicalButton) != null) {
                        View nameTextView = view.findViewById(R.id.name);
                        ((TextView) nameTextView).setText(PhysicalButton.companion.keyName(activity, physicalButton.getKeyCode()));
                    }
                }
            }
        }

        public final PhysicalButton getPhysicalButton() {
            return physicalButton;
        }

        public final void setPhysicalButton(PhysicalButton b) {
            physicalButton = b;
        }

        public final EditListener getListener() {
            return listener;
        }

        public final void setListener(EditListener l) {
            listener = l;
        }

        /**
         * No-argument constructor for the fragment framework. newInstance passes an empty Bundle,
         * so the button and listener live only in the fields set through the setters.
         */
        public PhysicalButtonEditor() {}

        @Override
        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            // Listens for keys on the dialog itself, so hardware keys pressed while it is open are
            // captured as the new binding and don't reach other handlers.
            PhysicalButtonEditor.this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                    boolean value = false;
                    // Every key except Back is captured as the button's key code
                    if (keyEvent.getKeyCode() != 4) {
                        // Only KeyEvent.ACTION_DOWN (0) records the key. The matching up event is
                        // still consumed below, with no change. Example: pressing a key with code
                        // 24 sets keyCode to 24 and refreshes the name on down, and on up just
                        // returns true.
                        if (keyEvent.getAction() == 0) {
                            if (PhysicalButtonEditor.this.getContext() != null) {
                                PhysicalButton physicalButton = PhysicalButtonEditor.this.getPhysicalButton();
                                if (physicalButton != null) {
                                    // keyCode is the listener's parameter, which carries the same
                                    // value as keyEvent.getKeyCode().
                                    physicalButton.setKeyCode(keyCode);
                                    PhysicalButtonEditor.this.updateNameText();
                                }
                            }
                        }
                        // Returning true consumes the event. Back falls through with false, so the
                        // dialog's default handling still closes it.
                        value = true;
                    }

                    return value;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.physical_button_editor, container, false);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // bindControl fills the editor views from the button. It is skipped when no button has
            // been set.
            if (physicalButton != null) {
                bindControl(view, physicalButton);
            }
            ((Button) view.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    PhysicalButton physicalButton;
                    FragmentActivity activity;

                    if ((activity = PhysicalButtonEditor.this.getActivity()) != null) {
                        EditListener listener = PhysicalButtonEditor.this.getListener();

                        // With no listener or no button there is nothing to report, so Save just
                        // closes the dialog.
                        if (listener == null
                                || (physicalButton = PhysicalButtonEditor.this.getPhysicalButton()) == null) {
                            PhysicalButtonEditor.this.dismiss();
                        } else {
                            // Key code 0 is KeyEvent.KEYCODE_UNKNOWN. Saving is refused with a
                            // toast until a real key has been pressed.
                            if (physicalButton.getKeyCode() == 0) {
                                Toast.makeText(activity, R.string.cannot_specify_unknown_key, Toast.LENGTH_LONG).show();
                            } else {
                                // Both the down list and the up list need at least one input
                                // before the button can be handed to the listener.
                                if (physicalButton.getDownInputs().isEmpty() || physicalButton.getUpInputs().isEmpty()) {
                                    Toast.makeText(activity, R.string.input_empty_hint, Toast.LENGTH_LONG).show();
                                } else {
                                    // If the listener returns false, for example over a duplicate
                                    // key code, the editor stays open so the user can press
                                    // another key.
                                    if (listener.accept(physicalButton))
                                        PhysicalButtonEditor.this.dismiss();
                                }
                            }
                        }
                    }
                }
            });

            // Shows the current key name as soon as the view exists, before any key has been
            // pressed.
            updateNameText();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCaches();
        }

        public static final class Companion {

            private Companion() {}

            /**
             * Builds an editor with the app's dialog style. A null button is replaced by a new
             * PhysicalButton, so an editor made here always has a button to edit.
             */
            public final PhysicalButtonEditor newInstance(Context context, PhysicalButton physicalButton, EditListener listener) {
                Bundle args = new Bundle();
                PhysicalButtonEditor dialog = new PhysicalButtonEditor();
                dialog.setArguments(args);
                dialog.setStyle(0, R.style.AppTheme_Dialog);

                if (physicalButton == null) {
                    physicalButton = new PhysicalButton(context);
                }

                dialog.setPhysicalButton(physicalButton);
                dialog.setListener(listener);

                return dialog;
            }
        }

        /**
         * Return true to accept the button and let the editor close, or false to keep the editor
         * open.
         */
        public interface EditListener {
            boolean accept(PhysicalButton physicalButton);
        }
    }

    /**
     * Lists the PhysicalButtons of one MRatioLayout and lets the user add, edit and remove them.
     * Each change is applied to the layout as well as to the list.
     */
    public static final class PhysicalButtonsDialog extends AppCompatDialogFragment {

        public static final Companion companion = new Companion();
        private MRatioLayout layout;
        private HashMap viewCache;

        public final MRatioLayout getLayout() {
            return layout;
        }

        public final void setLayout(MRatioLayout mLayout) {
            layout = mLayout;
        }

        public void clearViewCache() {
            if (viewCache != null) {
                viewCache.clear();
            }
        }


        /**
         * Mirrors the PhysicalButton children of layout, in child order. The add and remove paths
         * change this list and the layout together, and adapter positions are indexes into this
         * list.
         */
        private final ArrayList<PhysicalButton> mPhysicalButtonList = new ArrayList<>();

        private RecyclerView recyclerView;

        private PhysicalButtonAdapter adapter;


        public static final class Companion {

            private Companion() {

            }

            /**
             * Keeps only the children that are PhysicalButton instances, in child-index order.
             * Example: children [Button, P1, ImageView, P2] give the list [P1, P2]. A null layout
             * leaves the list empty.
             */
            public final PhysicalButtonsDialog newInstance(MRatioLayout ratioLayout) {
                Bundle bundle = new Bundle();
                PhysicalButtonsDialog dialog = new PhysicalButtonsDialog();
                dialog.setArguments(bundle);
                dialog.setStyle(0, R.style.AppTheme_Dialog);
                dialog.setLayout(ratioLayout);
                dialog.mPhysicalButtonList.clear();
                MRatioLayout layout = dialog.getLayout();
                if (layout != null) {
                    int childCount = layout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        Object obj;
                        MRatioLayout layout2 = dialog.getLayout();
                        if (layout2 != null) {
                            obj = layout2.getChildAt(i);
                        } else {
                            obj = null;
                        }
                        if (obj instanceof PhysicalButton) {
                            dialog.mPhysicalButtonList.add((PhysicalButton) obj);
                        }
                    }
                }
                return dialog;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.physical_buttons_setup, container, false);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            FragmentActivity activity;

            if ((activity = getActivity()) != null) {
                ImageButton addButton = (ImageButton) view.findViewById(R.id.add);
                // The add icon opens the editor on a new button, with a listener that appends it
                // only if its key code is unused.
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        FragmentManager fm;

                        if ((fm = PhysicalButtonsDialog.this.getFragmentManager()) != null) {
                            PhysicalButtonEditor.companion.newInstance(activity, new PhysicalButton(activity), new PhysicalButtonEditor.EditListener() {
                                @Override
                                public boolean accept(PhysicalButton physicalButton) {
                                    // Checks every listed button for the same key code. On a match
                                    // it shows a toast and returns false, so the editor stays open
                                    // and nothing is added.
                                    Iterator iterator = mPhysicalButtonList.iterator();
                                    while (iterator.hasNext()) {
                                        PhysicalButton pBtn = (PhysicalButton) iterator.next();
                                        if (pBtn.getKeyCode() == physicalButton.getKeyCode()) {
                                            Toast.makeText(activity, R.string.key_has_added, Toast.LENGTH_LONG).show();
                                            return false;
                                        }
                                    }
                                    // Appends to the list and adds the button as a layout child,
                                    // so a later scan of the layout finds it. Because the button
                                    // is GONE, nothing appears on screen.
                                    mPhysicalButtonList.add(physicalButton);

                                    if ((layout) != null) {
                                        layout.addView(physicalButton);
                                    }
                                    PhysicalButtonAdapter adapter;

                                    if ((adapter = PhysicalButtonsDialog.this.adapter) != null) {
                                        // The new entry was appended, so its position is size() -
                                        // 1. The adapter check covers the case where the view
                                        // hasn't set it up yet.
                                        adapter.notifyItemInserted(mPhysicalButtonList.size() - 1);
                                    }
                                    return true;
                                }
                            }).show(fm, "physical_button_editor_dlg");
                        }
                    }
                });

                // A LinearLayoutManager with default settings stacks the rows vertically. The
                // adapter reads mPhysicalButtonList directly and isn't given a copy.
                recyclerView = (RecyclerView) view.findViewById(R.id.buttons);
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                }
                adapter = new PhysicalButtonAdapter();
                RecyclerView rv = recyclerView;
                if (rv != null) {
                    rv.setAdapter(adapter);
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearViewCache();
        }

        /**
         * One row per list entry, titled with the key name. The adapter is also the click listener
         * for whole rows: a tap opens the editor on that entry.
         */
        public final class PhysicalButtonAdapter extends RecyclerView.Adapter<PhysicalButtonsDialog.PhysicalButtonAdapter.ViewHolder> implements View.OnClickListener {

            @Override
            public int getItemCount() {
                return mPhysicalButtonList.size();
            }

            @Override
            public void onBindViewHolder(PhysicalButtonsDialog.PhysicalButtonAdapter.ViewHolder holder, int position) {
                bindItem(holder, position);
            }

            /**
             * Needs the activity to resolve the "unknown" string. If the fragment is detached, the
             * row keeps whatever text it had.
             */
            private void bindItem(ViewHolder holder, int position) {
                FragmentActivity activity;
                if ((activity = PhysicalButtonsDialog.this.getActivity()) != null) {
                    Object obj = mPhysicalButtonList.get(position);
                    PhysicalButton physicalButton = (PhysicalButton) obj;

                    holder.getTitleView().setText(PhysicalButton.companion.keyName(activity, physicalButton.getKeyCode()));
                }
            }

            @Override
            public PhysicalButtonsDialog.PhysicalButtonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return inflateViewHolder(parent, viewType);
            }

            /**
             * Inflates a row and wires it: a tap on the row goes to this adapter's onClick, and
             * the remove icon gets its own listener that asks before deleting.
             */
            public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.physical_btn_griditem, parent, false);
                ViewHolder holder = new ViewHolder(view);
                view.setOnClickListener(this);
                ImageView btnRemove = holder.getRemoveButton();
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        RecyclerView recyclerView = PhysicalButtonsDialog.this.recyclerView;
                        if (recyclerView != null) {
                            // Position of the item row that owns this remove button
                            int position = recyclerView.getChildAdapterPosition(view);
                            FragmentActivity it = PhysicalButtonsDialog.this.getActivity();

                            if (it != null) {
                                // Asks for confirmation. On OK, the entry at the position read
                                // above is removed from the layout, then from the list, then from
                                // the adapter, so all three stay aligned.
                                new AlertDialog.Builder(it).setTitle(R.string.info)
                                        .setMessage(R.string.remove_widget_prompt)
                                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                Object obj = mPhysicalButtonList.get(position);
                                                PhysicalButton pb = (PhysicalButton) obj;
                                                if (layout != null) {
                                                    layout.removeView(pb);
                                                }
                                                mPhysicalButtonList.remove(position);
                                                PhysicalButtonAdapter.this.notifyItemRemoved(position);
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                    }
                });
                return holder;
            }

            @Override
            public void onClick(View v) {
                FragmentActivity activity;

                if (v != null && (activity = PhysicalButtonsDialog.this.getActivity()) != null) {
                    RecyclerView recyclerView = PhysicalButtonsDialog.this.recyclerView;
                    if (recyclerView != null) {
                        RecyclerView rv = recyclerView;
                        // Adapter position of the tapped row, which is the index of its entry in
                        // mPhysicalButtonList.
                        final int pos = rv.getChildAdapterPosition(v);
                        FragmentManager fm;
                        if ((fm = PhysicalButtonsDialog.this.getFragmentManager()) != null) {
                            // The editor works on a new button, not the listed one. It copies the
                            // key code and takes the original's input list references, since the
                            // setters don't copy. The listed entry's key code changes only if
                            // accept passes.
                            PhysicalButton physicalButton = new PhysicalButton(activity);

                            physicalButton.setKeyCode(((PhysicalButton) mPhysicalButtonList.get(pos)).getKeyCode());
                            physicalButton.setDownInputs(((PhysicalButton) mPhysicalButtonList.get(pos)).getDownInputs());
                            physicalButton.setUpInputs(((PhysicalButton) mPhysicalButtonList.get(pos)).getUpInputs());

                            PhysicalButtonEditor.companion.newInstance(activity, physicalButton, new PhysicalButtonEditor.EditListener() {
                                @Override
                                public boolean accept(PhysicalButton physicalButton) {
                                    int index = 0;
                                    Iterator iterator = mPhysicalButtonList.iterator();
                                    Object obj;

                                    while (iterator.hasNext()) {
                                        obj = iterator.next();
                                        PhysicalButton b = (PhysicalButton) obj;
                                        // Skips index pos, the entry being edited, so keeping its
                                        // current key passes. Example: list keys [24, 25, 66],
                                        // editing pos 1: choosing 24 matches index 0 and is
                                        // rejected, while choosing 25 again is accepted.
                                        if ((index != pos) && (b.getKeyCode() == physicalButton.getKeyCode())) {
                                            Toast.makeText(activity, R.string.key_has_added, Toast.LENGTH_LONG).show();
                                            return false;
                                        }
                                        index++;
                                    }

                                    ((PhysicalButton) mPhysicalButtonList.get(pos)).setKeyCode(physicalButton.getKeyCode());
                                    ((PhysicalButton) mPhysicalButtonList.get(pos)).setDownInputs(physicalButton.getDownInputs());
                                    ((PhysicalButton) mPhysicalButtonList.get(pos)).setUpInputs(physicalButton.getUpInputs());

                                    PhysicalButtonAdapter adapter;
                                    // 更新

                                    if ((adapter = PhysicalButtonsDialog.this.adapter) != null) {
                                        adapter.notifyItemChanged(pos);
                                    }

                                    return true;
                                }
                            }).show(fm, "physical_button_editor_dlg");
                        }
                    }
                }
            }


            /**
             * Looks up the title and remove views once per row, so binding doesn't repeat
             * findViewById.
             */
            public final class ViewHolder extends RecyclerView.ViewHolder {
                private ImageView removeButton;
                private TextView titleView;

                public final ImageView getRemoveButton() {
                    return removeButton;
                }

                public final TextView getTitleView() {
                    return titleView;
                }

                public ViewHolder(View itemView) {
                    super(itemView);

                    View titleView = itemView.findViewById(R.id.title);
                    this.titleView = (TextView) titleView;

                    View removeButton = itemView.findViewById(R.id.remove);
                    this.removeButton = (ImageView) removeButton;
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Returns KeyEvent.keyCodeToString's symbolic name for the code. It falls back to the
         * localized "unknown" string when that call returns null.
         */
        private final String keyName(Context context, int n) {
            String name;
            String keyName = KeyEvent.keyCodeToString(n);
            if ((keyName) != null) {
                name = keyName;
            } else {
                name = context.getString(R.string.unknown);
            }
            return name;
        }
    }

    /**
     * GONE hides the button and removes it from layout measuring. It still counts as a child of
     * its parent.
     */
    public PhysicalButton(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public void setScript(String str) {
        script = str;
    }

    @Override
    public List<DeviceInput> getUpInputs() {
        return upInputs;
    }

    /**
     * Replaces the list reference. Later edits made through the old list won't reach this button.
     */
    public void setUpInputs(List<DeviceInput> list) {
        upInputs = list;
    }

    @Override
    public List<DeviceInput> getDownInputs() {
        return downInputs;
    }

    public void setDownInputs(List<DeviceInput> list) {
        downInputs = list;
    }

    /**
     * Writes <physicalButton> holding <keyCode>, then <downInputs> and <upInputs>, each filled by
     * the DeviceInputs writing themselves in list order. Example: keyCode 25 with one down input
     * and no up inputs gives <keyCode>25</keyCode>, one child inside downInputs, and an empty
     * upInputs element.
     */
    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "physicalButton");

        xmlSerializer.startTag("", "keyCode");
        String keyCodeStr = Integer.toString(keyCode);
        xmlSerializer.text(keyCodeStr);
        xmlSerializer.endTag("", "keyCode");

        xmlSerializer.startTag("", "downInputs");
        Iterator iterator = getDownInputs().iterator();
        Object obj;

        while (iterator.hasNext()) {
            obj = iterator.next();
            ((DeviceInput) obj).writeXml(xmlSerializer);
        }
        xmlSerializer.endTag("", "downInputs");

        xmlSerializer.startTag("", "upInputs");
        iterator = getUpInputs().iterator();

        while (iterator.hasNext()) {
            obj = iterator.next();
            ((DeviceInput) obj).writeXml(xmlSerializer);
        }
        xmlSerializer.endTag("", "upInputs");

        xmlSerializer.endTag("", "physicalButton");
    }
}
