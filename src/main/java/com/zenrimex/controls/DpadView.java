/*
 * Implements an on-screen eight-way directional pad: a 3x3 grid of child views with an empty
 * center cell, which turns touches into press and release events taken from two parallel input
 * lists. A touch down or move is converted to an angle around the view's center and mapped to one
 * of eight direction views. That view's set of direction indices (0 up, 1 down, 2 left, 3 right,
 * and two at once for a diagonal) is compared with the indices already held, so only changed
 * directions send inputs from the down list or the up list. Lifting or cancelling the touch sends
 * the up input for each held index. While editing, touches go to the base class instead, and the
 * nested dialog rebinds each direction by writing into the same lists that the control reads and
 * saveConfig writes as XML.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.zenrimex.core.R;
import com.zenrimex.input.DeviceInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Both input lists are read by direction index 0 to 3, so a non-null list needs at least four
 * entries; a null entry is skipped rather than sent.
 */
public final class DpadView extends ControlView {

    /**
     * Half of the laid-out width and height, set in onLayout and used as the center for touch
     * angles; both stay zero until the first layout pass.
     */
    private float halfHeight;
    private float halfWidth;

    /**
     * Direction indices whose down input has been sent and whose up input has not yet;
     * releaseCurrentInputs and syncDownInputs are what empty it.
     */
    private final ArrayList<Integer> curDownIndex;
    /**
     * Indices the newly selected view asks for, filled by setSelectedView and stripped of shared
     * entries by syncDownInputs.
     */
    private final ArrayList<Integer> targetDownIndex;
    /**
     * Copy of the targets taken before syncDownInputs removes shared entries, so the full new set
     * can become curDownIndex afterwards.
     */
    private final ArrayList<Integer> tempDownIndex;

    /**
     * The direction view currently marked selected, or null when no finger is down or the touch
     * has stayed in the dead zone since it began.
     */
    private View selectedView;

    /**
     * Field initializers run after the superclass constructor, so getContext() already returns the
     * constructor's context here, and the eight views exist before either constructor body adds
     * them.
     */
    private View upView = new View(getContext());
    private View downView = new View(getContext());
    private View leftView = new View(getContext());
    private View rightView = new View(getContext());
    private View upLeftView = new View(getContext());
    private View downLeftView = new View(getContext());
    private View upRightView = new View(getContext());
    private View downRightView = new View(getContext());

    public DpadView(Context context) {
        super(context);
        curDownIndex = new ArrayList<>();
        targetDownIndex = new ArrayList<>();
        tempDownIndex = new ArrayList<>();

        // Adding order fixes the child order as up, down, left, right, upLeft, upRight, downLeft,
        // downRight; setSelectedView only accepts a target found among these children.
        setupView(upView);
        setupView(downView);
        setupView(leftView);
        setupView(rightView);
        setupView(upLeftView);
        setupView(upRightView);
        setupView(downLeftView);
        setupView(downRightView);
    }

    /**
     * Stores the given list references directly; the editor dialog later changes entries of these
     * same lists in place.
     */
    public DpadView(Context context, float mx, float my, float width, float height, List<DeviceInput> downInputList, List<DeviceInput> upInputList) {
        super(context, mx, my, width, height);

        curDownIndex = new ArrayList<>();
        targetDownIndex = new ArrayList<>();
        tempDownIndex = new ArrayList<>();

        setupView(upView);
        setupView(downView);
        setupView(leftView);
        setupView(rightView);
        setupView(upLeftView);
        setupView(upRightView);
        setupView(downLeftView);
        setupView(downRightView);

        this.mDownInputList = downInputList;
        this.mUpInputList = upInputList;
    }

    /**
     * Called on touch up or cancel: clears the selection and sends the up input for every
     * direction still held, e.g. after an up-right touch curDownIndex is [0, 3], so up inputs 0
     * and 3 are sent. targetDownIndex keeps its old content, but setSelectedView clears it before
     * its next use.
     */
    private void releaseCurrentInputs() {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = null;

        for (Integer id : curDownIndex) {
            if (mUpInputList != null) {
                DeviceInput deviceInput = mUpInputList.get(id);
                if (deviceInput != null) {
                    sendInput(deviceInput);
                }
            }
        }
        curDownIndex.clear();
    }

    /**
     * Classifies a touch point, in this view's own coordinates, into one of eight direction views
     * and selects it. A point inside the dead zone returns without changing anything, so a
     * direction already held stays pressed while the finger rests in the center.
     */
    private void isInTopRight(float x, float y) {
        // With a 300 px square view, halfWidth is 150 and the dead zone is |difX| and |difY| below
        // 50, the same 100 px square as the empty center grid cell.
        float difX = x - halfWidth;
        float difY = y - halfHeight;

        // ignore touches in the central dead zone
        if (Math.abs(difX) < halfWidth / 3 && Math.abs(difY) < halfHeight / 3) {
            return;
        }

        double theta;

        // atan alone covers only (-pi/2, pi/2); adding pi for points left of center extends theta
        // to (-pi/2, 3pi/2], so each point gets exactly one angle. For a touch 10 px right of and
        // 10 px above center, atan(-10/10) gives -pi/4, which lands in the up-right sector.
        if (difX > 0) {
            theta = Math.atan(difY / difX);
        } else if (difX < 0) {
            theta = Math.atan(difY / difX) + Math.PI;
        } else if (difY > 0) {//difX == 0, below the center
            theta = Math.PI / 2;
        } else {//difX == 0, above the center
            theta = -Math.PI / 2;
        }

        View targetView;

        // eight 45-degree sectors, screen y axis pointing down
        if (theta > -Math.PI * 3 / 8 && theta <= -Math.PI / 8) {
            targetView = upRightView;
        } else if (theta > -Math.PI / 8 && theta <= Math.PI / 8) {
            targetView = rightView;
        } else if (theta > Math.PI / 8 && theta <= Math.PI * 3 / 8) {
            targetView = downRightView;
        } else if (theta > Math.PI * 3 / 8 && theta <= Math.PI * 5 / 8) {
            targetView = downView;
        } else if (theta > Math.PI * 5 / 8 && theta <= 2.7488935718910685) {
            targetView = downLeftView;
        } else if (theta > 2.7488935718910685 && theta <= 3.5342917352885177) {
            targetView = leftView;
        } else if (theta > 3.5342917352885177 && theta <= Math.PI * 11 / 8) {
            targetView = upLeftView;
        } else if (theta > Math.PI * 11 / 8 || theta <= -Math.PI * 3 / 8) {
            targetView = upView;
        } else { //never happen
            return;
        }

        setSelectedView(targetView);
    }

    /**
     * Turns the change from curDownIndex to targetDownIndex into events: indices present in both
     * are dropped from both, leftover current indices send their up input and leftover targets
     * send their down input. Example: moving from up-right to up gives current [0, 3] and target
     * [0]; 0 is shared, so only up input 3 is sent, nothing is pressed, and current becomes [0]
     * from the saved copy.
     */
    private void syncDownInputs() {
        tempDownIndex.clear();
        tempDownIndex.addAll(targetDownIndex);

        Iterator<Integer> iterator = curDownIndex.iterator();
        while (iterator.hasNext()) {
            int tmp = iterator.next();

            Iterator<Integer> iterator2 = targetDownIndex.iterator();
            while (iterator2.hasNext()) {
                int index = iterator2.next();
                // setSelectedView builds each target list with distinct indices, and current is a
                // copy of an earlier target, so each outer element matches at most once here.
                if (index == tmp) {
                    iterator.remove();
                    iterator2.remove();
                }
            }
        }

        // Releases are sent before presses, so switching from left to right sends left's up input
        // before right's down input.
        for (int index: curDownIndex) {
            if (mUpInputList != null) {
                DeviceInput deviceInput = mUpInputList.get(index);
                if (deviceInput != null) {
                    sendInput(deviceInput);
                }
            }
        }

        for (int index: targetDownIndex) {
            if (mDownInputList != null) {
                DeviceInput deviceInput = mDownInputList.get(index);
                if (deviceInput != null) {
                    sendInput(deviceInput);
                }
            }
        }

        curDownIndex.clear();
        curDownIndex.addAll(tempDownIndex);
    }

    /**
     * Does nothing when the target is already selected, so repeated move events inside one sector
     * send no input and no vibration. Otherwise it maps the view to direction indices, sends the
     * difference through syncDownInputs and vibrates once per change.
     */
    private void setSelectedView(View targetView) {
        if (selectedView == targetView) {
            return;
        }

        boolean found = false;

        if (selectedView != null) {
            selectedView.setSelected(false);
        }

        // A target that is not a child of this layout is ignored.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (targetView == getChildAt(i)) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        selectedView = targetView;

        if (selectedView != null) {
            selectedView.setSelected(true);
        }

        targetDownIndex.clear();

        // Index meanings match the editor rows: 0 up, 1 down, 2 left, 3 right; a diagonal holds
        // both its vertical and its horizontal index.
        if (targetView == upView) {
            targetDownIndex.add(0);
        } else if (targetView == downView) {
            targetDownIndex.add(1);
        } else if (targetView == leftView) {
            targetDownIndex.add(2);
        } else if (targetView == rightView) {
            targetDownIndex.add(3);
        } else if (targetView == upLeftView) {
            targetDownIndex.add(0);
            targetDownIndex.add(2);
        } else if (targetView == downLeftView) {
            targetDownIndex.add(1);
            targetDownIndex.add(2);
        } else if (targetView == upRightView) {
            targetDownIndex.add(0);
            targetDownIndex.add(3);
        } else if (targetView == downRightView) {
            targetDownIndex.add(1);
            targetDownIndex.add(3);
        } else {
            syncDownInputs();
            ControlView.Companion.vibrate();
            return;
        }

        syncDownInputs();
        ControlView.Companion.vibrate();
        return;
    }

    /**
     * Backs each direction view with the same drawable resource and adds it as a child; a null
     * view is not added.
     */
    private void setupView(View view) {
        if (view == null) {
            return;
        }

        view.setBackgroundResource(R.drawable.dpad_selector);

        addView(view);
    }

    /**
     * Besides the base binding, opens this control's editor dialog at once under the tag
     * dpad_editor_dlg each time a fragment manager is bound.
     */
    @Override
    public void bindFragmentManager(FragmentManager fragmentManager) {
        super.bindFragmentManager(fragmentManager);

        ControlView.ControlEditorDialog dialog = DpadEditorDialog.factory.newInstance(this);
        dialog.show(fragmentManager, "dpad_editor_dlg");
    }

    /**
     * Writes a dpad element holding a shape element with position and size attributes, then
     * downInputs and upInputs elements with one child per list entry; entries are written in list
     * order, so their position carries the direction index. A null list yields an empty element.
     */
    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "dpad");
        {
            xmlSerializer.startTag("", "shape");
            xmlSerializer.attribute("", "left", String.valueOf(getMx()));
            xmlSerializer.attribute("", "top", String.valueOf(getMy()));
            xmlSerializer.attribute("", "width", String.valueOf(getMWidth()));
            xmlSerializer.attribute("", "height", String.valueOf(getMHeight()));
            xmlSerializer.endTag("", "shape");

            xmlSerializer.startTag("", "downInputs");
            {
                if (mDownInputList != null) {
                    for (DeviceInput deviceInput: mDownInputList) {
                        deviceInput.writeXml(xmlSerializer);
                    }
                }
            }
            xmlSerializer.endTag("", "downInputs");

            xmlSerializer.startTag("", "upInputs");
            {
                if (mUpInputList != null) {
                    for (DeviceInput deviceInput: mUpInputList) {
                        deviceInput.writeXml(xmlSerializer);
                    }
                }
            }
            xmlSerializer.endTag("", "upInputs");
        }
        xmlSerializer.endTag("", "dpad");
    }

    /**
     * While editing, events go to the base class unchanged. Otherwise every event is consumed and
     * none reaches the direction children: down and move select by position, up and cancel
     * release, and other actions such as a second pointer going down only return true. getX and
     * getY read the event's first pointer.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isEditing()) {
            return super.dispatchTouchEvent(ev);
        }

        // A null event leaves actionMasked null, so neither branch runs and the event is still
        // reported as handled.
        Integer actionMasked = ev != null ? ev.getActionMasked() : null;

        if (actionMasked != null && (actionMasked == MotionEvent.ACTION_DOWN
                || actionMasked == MotionEvent.ACTION_MOVE)) {
            isInTopRight(ev.getX(), ev.getY());
        } else if (actionMasked != null && (actionMasked == MotionEvent.ACTION_UP
                || actionMasked == MotionEvent.ACTION_CANCEL)) {
            releaseCurrentInputs();
        }

        return true;
    }

    /**
     * Down inputs per direction index; the setter swaps the reference without copying.
     */
    private List<DeviceInput> mDownInputList;

    public final List<DeviceInput> getDownInputList() {
        return mDownInputList;
    }

    public final void setDownInputList(List<DeviceInput> list) {
        mDownInputList = list;
    }

    /**
     * Up inputs per direction index, parallel to mDownInputList; an entry is sent when its
     * direction is released.
     */
    private List<DeviceInput> mUpInputList;

    public final List<DeviceInput> getUpInputList() {
        return mUpInputList;
    }

    public final void setUpInputList(List<DeviceInput> list) {
        mUpInputList = list;
    }

    /**
     * Lays the eight children out as a 3x3 grid of equal cells with the center cell left empty, in
     * this view's own coordinates, and records the half sizes used for touch angles. Most cells
     * are placed from an already placed neighbour, so the order of the calls below matters.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        View upLeftView = this.upLeftView;
        if (upLeftView == null) {
            return;
        }
        View upView = this.upView;
        if (upView == null) {
            return;
        }
        View upRightView = this.upRightView;
        if (upRightView == null) {
            return;
        }
        View leftView = this.leftView;
        if (leftView == null) {
            return;
        }
        View rightView = this.rightView;
        if (rightView == null) {
            return;
        }
        View downLeftView = this.downLeftView;
        if (downLeftView == null) {
            return;
        }
        View downView = this.downView;
        if (downView == null) {
            return;
        }
        View downRightView = this.downRightView;
        if (downRightView == null) {
            return;
        }

        // With width 301, integer halving gives halfWidth 150 and cellWidth 100, so the cells
        // cover 300 px and the last pixel column stays empty.
        int width = right - left;
        int height = bottom - top;

        this.halfWidth = (float)(width / 2);
        this.halfHeight = (float)(height / 2);

        int cellWidth = (int) ((double) width / 3.0d);
        int cellHeight = (int) ((double) height / 3.0d);

        // Example for a 300 by 300 view: upLeft spans (0,0)-(100,100), up (100,0)-(200,100),
        // upRight (200,0)-(300,100), and the lower rows repeat these columns at tops 100 and 200.
        upLeftView.layout(0, 0, cellWidth, cellHeight);

        int i6 = upLeftView.getRight();
        int top2 = upLeftView.getTop();
        upView.layout(i6, top2, cellWidth + i6, cellHeight + top2);

        int right2 = upView.getRight();
        int top3 = upView.getTop();
        upRightView.layout(right2, top3, cellWidth + right2, cellHeight + top3);

        int left2 = upLeftView.getLeft();
        int bottom2 = upView.getBottom();
        leftView.layout(left2, bottom2, upLeftView.getRight(), cellHeight + bottom2);

        int left3 = upRightView.getLeft();
        int bottom3 = upView.getBottom();
        // The right cell takes its bottom from leftView and downView takes its bottom from
        // downLeftView, so the cells of a row share one bottom edge.
        rightView.layout(left3, bottom3, upRightView.getRight(), leftView.getBottom());

        int left4 = leftView.getLeft();
        int bottom4 = leftView.getBottom();
        downLeftView.layout(left4, bottom4, leftView.getRight(), cellHeight + bottom4);

        int left5 = upView.getLeft();
        int bottom5 = leftView.getBottom();
        downView.layout(left5, bottom5, upView.getRight(), downLeftView.getBottom());

        int left6 = upRightView.getLeft();
        int bottom6 = rightView.getBottom();
        downRightView.layout(left6, bottom6, rightView.getRight(), downView.getBottom());
    }

    /**
     * Editor dialog for a DpadView: binds the inherited slider helpers, a remove button and four
     * rows that rebind the up, down, left and right inputs.
     */
    public final static class DpadEditorDialog extends ControlEditorDialog {
        /**
         * Instances are made only through the static factory field below.
         */
        public static final class Factory {
            private Factory() {
            }

            /**
             * Builds the dialog with an empty argument bundle and the dialog theme, and hands it
             * the control through setControl rather than through the arguments.
             */
            public final DpadEditorDialog newInstance(ControlView mControl) {
                Bundle args = new Bundle();
                DpadEditorDialog fragment = new DpadEditorDialog();
                fragment.setArguments(args);
                fragment.setStyle(0, R.style.AppTheme_Dialog);
                fragment.setControl(mControl);
                return fragment;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View dialogView = inflater.inflate(R.layout.dpad_property, container, false);
            bindSizeSliders(dialogView);
            bindAxisSliders(dialogView);
            return dialogView;
        }

        @Override
        public void onViewCreated(View dialogView, Bundle savedInstanceState) {
            super.onViewCreated(dialogView, savedInstanceState);

            ControlView baseControl = getControl();
            // A control of another type gets no listeners at all, not even on the remove button.
            final DpadView control = baseControl instanceof DpadView ? (DpadView) baseControl : null;

            if(control == null) {
                return;
            }

            // Removes the control only when its parent is an MRatioLayout; the dialog is dismissed
            // either way.
            dialogView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ViewParent parent = control.getParent();
                    MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
                    if (layout != null) {
                        layout.removeView(control);
                    }
                    dismiss();
                }
            });

            List<DeviceInput> currentInputs;

            // Each row shows the current down input at its index as text, which reads null when
            // the down list is null. A click opens the input selector; the chosen pair is written
            // at the same index into both lists, the ones the control reads on touch and
            // saveConfig writes, and the clicked label is refreshed.
            final TextView tv_up_keystroke = (TextView) dialogView.findViewById(R.id.up_keystroke);
            currentInputs = control.getDownInputList();
            tv_up_keystroke.setText(String.valueOf(currentInputs != null ? currentInputs.get(0) : null));
            tv_up_keystroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FragmentManager f = getFragmentManager();
                    if (f != null) {
                        InputTypeFragment selectorDialog = InputTypeFragment.Companion.newInstance(new InputTypeFragment.InputsListener() {
                            @Override
                            public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                // Writing in place means the control uses the new pair on its next
                                // press or release without being rebuilt.
                                List<DeviceInput> downInputs = control.getDownInputList();
                                if (downInputs != null) {
                                    downInputs.set(0, downInput);
                                }
                                List<DeviceInput> upInputs = control.getUpInputList();
                                if (upInputs != null) {
                                    upInputs.set(0, upInput);
                                }
                                if (view instanceof TextView) {
                                    TextView textView = (TextView) view;
                                    List<DeviceInput> labelInputs = control.getDownInputList();
                                    textView.setText(String.valueOf(labelInputs != null ? labelInputs.get(0) : null));
                                }
                            }
                        });
                        selectorDialog.show(f, "input_devices_selector_dlg");
                    }
                }
            });

            // Same flow as the up row, at index 1.
            final TextView tv_down_keystroke = (TextView) dialogView.findViewById(R.id.down_keystroke);
            currentInputs = control.getDownInputList();
            tv_down_keystroke.setText(String.valueOf(currentInputs != null ? currentInputs.get(1) : null));
            tv_down_keystroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FragmentManager f = getFragmentManager();
                    if (f != null) {
                        InputTypeFragment selectorDialog = InputTypeFragment.Companion.newInstance(new InputTypeFragment.InputsListener() {
                            @Override
                            public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                List<DeviceInput> downInputs = control.getDownInputList();
                                if (downInputs != null) {
                                    downInputs.set(1, downInput);
                                }
                                List<DeviceInput> upInputs = control.getUpInputList();
                                if (upInputs != null) {
                                    upInputs.set(1, upInput);
                                }
                                if (view instanceof TextView) {
                                    TextView textView = (TextView) view;
                                    List<DeviceInput> labelInputs = control.getDownInputList();
                                    textView.setText(String.valueOf(labelInputs != null ? labelInputs.get(1) : null));
                                }
                            }
                        });
                        selectorDialog.show(f, "input_devices_selector_dlg");
                    }
                }
            });

            // Same flow as the up row, at index 2.
            final TextView tv_left_keystroke = (TextView) dialogView.findViewById(R.id.left_keystroke);
            currentInputs = control.getDownInputList();
            tv_left_keystroke.setText(String.valueOf(currentInputs != null ? currentInputs.get(2) : null));
            tv_left_keystroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FragmentManager f = getFragmentManager();
                    if (f != null) {
                        InputTypeFragment selectorDialog = InputTypeFragment.Companion.newInstance(new InputTypeFragment.InputsListener() {
                            @Override
                            public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                List<DeviceInput> downInputs = control.getDownInputList();
                                if (downInputs != null) {
                                    downInputs.set(2, downInput);
                                }
                                List<DeviceInput> upInputs = control.getUpInputList();
                                if (upInputs != null) {
                                    upInputs.set(2, upInput);
                                }
                                if (view instanceof TextView) {
                                    TextView textView = (TextView) view;
                                    List<DeviceInput> labelInputs = control.getDownInputList();
                                    textView.setText(String.valueOf(labelInputs != null ? labelInputs.get(2) : null));
                                }
                            }
                        });
                        selectorDialog.show(f, "input_devices_selector_dlg");
                    }
                }
            });

            // Same flow as the up row, at index 3.
            final TextView tv_right_keystroke = (TextView) dialogView.findViewById(R.id.right_keystroke);
            currentInputs = control.getDownInputList();
            tv_right_keystroke.setText(String.valueOf(currentInputs != null ? currentInputs.get(3) : null));
            tv_right_keystroke.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FragmentManager f = getFragmentManager();
                    if (f != null) {
                        InputTypeFragment selectorDialog = InputTypeFragment.Companion.newInstance(new InputTypeFragment.InputsListener() {
                            @Override
                            public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                List<DeviceInput> downInputs = control.getDownInputList();
                                if (downInputs != null) {
                                    downInputs.set(3, downInput);
                                }
                                List<DeviceInput> upInputs = control.getUpInputList();
                                if (upInputs != null) {
                                    upInputs.set(3, upInput);
                                }
                                if (view instanceof TextView) {
                                    TextView textView = (TextView) view;
                                    List<DeviceInput> labelInputs = control.getDownInputList();
                                    textView.setText(String.valueOf(labelInputs != null ? labelInputs.get(3) : null));
                                }
                            }
                        });
                        selectorDialog.show(f, "input_devices_selector_dlg");
                    }
                }
            });

            syncSizeSliders(dialogView);
            syncAxisSliders(dialogView);
        }

        /**
         * Empties the cached view map when one exists; onDestroyView calls this after the base
         * teardown.
         */
        @Override
        public void clearCaches() {
            HashMap hashMap = this.cachedViews;
            if (hashMap != null) {
                hashMap.clear();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCaches();
        }

        private HashMap cachedViews;

        /**
         * Shared factory that bindFragmentManager uses to create the dialog.
         */
        public final static Factory factory = new Factory();
    }
}
