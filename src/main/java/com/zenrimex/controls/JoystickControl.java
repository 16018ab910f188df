/*
 * Turns touch drags into a virtual joystick, in either analog axis mode or eight-way button mode,
 * and provides a property dialog to edit it. While not editing, dispatchTouchEvent feeds each
 * finger position to isInTopRight. That method clamps the ball to the base circle and moves it
 * there. In axis mode it sends normalized X/Y values. In button mode it picks a direction sector,
 * and updateInputs diffs that against the currently held indices to send release and press inputs.
 * onLayout sizes the base and ball from the view bounds and sets the centre and radius the touch
 * maths depends on. saveConfig writes the settings as XML. JoystickPropertyDialog edits the mode,
 * axes and the four direction inputs in place.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.xmlpull.v1.XmlSerializer;

import com.zenrimex.core.R;
import com.zenrimex.input.DeviceInput;

public final class JoystickControl extends ControlView {

    /**
     * Stateless holder, mirroring the dialog's own Companion; it is not referenced elsewhere in
     * this class.
     */
    public static final Companion companion = new Companion(null);
    /**
     * Axis codes passed to setAxisValue for horizontal and vertical deflection. They are saved by
     * saveConfig and changed through the dialog's spinners via the axis name map.
     */
    private int xAxisType = 4;
    private int yAxisType = 5;
    /**
     * Base circle radius in view pixels, set in onLayout. The touch maths divides by it and clamps
     * to it, so touches before the first layout see zero.
     */
    private float radius;
    private float ballRadius;
    /**
     * Joystick centre relative to this view, taken from integer halves of the width and height in
     * onLayout. Touch coordinates from MotionEvent.getX/getY share this frame.
     */
    private float centerX;
    private float centerY;
    /**
     * Parallel lists indexed 0 to 3, which the dialog labels up, down, left and right. A press at
     * index i sends downInputList[i], and its release sends upInputList[i].
     */
    private List<DeviceInput> downInputList;
    private List<DeviceInput> upInputList;
    /**
     * Either "axis" or "button", compared by equals. Any other value, including null, still moves
     * the ball but sends nothing.
     */
    private String inputType;
    /**
     * Direction indices whose down input has been sent and not yet released. They are cleared on
     * touch up after sending their up inputs.
     */
    private final ArrayList<Integer> curDownIndex = new ArrayList();
    /**
     * Indices wanted by the latest button-mode move. updateInputs strips shared entries from it,
     * so after that call it holds only new presses.
     */
    private final ArrayList<Integer> targetDownIndex = new ArrayList();
    /**
     * Scratch copy of the target set, taken before updateInputs mutates targetDownIndex. It
     * becomes the new curDownIndex.
     */
    private final ArrayList<Integer> nextDownIndex = new ArrayList();
    private View backView;
    private View ballView;
    private boolean touching;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, but only while not editing, since
     * edit-mode touches never reach the branch that sets it.
     */
    public final boolean isTouching() {
        return this.touching;
    }

    /**
     * In edit mode, touches go to the parent class unchanged. Otherwise a non-null event is always
     * consumed by returning true, so nothing behind the control receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (this.isEditing()) {
            return super.dispatchTouchEvent(event);
        } else {
            if (event != null) {
                switch(event.getActionMasked()) {
                    // Masked action codes: 0 is ACTION_DOWN, 1 is ACTION_UP, 2 is ACTION_MOVE and
                    // 3 is ACTION_CANCEL. Down and move both run the full position update, so a
                    // tap acts immediately without waiting for a move.
                    case 0:
                        this.isInTopRight(event.getX(), event.getY());
                        ControlView.Companion.vibrate();
                        this.touching = true;
                        break;
                    case 1:
                    case 3:
                        // Cancel is treated like up, so a gesture stolen by a parent still
                        // releases held buttons and recentres the stick.
                        this.onTouchUp();
                        this.touching = false;
                        break;
                    case 2:
                        this.isInTopRight(event.getX(), event.getY());
                }

                return true;
            } else {
                return super.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Handles one finger position end to end: it clamps the point to the base circle, moves the
     * ball, then emits axis values or button presses depending on inputType. onTouchUp also calls
     * it with the centre to reset.
     */
    private final void isInTopRight(float x, float y) {
        float dx = x - this.centerX;
        float dy = y - this.centerY;
        // Distance from the centre. At exactly the centre d is 0, which takes the inside branch,
        // so the division by d below never runs for that point.
        float d = (float)Math.sqrt((double)(dx * dx + dy * dy));
        int newX;
        float clampedY;
        // keep the ball inside the base circle
        if (d <= this.radius) {
            newX = (int)x;
            clampedY = y;
        } else {
            // Projects an outside point onto the circle along the same direction. With centre
            // (50,50), radius 40 and a touch at (150,50): d = 100, so newX = 50 + 40·(100/100) =
            // 90 and Y stays 50.
            newX = (int)(this.centerX + this.radius * (dx / d));
            clampedY = this.centerY + this.radius * (dy / d);
        }
        int newY = (int)clampedY;

        View ball = this.ballView;
        if (ball != null) {
            // Repositions the ball directly with layout rather than requesting a relayout. The
            // next onLayout pass puts it back at the centre.
            ball.layout((int)((float)newX - this.ballRadius), (int)((float)newY - this.ballRadius), (int)((float)newX + this.ballRadius), (int)((float)newY + this.ballRadius));
        }

        if ("axis".equals(this.inputType)) {
            // Sign used when the Y ratio overshoots. It stays -1 unless the overshoot is positive,
            // which makes it a clamp to [-1, 1], the same as the X branch above.
            float value = -1.0F;
            // Normalized deflection from the clamped, integer-truncated position. The earlier
            // example gives (90 - 50)/40 = 1.0. Truncation can push the ratio slightly past ±1, so
            // it is clamped again.
            float temp = ((float)newX - this.centerX) / this.radius;
            if (Math.abs(temp) > 1.0F) {
                if (temp > 0.0F) {
                    temp = 1.0F;
                } else {
                    temp = -1.0F;
                }
            }

            // Both axes are set on the shared axis state before a single send, so the receiver
            // sees one combined X/Y update per touch event.
            this.setAxisValue(this.xAxisType, temp);
            temp = ((float)newY - this.centerY) / this.radius;
            if (Math.abs(temp) > 1.0F) {
                if (temp > 0.0F) {
                    value = 1.0F;
                }

                temp = value;
            }

            this.setAxisValue(this.yAxisType, temp);
            ControlView.Companion.getAxisState().send();
        } else if ("button".equals(this.inputType)) {
            // Dead zone: direction buttons change only when the offset reaches a third of centerX
            // horizontally or of centerY vertically. Smaller moves leave the currently held
            // buttons unchanged.
            if (Math.abs(dx) >= this.centerX / 3 || Math.abs(dy) >= this.centerY / 3) {
                // Builds a full-circle angle from atan, which alone only covers -π/2 to π/2.
                // Adding π for dx < 0 extends the range to π/2 to 3π/2. With screen Y pointing
                // down, positive angles point downward on screen.
                double angle = 0.0D;
                if (dx > 0.0F) {
                    angle = Math.atan((double)(dy / dx));
                } else if (dx < 0.0F) {
                    angle = Math.atan((double)(dy / dx)) + Math.PI;
                } else if (dy > 0.0F) {
                    angle = 1.5707963267948966D;
                } else {
                    angle = -1.5707963267948966D;
                }

                // eight direction sectors, each pressing one or two of the four inputs
                this.targetDownIndex.clear();
                // The boundaries are odd multiples of π/8, which gives 45° sectors centred on the
                // eight compass directions. Example: dx = 10, dy = 10 gives atan(1) ≈ 0.785, which
                // lies in (π/8, 3π/8], so indices 1 and 3 (down and right) are pressed.
                if (angle > -1.1780972450961724D && angle <= -0.39269908169872414D) {
                    this.targetDownIndex.add(0);
                    this.targetDownIndex.add(3);
                } else if (angle > -0.39269908169872414D && angle <= 0.39269908169872414D) {
                    this.targetDownIndex.add(3);
                } else if (angle > 0.39269908169872414D && angle <= 1.1780972450961724D) {
                    this.targetDownIndex.add(1);
                    this.targetDownIndex.add(3);
                } else if (angle > 1.1780972450961724D && angle <= 1.9634954084936207D) {
                    this.targetDownIndex.add(1);
                } else if (angle > 1.9634954084936207D && angle <= 2.7488935718910685D) {
                    this.targetDownIndex.add(1);
                    this.targetDownIndex.add(2);
                } else if (angle > 2.7488935718910685D && angle <= 3.5342917352885177D) {
                    this.targetDownIndex.add(2);
                } else if (angle > 3.5342917352885177D && angle <= 4.319689898685965D) {
                    this.targetDownIndex.add(0);
                    this.targetDownIndex.add(2);
                } else if (angle > 4.319689898685965D || angle <= -1.1780972450961724D) {
                    this.targetDownIndex.add(0);
                }

                this.updateInputs();
            }
        }

    }

    /**
     * Sends only changes. Inputs held before but not wanted now get their up input. Inputs wanted
     * now but not held get their down input. Shared indices send nothing. Example: cur [1,3],
     * target [3] gives up[1] only, and cur becomes [3].
     */
    private final void updateInputs() {
        this.nextDownIndex.clear();
        // Copied first because the loop below removes shared indices from targetDownIndex, and the
        // full wanted set is still needed as the new current set.
        this.nextDownIndex.addAll(this.targetDownIndex);
        // drop indices that stay pressed from both lists
        Iterator<Integer> iter = this.curDownIndex.iterator();

        while (iter.hasNext()) {
            int i = iter.next();
            Iterator<Integer> targetIter = this.targetDownIndex.iterator();

            // Each sector adds distinct indices, which this loop relies on: iter.remove() here may
            // only run once per outer element.
            while (targetIter.hasNext()) {
                int targetI = targetIter.next();
                if (targetI == i) {
                    iter.remove();
                    targetIter.remove();
                }
            }
        }

        iter = this.curDownIndex.iterator();

        while (iter.hasNext()) {
            int index = iter.next();
            List<DeviceInput> upList = this.upInputList;
            if (upList != null) {
                // Indices come from the sector table (0 to 3), so the up and down lists must hold
                // at least four entries, or get throws. A null entry is skipped, not sent.
                DeviceInput input = upList.get(index);
                if (input != null) {
                    this.sendInput(input);
                }
            }
        }

        iter = this.targetDownIndex.iterator();

        while (iter.hasNext()) {
            int index = iter.next();
            List<DeviceInput> downList = this.downInputList;
            if (downList != null) {
                DeviceInput input = downList.get(index);
                if (input != null) {
                    this.sendInput(input);
                }
            }
        }

        // The new held set is the full target from before the diff, not the trimmed lists.
        this.curDownIndex.clear();
        this.curDownIndex.addAll(this.nextDownIndex);
    }

    /**
     * Releases every held button input, then recentres through isInTopRight. In axis mode that
     * sends 0,0. In button mode the zero offset falls inside the dead zone, so no new presses
     * follow.
     */
    private final void onTouchUp() {
        if ("button".equals(this.inputType)) {
            for (Integer id : this.curDownIndex) {
                List<DeviceInput> upList = this.upInputList;
                if (upList != null) {
                    DeviceInput input = upList.get(id);
                    if (input != null) {
                        this.sendInput(input);
                    }
                }
            }

            this.curDownIndex.clear();
        }

        this.isInTopRight(this.centerX, this.centerY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            float mR = (float)(r - l);
            float mB = (float)(b - t);
            // Sizes use the shorter side. For a 160×200 view: unitLen = 160, base diameter 100,
            // radius 50, ball radius 30, centre (80,100), and the base is laid out at
            // (30,50,130,150).
            float unitLen = mR < mB ? mR : mB;
            View child = this.getChildAt(i);
            if (child == this.backView) {
                this.ballRadius = 0.6F * (unitLen / 1.6F) / 2;
                this.centerX = (float)((r - l) / 2);
                this.radius = unitLen / 1.6F / 2;
                this.centerY = (float)((b - t) / 2);
                child.layout((int)((mR - unitLen / 1.6F) / 2), (int)((mB - unitLen / 1.6F) / 2), (int)((mR + unitLen / 1.6F) / 2), (int)((mB + unitLen / 1.6F) / 2));
            } else if (child == this.ballView) {
                float x = this.centerX;
                float ballR = this.ballRadius;
                float y = this.centerY;
                child.layout((int)(x - ballR), (int)(y - ballR), (int)(x + ballR), (int)(y + ballR));
            }
        }

    }

    /**
     * Changes only the base background drawable. It has no effect on layout or saved config, since
     * saveConfig writes empty background and ball text.
     */
    public final void setBackViewRes(int res) {
        if (this.backView != null) {
            this.backView.setBackgroundResource(res);
        }

    }

    public final void setBallViewRes(int res) {
        if (this.ballView != null) {
            this.ballView.setBackgroundResource(res);
        }

    }

    public final String getInputType() {
        return this.inputType;
    }

    @Override
    public void bindFragmentManager(FragmentManager fragmentManager) {
        super.bindFragmentManager(fragmentManager);
        JoystickControl.JoystickPropertyDialog dialog = JoystickControl.JoystickPropertyDialog.companion.newInstance(this);
        dialog.show(fragmentManager, "js_editor_dlg");
    }

    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "joystick");
        xmlSerializer.attribute("", "type", this.getInputType());
        xmlSerializer.startTag("", "background");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "background");
        xmlSerializer.startTag("", "ball");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "ball");
        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "left", String.valueOf(this.getMx()));
        xmlSerializer.attribute("", "top", String.valueOf(this.getMy()));
        xmlSerializer.attribute("", "width", String.valueOf(this.getMWidth()));
        xmlSerializer.attribute("", "height", String.valueOf(this.getMHeight()));
        xmlSerializer.endTag("", "shape");
        xmlSerializer.startTag("", "xAxis");
        xmlSerializer.attribute("", "type", Integer.toString(this.xAxisType));
        xmlSerializer.endTag("", "xAxis");
        xmlSerializer.startTag("", "yAxis");
        xmlSerializer.attribute("", "type", Integer.toString(this.yAxisType));
        xmlSerializer.endTag("", "yAxis");
        xmlSerializer.startTag("", "downInputs");
        List<DeviceInput> downList = this.downInputList;
        if (downList != null) {
            for (DeviceInput deviceInput : downList) {
                deviceInput.writeXml(xmlSerializer);
            }
        }

        xmlSerializer.endTag("", "downInputs");
        xmlSerializer.startTag("", "upInputs");
        List<DeviceInput> upList = this.upInputList;
        if (upList != null) {
            for (DeviceInput deviceInput : upList) {
                deviceInput.writeXml(xmlSerializer);
            }
        }

        xmlSerializer.endTag("", "upInputs");
        xmlSerializer.endTag("", "joystick");
    }

    public final void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public final int getXAxisType() {
        return this.xAxisType;
    }

    public final void setXAxisType(int xAxisType) {
        this.xAxisType = xAxisType;
    }

    public final int getYAxisType() {
        return this.yAxisType;
    }

    public final void setYAxisType(int yAxisType) {
        this.yAxisType = yAxisType;
    }

    public final List<DeviceInput> getDownInputList() {
        return this.downInputList;
    }

    public final void setDownInputList(List<DeviceInput> downInputList) {
        this.downInputList = downInputList;
    }

    public final List<DeviceInput> getUpInputList() {
        return this.upInputList;
    }

    public final void setUpInputList(List<DeviceInput> upInputList) {
        this.upInputList = upInputList;
    }

    /**
     * Both constructors add the base before the ball. ViewGroup draws later children on top, so
     * the ball stays above the base, and onLayout needs this order as well.
     */
    public JoystickControl(Context context) {
        super(context);
        this.backView = new View(this.getContext());
        this.addView(this.backView);
        this.ballView = new View(this.getContext());
        this.addView(this.ballView);
        this.inputType = "axis";
    }

    /**
     * Same setup as the plain constructor, plus placement and size passed to the parent and
     * background resources for base and ball.
     */
    public JoystickControl(Context context, int backRes, int ballRes, float ox, float oy, float width, float height) {
        super(context, ox, oy, width, height);
        this.backView = new View(this.getContext());
        this.addView(this.backView);
        this.ballView = new View(this.getContext());
        this.addView(this.ballView);
        this.inputType = "axis";
        View back = this.backView;
        if (back != null) {
            back.setBackgroundResource(backRes);
        }

        View ball = this.ballView;
        if (ball != null) {
            ball.setBackgroundResource(ballRes);
        }

    }

    /**
     * Edits one joystick in place: changes made through the dialog's widgets are written straight
     * onto the control, with no cancel step. onCreateView prepares the axis map and names that
     * onViewCreated's spinners depend on.
     */
    public static final class JoystickPropertyDialog extends ControlEditorDialog {
        public static final Companion companion = new Companion(null);
        /**
         * Only cleared here, by clearCaches.
         */
        private HashMap cache;

        /**
         * Does nothing unless an activity is attached and the bound control is a JoystickControl.
         * All listeners capture that joystick and the root view.
         */
        @Override
        public void onViewCreated(final View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                final ControlView control = this.getControl();
                final JoystickControl joystick;
                if (control instanceof JoystickControl) {
                    joystick = (JoystickControl)control;
                } else {
                    joystick = null;
                }

                if (joystick != null) {
                    // Remove detaches the joystick only when its parent is an MRatioLayout, and
                    // dismisses the dialog in every case.
                    view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            ViewParent parent = joystick.getParent();
                            MRatioLayout layout;
                            if (!(parent instanceof MRatioLayout)) {
                                layout = null;
                            } else {
                                layout = (MRatioLayout)parent;
                            }

                            if (layout != null) {
                                layout.removeView(joystick);
                            }

                            JoystickControl.JoystickPropertyDialog.this.dismiss();
                        }
                    });
                    View xAxisView = view.findViewById(R.id.x_axis_spinner);
                    final Spinner xAxisSpinner = (Spinner)xAxisView;
                    xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            List<String> names = JoystickControl.JoystickPropertyDialog.this.getAxisNames();
                            String name = names != null ? names.get(position) : null;
                            Integer type;
                            Map<String, Integer> map = JoystickControl.JoystickPropertyDialog.this.getAxisMap();
                            if (map != null) {
                                type = map.get(name);
                            } else {
                                type = null;
                            }

                            if (type != null) {
                                int i = type;
                                joystick.setXAxisType(i);
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    final Spinner yAxisSpinner = (Spinner)view.findViewById(R.id.y_axis_spinner);
                    yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            List<String> names = JoystickControl.JoystickPropertyDialog.this.getAxisNames();
                            String name = names != null ? names.get(position) : null;
                            Integer type;
                            Map<String, Integer> map = JoystickControl.JoystickPropertyDialog.this.getAxisMap();
                            if (map != null) {
                                type = map.get(name);
                            } else {
                                type = null;
                            }

                            if (type != null) {
                                int i = type;
                                joystick.setYAxisType(i);
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    List axisList = this.getAxisNames();
                    SpinnerAdapter adapter;
                    if (axisList != null) {
                        // Each adapter receives the opposite spinner in its linked list. The same
                        // axis name list backs both spinners, so positions line up with
                        // getAxisNames.
                        final Context context = activity;
                        List xLinked = new ArrayList();
                        xLinked.add(yAxisSpinner);
                        adapter = new ControlEditorDialog.AxisSpinnerAdapter(context, axisList, xLinked);
                        xAxisSpinner.setAdapter(adapter);
                        List yLinked = new ArrayList();
                        yLinked.add(xAxisSpinner);
                        adapter = new ControlEditorDialog.AxisSpinnerAdapter(context, axisList, yLinked);
                        yAxisSpinner.setAdapter(adapter);
                    }

                    String xAxisName = this.findAxisName(joystick.getXAxisType());
                    if (xAxisName != null) {
                        // Preselects the saved axis. This can fire onItemSelected, which writes
                        // the same code back.
                        xAxisSpinner.setSelection(this.indexOfAxis(xAxisName));
                    }

                    String yAxisName = this.findAxisName(joystick.getYAxisType());
                    if (yAxisName != null) {
                        yAxisSpinner.setSelection(this.indexOfAxis(yAxisName));
                    }

                    final RadioButton radioButtonBtn = (RadioButton)view.findViewById(R.id.type_button);
                    // Click listeners act only when the button ends up checked. Programmatic
                    // setChecked below does not trigger them, which is why applyInputType is
                    // called explicitly afterwards.
                    radioButtonBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (radioButtonBtn.isChecked()) {
                                JoystickControl.JoystickPropertyDialog.this.applyInputType(true, view, joystick);
                            }

                        }
                    });
                    final RadioButton radioButtonAxis = (RadioButton)view.findViewById(R.id.type_axis);
                    radioButtonAxis.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (radioButtonAxis.isChecked()) {
                                JoystickControl.JoystickPropertyDialog.this.applyInputType(false, view, joystick);
                            }

                        }
                    });
                    final TextView upKeyStroke = (TextView)view.findViewById(R.id.up_keystroke);
                    // The label shows the down input at index 0. String.valueOf prints "null" when
                    // the list is absent.
                    List<DeviceInput> upList = joystick.getDownInputList();
                    upKeyStroke.setText(String.valueOf(upList != null ? upList.get(0) : null));
                    upKeyStroke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View it) {
                            FragmentManager fragmentManager = JoystickControl.JoystickPropertyDialog.this.getFragmentManager();
                            if (fragmentManager != null) {
                                // Picking a device input replaces slot 0 in both the down and up
                                // lists together, keeping press and release paired, then refreshes
                                // the clicked label.
                                ControlEditorDialog.InputTypeFragment.Companion.newInstance(new ControlEditorDialog.InputTypeFragment.InputsListener() {
                                    @Override
                                    public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                        List<DeviceInput> list = joystick.getDownInputList();
                                        if (list != null) {
                                            list.set(0, downInput);
                                        }

                                        list = joystick.getUpInputList();
                                        if (list != null) {
                                            list.set(0, upInput);
                                        }

                                        TextView textView = (TextView)(!(it instanceof TextView) ? null : it);
                                        if (textView != null) {
                                            List<DeviceInput> downList = joystick.getDownInputList();
                                            textView.setText(String.valueOf(downList != null ? downList.get(0) : null));
                                        }

                                    }
                                }).show(fragmentManager, "input_devices_selector_dlg");
                            }

                        }
                    });
                    final TextView downKeyStroke = (TextView)view.findViewById(R.id.down_keystroke);
                    List<DeviceInput> dowList = joystick.getDownInputList();
                    // Slot 1 is the down direction, matching the sectors around +π/2 in
                    // isInTopRight.
                    downKeyStroke.setText(String.valueOf(dowList != null ? dowList.get(1) : null));
                    downKeyStroke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View it) {
                            FragmentManager fragmentManager = JoystickControl.JoystickPropertyDialog.this.getFragmentManager();
                            if (fragmentManager != null) {
                                ControlEditorDialog.InputTypeFragment.Companion.newInstance(new ControlEditorDialog.InputTypeFragment.InputsListener() {
                                    @Override
                                    public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                        List<DeviceInput> list = joystick.getDownInputList();
                                        if (list != null) {
                                            list.set(1, downInput);
                                        }

                                        list = joystick.getUpInputList();
                                        if (list != null) {
                                            list.set(1, upInput);
                                        }

                                        TextView textView = (TextView)(!(it instanceof TextView) ? null : it);
                                        if (textView != null) {
                                            List<DeviceInput> downList = joystick.getDownInputList();
                                            textView.setText(String.valueOf(downList != null ? downList.get(1) : null));
                                        }

                                    }
                                }).show(fragmentManager, "input_devices_selector_dlg");
                            }

                        }
                    });
                    final TextView leftKeyStroke = (TextView)view.findViewById(R.id.left_keystroke);
                    List<DeviceInput> leftList = joystick.getDownInputList();
                    // Slot 2 is the left direction, matching the sectors around π.
                    leftKeyStroke.setText(String.valueOf(leftList != null ? leftList.get(2) : null));
                    leftKeyStroke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View it) {
                            FragmentManager fragmentManager = JoystickControl.JoystickPropertyDialog.this.getFragmentManager();
                            if (fragmentManager != null) {
                                ControlEditorDialog.InputTypeFragment.Companion.newInstance(new ControlEditorDialog.InputTypeFragment.InputsListener() {
                                    @Override
                                    public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                        List<DeviceInput> list = joystick.getDownInputList();
                                        if (list != null) {
                                            list.set(2, downInput);
                                        }

                                        list = joystick.getUpInputList();
                                        if (list != null) {
                                            list.set(2, upInput);
                                        }

                                        TextView textView = (TextView)(!(it instanceof TextView) ? null : it);
                                        if (textView != null) {
                                            List<DeviceInput> downList = joystick.getDownInputList();
                                            textView.setText(String.valueOf(downList != null ? downList.get(2) : null));
                                        }

                                    }
                                }).show(fragmentManager, "input_devices_selector_dlg");
                            }

                        }
                    });
                    final TextView rightKeyStroke = (TextView)view.findViewById(R.id.right_keystroke);
                    List<DeviceInput> rightList = joystick.getDownInputList();
                    // Slot 3 is the right direction, matching the sectors around 0.
                    rightKeyStroke.setText(String.valueOf(rightList != null ? rightList.get(3) : null));
                    rightKeyStroke.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(final View it) {
                            FragmentManager fragmentManager = JoystickControl.JoystickPropertyDialog.this.getFragmentManager();
                            if (fragmentManager != null) {
                                ControlEditorDialog.InputTypeFragment.Companion.newInstance(new ControlEditorDialog.InputTypeFragment.InputsListener() {
                                    @Override
                                    public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                        List<DeviceInput> list = joystick.getDownInputList();
                                        if (list != null) {
                                            list.set(3, downInput);
                                        }

                                        list = joystick.getUpInputList();
                                        if (list != null) {
                                            list.set(3, upInput);
                                        }

                                        TextView textView = (TextView)(!(it instanceof TextView) ? null : it);
                                        if (textView != null) {
                                            List<DeviceInput> downList = joystick.getDownInputList();
                                            textView.setText(String.valueOf(downList != null ? downList.get(3) : null));
                                        }

                                    }
                                }).show(fragmentManager, "input_devices_selector_dlg");
                            }

                        }
                    });
                    // Reflects the saved mode. Anything other than "button" checks the axis
                    // option, and applyInputType then stores "axis" on the joystick.
                    if ("button".equals(joystick.getInputType())) {
                        radioButtonBtn.setChecked(true);
                    } else {
                        radioButtonAxis.setChecked(true);
                    }

                    this.applyInputType(radioButtonBtn.isChecked(), view, joystick);
                    this.syncAxisSliders(view);
                    this.syncSizeSliders(view);
                }
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.joystick_property, container, false);
            this.bindSizeSliders(view);
            this.bindAxisSliders(view);
            Map<String, Integer> axisNameMap = new HashMap();
            this.setAxisMap(axisNameMap);
            List<String> axisNames = new ArrayList();
            this.setAxisNames(axisNames);
            Context context = this.getContext();
            if (context != null) {
                ControlEditorDialog.Companion.populateAxes(context, axisNameMap, axisNames);
            }

            return view;
        }

        @Override
        public void clearCaches() {
            HashMap cache = this.cache;
            if (cache != null) {
                cache.clear();
            }

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Runs after the parent's teardown so the cache map is emptied each time the view is
            // destroyed.
            this.clearCaches();
        }

        // shows the button panel or the axis panel and stores the chosen mode
        private final void applyInputType(boolean selectButton, View view, JoystickControl joystick) {
            View panel;
            if (selectButton) {
                joystick.setInputType("button");
                panel = view.findViewById(R.id.buttons);
                if (panel != null) {
                    panel.setVisibility(0);
                }

                panel = view.findViewById(R.id.axises);
                if (panel != null) {
                    panel.setVisibility(8);
                }
            } else {
                joystick.setInputType("axis");
                panel = view.findViewById(R.id.buttons);
                if (panel != null) {
                    panel.setVisibility(8);
                }

                panel = view.findViewById(R.id.axises);
                if (panel != null) {
                    panel.setVisibility(0);
                }
            }

        }

        public static final class Companion {
            /**
             * Builds the dialog with an empty arguments bundle and normal style on the app dialog
             * theme. The control is set directly on the instance, not stored in the arguments.
             */
            public final JoystickControl.JoystickPropertyDialog newInstance(ControlView mControl) {
                Bundle bundle = new Bundle();
                JoystickControl.JoystickPropertyDialog dialog = new JoystickControl.JoystickPropertyDialog();
                dialog.setArguments(bundle);
                dialog.setStyle(0, R.style.AppTheme_Dialog);
                dialog.setControl(mControl);
                return dialog;
            }

            private Companion() {
            }

            public Companion(DefaultConstructorMarker constructorMarker) {
                this();
            }
        }
    }

    /**
     * Holds no state. The public constructor taking a marker delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
