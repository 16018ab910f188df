/*
 * Turns a view into an on-screen input control that is placed by fractions of its MRatioLayout
 * parent and sends its bound inputs to report and sender objects held in static fields, so every
 * control feeds the same keyboard, gamepad, pointer, consumer, helper and camera state. Down and
 * up input lists are merged by combineDownUpInputs and mergeRepeatedInputs, which pass each item
 * to sendInput; sendInput picks a handler by the item's type code. While the parent has ratio mode
 * on, the view draws a dashed outline and a settings icon, takes every touch, can be dragged, and
 * reports drags and icon taps to one static ControlListener. The nested ControlEditorDialog edits
 * a control's position, size and input binding. It opens a chain of pickers (InputTypeFragment,
 * then a gamepad, axis or activity picker) that return a down/up input pair through
 * InputsListener.
 */
package com.zenrimex.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrimex.core.R;
import com.zenrimex.input.ControlSender;
import com.zenrimex.input.ConsumerInput;
import com.zenrimex.input.CameraInput;
import com.zenrimex.input.DelayInput;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.EmptyInput;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.GamepadReport;
import com.zenrimex.input.HelperInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.input.KeyboardController;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.input.PointerSender;
import com.zenrimex.input.ShortcutSender;
import com.zenrimex.input.TrackPadInput;
import com.zenrimex.util.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * ViewGroup whose position and size are stored as fractions of the parent's size in relX, relY,
 * relWidth and relHeight, and turned into pixels by layoutByRatio. Its static fields are shared by
 * all instances and are also reached by the nested dialogs through ControlHelper.
 */
public class ControlView extends ViewGroup {
    /**
     * The single ControlHelper instance; nested fragments reach the static state through
     * ControlView.Companion.
     */
    public static final ControlHelper Companion = new ControlHelper();

    /**
     * Numeric id of this control; assignControlId takes it from the parent layout's running
     * counter.
     */
    private int controlId;
    public final int getControlId() {
        return controlId;
    }

    public final void setControlId(int controlId) {
       this.controlId = controlId;
    }


    /**
     * The report and sender objects below are static, so pressing any control updates one shared
     * state per input kind; sendInput chooses among them by the input's type code.
     */
    private static final KeyboardReport keyboardReport = new KeyboardReport(true);
    private static final KeyboardController cameraSender = new KeyboardController();
    private static final ControlSender helperSender = new ControlSender();
    private static final ShortcutSender consumerState = new ShortcutSender();
    /**
     * Gamepad state written both by sendInput for type 2 and by setAxisValue for axis codes 2 to
     * 13.
     */
    private static GamepadReport axisState = new GamepadReport();
    /**
     * Pointer state written by sendInput for type 0 and by setAxisValue for the absolute mouse
     * codes 14 to 17.
     */
    private static PointerSender sliderState = new PointerSender();
    /**
     * One listener for edit-mode drags and icon taps from every control; while it is null those
     * events go nowhere.
     */
    private static ControlView.ControlListener editListener;
    /**
     * Read by ControlHelper.vibrate before each buzz; starts out on.
     */
    private static boolean vibrationEnabled = true;
    /**
     * Set through ControlHelper.setVibration, which keeps an instance already present and asks the
     * system for one only while this is null.
     */
    private static Vibrator vibrator;
    /**
     * Drawing objects for the edit overlay are created on first use in dispatchDraw and then
     * reused by every control.
     */
    private static Paint dashPaint;
    private static Bitmap settingsIcon;
    /**
     * Rectangle reused for the icon; dispatchDraw resets it on each draw to the top-right quarter
     * of the canvas, the same area isInTopRight tests.
     */
    private static RectF settingsBounds;

    /**
     * Replaces the vibrator for every control; with null, vibrate does nothing because it checks
     * for it.
     */
    public static final void setVibrator(Vibrator newVibrator) {
        vibrator = newVibrator;
    }

    /**
     * A later call replaces the earlier listener for all controls; null stops edit callbacks.
     */
    public static final void setEditListener(ControlView.ControlListener listener) {
        editListener = listener;
    }

    public static final void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    /**
     * Returns the live shared report object itself, so callers see and change the state every
     * control writes.
     */
    public static final GamepadReport getAxisState() {
        return axisState;
    }

    /**
     * Returns the live pointer state shared by all controls, not a snapshot.
     */
    public static final PointerSender getSliderState() {
        return sliderState;
    }

    public static final ControlView.ControlListener getEditListener() {
        return editListener;
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public static final Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Where the finger touched inside the view on ACTION_DOWN in edit mode, used as the grab
     * offset while dragging; -1 means no drag is armed, which also marks a press on the settings
     * quarter.
     */
    private float touchDownX = -1.0F;
    private float touchDownY = -1.0F;
    /**
     * Fractions of the parent's width and height, where 0.5 means half the parent. Read by
     * layoutByRatio and changed by dragging and by the editor sliders.
     */
    private float relX;
    private float relY;
    private float relWidth;
    private float relHeight;


    /**
     * These accessors expose the fractional geometry under the M-prefixed names the editor dialog
     * uses.
     */
    public final float getMx() {
        return relX;
    }

    public final void setMx(float relX) {
        this.relX = relX;
    }

    public final float getMy() {
        return relY;
    }

    public final void setMy(float relY) {
        this.relY = relY;
    }

    public final float getMWidth() {
        return relWidth;
    }

    public final void setMWidth(float relWidth) {
        this.relWidth = relWidth;
    }

    public final float getMHeight() {
        return relHeight;
    }

    public final void setMHeight(float relHeight) {
        this.relHeight = relHeight;
    }

    // the top-right quarter holds the settings icon while editing
    private boolean isInTopRight(float x, float y) {
         // Integer division halves the size before comparing; for a 101-pixel-wide view the test
         // is x > 50.
         return x > getWidth() / 2 && y < getHeight() / 2;
    }


    /**
     * Routes one input to the shared handler for its type code. Each case also checks the concrete
     * class before casting, so an input whose code and class disagree is dropped; code 6 and any
     * unlisted code are ignored as well.
     */
    public final void sendInput(DeviceInput input) {
         Log.e("ds", "sendinput " + input);
         switch (input.getType()) {
            case 0:
               if (input instanceof TrackPadInput) {
                  sliderState.handleInput((TrackPadInput)input);
               }
               break;
            case 1:
               if (input instanceof KeyInput) {
                  keyboardReport.handleInput((KeyInput)input);
               }
               break;
            case 2:
               if (input instanceof GamePadInput) {
                  axisState.handleInput((GamePadInput)input);
               }
               break;
            case 3:
               if (input instanceof HelperInput) {
                  helperSender.sendHelperKey((HelperInput)input);
               }
               break;
            case 4:
               if (input instanceof ConsumerInput) {
                  consumerState.applyInput((ConsumerInput)input);
               }
               break;
            case 5:
               if (input instanceof CameraInput) {
                  cameraSender.sendKey((CameraInput)input);
               }
               break;
            // A DelayInput blocks the calling thread for its millisecond count, so later items in
            // the same list go out only after the pause; for example press, a 100 ms delay, then
            // release holds the key for about 100 ms.
            case 7:
               if (input instanceof DelayInput) {
                  try {
                     Thread.sleep(((DelayInput)input).getDelayMs());
                  } catch (InterruptedException e) {
                     // sneakyThrow never returns, and the throw keyword only satisfies the
                     // compiler; the InterruptedException leaves sendInput unchecked.
                     throw ControlView.<RuntimeException>sneakyThrow(e);
                  }
               }
               break;
            default:
               break;
         }
   }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown as it
        // is, whatever T the caller names.
        throw (T) thrown;
    }


    /**
     * Takes the parent's current counter as this id and moves the counter on by one; with a
     * counter of 5 this control gets id 5 and the layout moves to 6. Two controls numbered this
     * way on the same layout get different ids.
     */
    public final void assignControlId(MRatioLayout mRatioLayout) {
        this.controlId = mRatioLayout.getCurrentControlID();
        mRatioLayout.setCurrentControlID( this.controlId + 1);
    }

    /**
     * Writes a value in -1..1 directly into the shared gamepad or pointer state for one axis code,
     * using the codes AxisMapLoader assigns. Codes 8 to 13 repeat codes 2 to 7 with the sign
     * flipped; any other code changes nothing.
     */
    public final void setAxisValue(int axis, float value) {
        switch (axis) {
            case 2:
                // Triggers map -1..1 onto 1..255 and are then cast to byte: 1.0 gives 255, stored
                // as -1; 0 gives 128, stored as -128; -1 gives 1.
                axisState.setLeftTrigger((byte) (127 * value + 128));
                break;
            case 3:
                axisState.setRightTrigger((byte) (127 * value + 128));
                break;
            case 4:
                // Sticks scale to the short range and truncate toward zero: 1.0 gives 32767 and
                // -0.5 gives -16383.
                axisState.setLeftStickX((short) (32767 * value));
                break;
            case 5:
                axisState.setLeftStickY((short) (32767 * value));
                break;
            case 6:
                axisState.setRightStickX((short) (32767 * value));
                break;
            case 7:
                axisState.setRightStickY((short) (32767 * value));
                break;
            case 8:
                // Inverted trigger: 1.0 gives 127 * -1 + 128 = 1, the opposite end from code 2.
                axisState.setLeftTrigger((byte) (127 * -value + 128));
                break;
            case 9:
                axisState.setRightTrigger((byte) (127 * -value + 128));
                break;
            case 10:
                axisState.setLeftStickX((short) (32767 * -value));
                break;
            case 11:
                axisState.setLeftStickY((short) (32767 * -value));
                break;
            case 12:
                axisState.setRightStickX((short) (32767 * -value));
                break;
            case 13:
                axisState.setRightStickY((short) (32767 * -value));
                break;
            // 14..17: absolute mouse position, -1..1 mapped onto 0..65535
            case 14:
                // Value 0 gives 0.5 * 65535 = 32767.5, truncated to 32767; -1 gives 0 and 1 gives
                // 65535.
                sliderState.setDeltaX((int) ((value + 1) / 2.0 * 65535));
                break;
            case 15:
                sliderState.setDeltaY((int) ((value + 1) / 2.0 * 65535));
                break;
            case 16:
                // Inverted: value 1 gives 0 and -1 gives 65535, the mirror of codes 14 and 15.
                sliderState.setDeltaX((int) ((1 - value) / 2.0 * 65535));
                break;
            case 17:
                sliderState.setDeltaY((int) ((1 - value) / 2.0 * 65535));
                break;
            default:
                break;
        }

    }

    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
    }

    // a press that repeats one already held is preceded by its release
    public final void mergeRepeatedInputs(List<? extends DeviceInput> list) {
        // A null list sends nothing. filteredList is local, so held presses are tracked only
        // within this one call and each call starts with nothing held.
        if (list != null) {
            ArrayList<DeviceInput> filteredList = new ArrayList<>();
            // Each input is checked against the held list before it is sent, so list order decides
            // which later item counts as a repeat.
            for (DeviceInput linputs: list) {
                DeviceInput repeatedInput = null;
                for (DeviceInput it : filteredList) {
                    // A KeyInput repeats a held one when both action and value match; the release
                    // sent in its place is a KeyInput built with 1 and the same value.
                    if (it instanceof KeyInput && linputs instanceof KeyInput
                            && ((KeyInput) it).getAction() == ((KeyInput) linputs).getAction()
                            && ((KeyInput) it).getValue() == ((KeyInput) linputs).getValue()) {
                        repeatedInput = new KeyInput(1, ((KeyInput) linputs).getValue());
                        break;
                    }
                    // GamePadInputs must also share keyType; anything else moves on to the next
                    // held entry.
                    if (!(it instanceof GamePadInput) || !(linputs instanceof GamePadInput) || ((GamePadInput) it).getKeyType() != ((GamePadInput) linputs).getKeyType() || ((GamePadInput) it).getAction() != ((GamePadInput) linputs).getAction() || ((GamePadInput) it).getValue() != ((GamePadInput) linputs).getValue()) {
                        continue;
                    }
                    // The release uses action 1 in the three-argument form, the same shape
                    // GamepadButtonAdapter builds for a button's up input.
                    repeatedInput = new GamePadInput(((GamePadInput) linputs).getKeyType(), 1, ((GamePadInput) linputs).getValue());
                    break;
                }
                // The release goes out before the input itself, and a repeated press is not added
                // to the held list again, so the earlier entry keeps matching later repeats.
                // Example: three presses of A send press A, release A, press A, release A, press
                // A.
                if (repeatedInput != null) {
                    sendInput(repeatedInput);
                } else if (linputs instanceof KeyInput) {
                    // Only presses with action 0 are remembered; a release never enters the held
                    // list.
                    if (((KeyInput) linputs).getAction() == 0) {
                        filteredList.add(linputs);
                    }
                } else if (linputs instanceof GamePadInput) {
                    // For GamePadInput only keyType 1 presses are remembered, so axis and hat
                    // inputs never count as repeats.
                    if (((GamePadInput) linputs).getKeyType() == 1 && ((GamePadInput) linputs).getAction() == 0) {
                        filteredList.add(linputs);
                    }
                }
                // Every input in the list is sent, whether or not it repeated a held one.
                sendInput(linputs);
            }
        }

    }

    /**
     * Builds one list by index, taking the up input wherever the down slot holds an EmptyInput,
     * then sends it through mergeRepeatedInputs. Example: down [Empty, key X] and up [helper 1,
     * key X release] send helper 1 and then key X.
     */
    public final void combineDownUpInputs(List<? extends DeviceInput> downInputs, List<? extends DeviceInput> upInputs) {
        ArrayList<DeviceInput> mergedInputs = new ArrayList<>();
        // Only the common length is used and extra entries in the longer list are skipped;
        // KeyStrokeAdapter keeps the two lists in step.
        int count = downInputs.size() <= upInputs.size() ? downInputs.size() : upInputs.size();
        for (int i = 0; i < count; ++i) {
            mergedInputs.add(downInputs.get(i) instanceof EmptyInput ? upInputs.get(i) : downInputs.get(i));
        }
        mergeRepeatedInputs(mergedInputs);
    }

    /**
     * True only when the parent is an MRatioLayout with ratio mode on; a detached view or any
     * other parent counts as not editing.
     */
    public final boolean isEditing() {
        ViewParent parent = getParent();
        MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
        return layout != null ? layout.isRatioEnabled() : false;
    }

    /**
     * Applies the fractions again against the parent's current pixel size; the editor sliders call
     * it after changing a fraction. Does nothing without an MRatioLayout parent.
     */
    public final void refreshLayout() {
        ViewParent parent = getParent();
        MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
        if (layout != null) {
            layoutByRatio(layout.getWidth(), layout.getHeight());
        }
    }

    /**
     * Each product is truncated to int separately before right and bottom add position and size.
     * Example: a 1000x500 parent with fractions 0.2, 0.1, 0.1 and 0.2 gives left 200, top 50,
     * right 300, bottom 150.
     */
    public void layoutByRatio(int parentWidth, int parentHeight) {
        layout((int) (parentWidth * relX), (int) (parentHeight * relY), (int) (relWidth * parentWidth) + (int) (parentWidth * relX), (int) (relY * parentHeight) + (int) (parentHeight * relHeight));
    }

    public void bindFragmentManager(FragmentManager fragmentManager) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the edit overlay lands on top of them.
        super.dispatchDraw(canvas);
        if (isEditing()) {
            // dashed outline and a settings icon while editing
            Paint paint = dashPaint;
            // Built once and reused by every control: opaque white (-1), stroke only, 3 pixels
            // wide, dashes of 8 on and 8 off.
            if (paint == null) {
                paint = new Paint();
                paint.setColor(-1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0F);
                paint.setPathEffect(new DashPathEffect(new float[]{8.0F, 8.0F}, 1.0F));
            }
            dashPaint = paint;
            Paint outlinePaint = dashPaint;
            if (outlinePaint != null) {
                // Inset by 2 pixels because a stroke is centred on the rectangle's edge; a 3-pixel
                // stroke reaches 1.5 pixels outward and so stays inside the canvas.
                canvas.drawRect(2.0F, 2.0F, canvas.getWidth() - 2, canvas.getHeight() - 2, outlinePaint);
            }
            if (settingsIcon == null) {
                // Loaded from resources on the first edit-mode draw and kept in a static field for
                // every control after that.
                settingsIcon = BitmapHelper.Companion.loadBitmap(getContext(), R.drawable.ic_settings_white_24dp);
            }
            if (settingsBounds == null) {
                settingsBounds = new RectF();
            }
            RectF bounds = settingsBounds;
            if (bounds != null) {
                // The bounds follow the canvas on each draw, so a resized control still shows the
                // icon in its top-right quarter.
                bounds.set(canvas.getWidth() / 2, 0.0F, canvas.getWidth(), canvas.getHeight() / 2);
            }
            Bitmap icon = settingsIcon;
            RectF iconBounds = settingsBounds;
            if (icon != null && iconBounds != null) {
                // A null source rectangle scales the whole bitmap into the bounds; a null paint
                // draws with defaults.
                canvas.drawBitmap(icon, null, iconBounds, null);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In edit mode every event is consumed here and never reaches the children; outside edit
        // mode the normal dispatch runs.
        if (isEditing()) {
            if (event != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press in the settings quarter leaves the offsets at -1, so the
                        // matching up event reports the control instead of starting a drag.
                        if (!isInTopRight(event.getX(), event.getY())) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // no drag was started, so the touch hit the settings icon
                        if (touchDownX < 0 || touchDownY < 0) {
                            ControlListener listener = editListener;
                            if (listener != null) {
                                listener.onControlReleased(this);
                            }
                        }
                        // Both offsets go back to -1 so the next gesture starts fresh; a touch
                        // that began outside the settings quarter, dragged or not, never calls
                        // onControlReleased.
                        touchDownY = -1.0F;
                        touchDownX = touchDownY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only a gesture that began outside the settings quarter moves the view.
                        if (touchDownX > 0 && touchDownY > 0) {
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();
                            ViewParent parent = getParent();
                            MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
                            if (layout != null) {
                                int[] location = {0, 0};
                                layout.getLocationInWindow(location);
                                // The new fraction is the finger's raw position minus the grab
                                // offset and the parent's window position, divided by the parent
                                // size. Example: raw x 600, grab offset 50, parent at x 0 and 1000
                                // wide gives relX 0.55.
                                relX = (rawX - touchDownX - location[0]) / layout.getWidth();
                                relY = (rawY - touchDownY - location[1]) / layout.getHeight();
                                // Size fractions stay as they are; only the position moves, and
                                // the view is laid out again at once so it follows the finger.
                                layoutByRatio(layout.getWidth(), layout.getHeight());
                                ControlListener listener = editListener;
                                if (listener != null) {
                                    listener.onControlMoved(event);
                                }
                                break;
                            }
                            return super.onTouchEvent(event);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Returning true claims the whole gesture for this view while editing.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * What a control exposes to the editor: a down list and an up list that KeyStrokeAdapter keeps
     * equal in length and aligned by index, plus a script. bindControl opens in script mode when
     * the script is non-empty.
     */
    public interface InputBinding {
        List<DeviceInput> getDownInputs();

        String getScript();

        List<DeviceInput> getUpInputs();

        void setScript(String script);
    }

    /**
     * Receives edit-mode events from dispatchTouchEvent: onControlMoved on each drag step, and
     * onControlReleased when a touch that began on the settings quarter ends.
     */
    public interface ControlListener {
        void onControlMoved(MotionEvent event);

        void onControlSelected(ControlView control);

        void onControlReleased(ControlView control);
    }


    /**
     * Holds no state of its own and is reached through ControlView.Companion; its methods read and
     * write ControlView's static fields, so each change applies to every control.
     */
    public static final class ControlHelper {
        private ControlHelper() {
        }

        // raw report value of an axis; triggers are bytes, sticks are shorts
        private final int encodeAxis(int axis, float value) {
            int encoded;
            // Uses the same codes as setAxisValue but returns the encoded value instead of storing
            // it. Example: code 2 with 0.5 gives (int) 191.5 = 191, which as a byte is -65; code 2
            // with 0 gives -128; code 4 with 0.5 gives 16383. Any code not listed, -1 included,
            // gives 0.
            switch (axis) {
                case 2:
                case 3:
                    encoded = (byte) ((int) (value * 127 + 128));
                    return encoded;
                case 4:
                case 5:
                case 6:
                case 7:
                    encoded = (short) ((int) (value * 32767));
                    return encoded;
                case 8:
                case 9:
                    // Inverted trigger: 0.5 gives -63.5 + 128 = 64.5, truncated to 64.
                    encoded = (byte) ((int) (-value * 127 + 128));
                    return encoded;
                case 10:
                case 11:
                case 12:
                case 13:
                    encoded = (short) ((int) (-value * 32767));
                    return encoded;
                default:
                    encoded = 0;
            }

            return encoded;
        }

        public final GamepadReport getAxisState() {
            return ControlView.getAxisState();
        }

        /**
         * Keeps any vibrator already set and looks up the system service only when none is, so
         * later contexts do not replace it. The string is the platform's vibrator service name; a
         * result that is not a Vibrator leaves it null, and vibrate then does nothing.
         */
        public final void setVibration(Context context, boolean enable) {
            Vibrator vibrator = ControlView.getVibrator();
            if (vibrator == null) {
                Object systemService = context.getSystemService("vibrator");
                vibrator = systemService instanceof Vibrator ? (Vibrator) systemService : null;
            }
            ControlView.setVibrator(vibrator);
            ControlView.setVibrationEnabled(enable);
        }

        public final void setEditListener(com.zenrimex.controls.ControlView.ControlListener onEditModeListener) {
            ControlView.setEditListener(onEditModeListener);
        }

        /**
         * Reaches the same static field as setEditListener, going through the Companion instance.
         */
        public final void registerEditListener(com.zenrimex.controls.ControlView.ControlListener onEditModeListener) {
            Companion.setEditListener(onEditModeListener);
        }

        public final PointerSender getSliderState() {
            return ControlView.getSliderState();
        }

        public final com.zenrimex.controls.ControlView.ControlListener getEditListener() {
            return ControlView.getEditListener();
        }

        /**
         * Buzzes for 20 ms when vibration is on and a vibrator is set. On API 26 and later it uses
         * a one-shot effect with -1, the default amplitude; earlier versions use the duration-only
         * call.
         */
        public final void vibrate() {
            if (isVibrationEnabled()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    Vibrator currentVibrator = getVibrator();

                    if (currentVibrator != null ) {
                        currentVibrator.vibrate(VibrationEffect.createOneShot(20L , -1));
                    }
                } else {
                    Vibrator currentVibrator = getVibrator();

                    if (currentVibrator != null) {
                        currentVibrator.vibrate(20L);
                    }
                }
            }
        }
    }


    /**
     * Default geometry is the parent's top-left corner at a tenth of its width and height. Child
     * clipping is turned off so children can draw past this view's bounds.
     */
    public ControlView(Context context) {
        super(context);
        setClipChildren(false);

        this.relX = 0.0F;
        this.relY = 0.0F;
        this.relWidth = 0.1F;
        this.relHeight = 0.1F;
    }

    /**
     * Same as the one-argument constructor but with explicit fractions of the parent size for
     * position and size.
     */
    public ControlView( Context context, float mx, float my, float mWidth, float mHeight) {
        super(context);
        setClipChildren(false);

        this.relX = mx;
        this.relY = my;
        this.relWidth = mWidth;
        this.relHeight = mHeight;
    }

    /**
     * Dialog fragment that edits one ControlView: x, y, width and height through paired seek bars
     * and text fields, and the input binding through a script box or a key-stroke list. The slider
     * listeners write to whatever control is set at the moment they fire, so set control before
     * binding.
     */
    public static class ControlEditorDialog extends AppCompatDialogFragment {
        public static final AxisMapLoader Companion = new AxisMapLoader();
        /**
         * Control being edited; every slider callback skips its write while this is null.
         */
        private ControlView control;
        /**
         * Axis name to code table and the same names in display order, as filled by
         * AxisMapLoader.populateAxes; indexOfAxis and findAxisName search them.
         */
        private Map<String, Integer> axisMap;
        private List<String> axisNames;
        /**
         * Created by bindControl; the remove and edit handlers use it to turn a clicked row into
         * its adapter position.
         */
        private RecyclerView keyStrokeList;
        private KeyStrokeAdapter keyStrokeAdapter;
        private HashMap cache;

        public final ControlView getControl() {
            return control;
        }

        public final void setControl(ControlView control) {
            this.control = control;
        }

        protected final Map<String, Integer> getAxisMap() {
            return axisMap;
        }

        protected final void setAxisMap(Map<String, Integer> axisMap) {
            this.axisMap = axisMap;
        }

        protected final List<String> getAxisNames() {
            return axisNames;
        }

        protected final void setAxisNames(List<String> axisNames) {
            this.axisNames = axisNames;
        }

        public final RecyclerView getKeyStrokeList() {
            return keyStrokeList;
        }

        /**
         * Empties the cache map if one exists; onDestroyView calls it once the view is gone.
         */
        public void clearCaches() {
            HashMap cache = this.cache;
            if (cache != null) {
                cache.clear();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCaches();
        }

        /**
         * Copies the control's position into the sliders and text fields as whole percentages,
         * truncating: relX 0.257 shows 25. When bindAxisSliders has already run and the progress
         * changes, setProgress fires onProgressChanged with fromUser false, which writes 0.25 back
         * to the control and lays it out again.
         */
        public final void syncAxisSliders(View view) {
            ControlView control = this.control;
            if (control != null) {
                SeekBar seekBarX = (SeekBar) view.findViewById(R.id.sb_x);
                SeekBar seekBarY = (SeekBar) view.findViewById(R.id.sb_y);
                EditText xEditText = (EditText) view.findViewById(R.id.x_value);
                EditText yEditText = (EditText) view.findViewById(R.id.y_value);
                int xProgress = (int) (control.getMx() * 100);
                seekBarX.setProgress(xProgress);
                xEditText.setText(String.valueOf(xProgress));
                int yProgress = (int) (control.getMy() * 100);
                seekBarY.setProgress(yProgress);
                yEditText.setText(String.valueOf(yProgress));
            }
        }

        /**
         * Same as syncAxisSliders for width and height, including the write-back of the truncated
         * percentage when the listeners are already attached.
         */
        public final void syncSizeSliders(View view) {
            ControlView control = this.control;
            if (control != null) {
                SeekBar seekBarWidth = (SeekBar) view.findViewById(R.id.sb_width);
                SeekBar seekBarHeight = (SeekBar) view.findViewById(R.id.sb_height);
                EditText widthEditText = (EditText) view.findViewById(R.id.width_value);
                EditText heightEditText = (EditText) view.findViewById(R.id.height_value);
                int widthProgress = (int) (control.getMWidth() * 100);
                seekBarWidth.setProgress(widthProgress);
                widthEditText.setText(String.valueOf(widthProgress));
                int heightProgress = (int) (control.getMHeight() * 100);
                seekBarHeight.setProgress(heightProgress);
                heightEditText.setText(String.valueOf(heightProgress));
            }

        }

        /**
         * Wires each position slider to its text field in both directions and to the control. Both
         * sliders run from 0 to 100, one step per percent of the parent's size.
         */
        public final void bindAxisSliders(final View view) {
            final SeekBar seekBarX = (SeekBar) view.findViewById(R.id.sb_x);
            final SeekBar seekBarY = (SeekBar) view.findViewById(R.id.sb_y);
            seekBarX.setMax(100);
            seekBarY.setMax(100);
            seekBarX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    View dialogView = ControlEditorDialog.this.getView();
                    if (dialogView != null) {
                        // The text is set only for user drags. When the text field moves the
                        // slider, the callback comes back with fromUser false and does not set the
                        // text again, which keeps the two listeners from feeding each other.
                        if (fromUser) {
                            ((EditText) dialogView.findViewById(R.id.x_value)).setText(String.valueOf(progress));
                        }

                        ControlView control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            // Progress 37 becomes relX 0.37, and refreshLayout then moves the view
                            // inside its parent at once.
                            control.setMx((float) progress / 100.0F);
                        }

                        control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            control.refreshLayout();
                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(R.id.x_value)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a non-empty, all-digit string no larger than the slider maximum moves
                    // the slider; an empty field, a minus sign or 150 leaves it where it is.
                    if (s.length() > 0 && TextUtils.isDigitsOnly(s)) {
                        int pos = Integer.parseInt(s.toString());
                        if (pos <= seekBarX.getMax()) {
                            seekBarX.setProgress(pos);
                        }
                    }

                }
            });
            // The vertical position follows the same two-way pattern, writing relY and finding its
            // text field through the captured view.
            seekBarY.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (ControlEditorDialog.this.getView() != null) {
                        if (fromUser) {
                            ((EditText) view.findViewById(R.id.y_value)).setText(String.valueOf(progress));
                        }

                        ControlView control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            control.setMy((float) progress / 100.0F);
                        }

                        control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            control.refreshLayout();
                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(R.id.y_value)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0 && TextUtils.isDigitsOnly(s)) {
                        int pos = Integer.parseInt(s.toString());
                        if (pos <= seekBarY.getMax()) {
                            seekBarY.setProgress(pos);
                        }
                    }

                }
            });

        }

        /**
         * Same two-way wiring as bindAxisSliders for width and height; a width of 25 makes the
         * control a quarter of the parent's width.
         */
        public final void bindSizeSliders(final View view) {
            final SeekBar seekBarWidth = (SeekBar) view.findViewById(R.id.sb_width);
            final SeekBar seekBarHeight = (SeekBar) view.findViewById(R.id.sb_height);
            seekBarWidth.setMax(100);
            seekBarHeight.setMax(100);
            seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (ControlEditorDialog.this.getView() != null) {
                        if (fromUser) {
                            ((EditText) view.findViewById(R.id.width_value)).setText(String.valueOf(progress));
                        }

                        ControlView control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            // Width 40 becomes relWidth 0.4; refreshLayout applies it right away
                            // while the dialog is open.
                            control.setMWidth((float) progress / 100.0F);
                        }

                        control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            control.refreshLayout();
                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(R.id.width_value)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same digit and range check as the position fields, so only 0 to 100 reaches
                    // the slider.
                    if (s.length() > 0 && TextUtils.isDigitsOnly(s)) {
                        int pos = Integer.parseInt(s.toString());
                        if (pos <= seekBarWidth.getMax()) {
                            seekBarWidth.setProgress(pos);
                        }
                    }

                }
            });
            // The height slider follows the same pattern and finds its text field through the
            // current dialog view.
            seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    View dialogView = ControlEditorDialog.this.getView();
                    if (dialogView != null) {
                        if (fromUser) {
                            ((EditText) dialogView.findViewById(R.id.height_value)).setText(String.valueOf(progress));
                        }

                        ControlView control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            control.setMHeight((float) progress / 100.0F);
                        }

                        control = ControlEditorDialog.this.getControl();
                        if (control != null) {
                            control.refreshLayout();
                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(R.id.height_value)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0 && TextUtils.isDigitsOnly(s)) {
                        int pos = Integer.parseInt(s.toString());
                        if (pos <= seekBarHeight.getMax()) {
                            seekBarHeight.setProgress(pos);
                        }
                    }

                }
            });
        }

        /**
         * Sets up the switch between script and key strokes and the key-stroke list for an
         * InputBinding; it does nothing until the fragment is attached to an activity. Both radio
         * listeners are attached before the first setChecked call, so that call already applies
         * the right visibility.
         */
        public final void bindControl(final View view, final InputBinding control) {
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                RadioButton radioStroke = (RadioButton) view.findViewById(R.id.ra_key_strokes);
                RadioButton radioScript = (RadioButton) view.findViewById(R.id.ra_key_scripts);
                EditText scriptEdit = (EditText) view.findViewById(R.id.script);
                scriptEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit is written to the binding at once, including the text set
                        // below when a script already exists.
                        control.setScript(s.toString());
                    }
                });
                radioScript.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Script mode hides the add button and the list and shows the script box;
                        // INVISIBLE keeps their space in the layout, so nothing shifts when
                        // switching.
                        if (isChecked) {
                            view.findViewById(R.id.add).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.keyStrokes).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.script).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.add).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.keyStrokes).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.script).setVisibility(View.INVISIBLE);
                        }

                    }
                });
                radioStroke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            view.findViewById(R.id.add).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.keyStrokes).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.script).setVisibility(View.INVISIBLE);
                        } else {
                            view.findViewById(R.id.add).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.keyStrokes).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.script).setVisibility(View.VISIBLE);
                        }

                    }
                });
                // A null or empty script starts in key-stroke mode; otherwise script mode opens
                // with the script copied into the box.
                CharSequence script = control.getScript();
                if (script == null || script.length() == 0) {
                    radioStroke.setChecked(true);
                } else {
                    radioScript.setChecked(true);
                    String currentScript = control.getScript();
                    if (currentScript != null) {
                        scriptEdit.setText(currentScript);
                    }
                }

                this.keyStrokeList = (RecyclerView) view.findViewById(R.id.keyStrokes);
                RecyclerView list = this.keyStrokeList;
                if (list != null) {
                    // Constant 1 is vertical orientation, not reversed; the divider below uses the
                    // same orientation value.
                    list.setLayoutManager(new LinearLayoutManager(activity, 1, false));
                }

                RecyclerView decoratedList = this.keyStrokeList;
                if (decoratedList != null) {
                    decoratedList.addItemDecoration(new DividerItemDecoration(activity, 1));
                }

                // The adapter works on the binding's own lists, so adding or removing rows changes
                // the control's inputs directly.
                this.keyStrokeAdapter = new KeyStrokeAdapter(control);
                RecyclerView adapterList = this.keyStrokeList;
                if (adapterList != null) {
                    adapterList.setAdapter(this.keyStrokeAdapter);
                }
            }

        }


        /**
         * Returns the position of the name in axisNames, compared with equals, for selecting a
         * spinner entry. An unknown name returns the list size, one past the last entry; with
         * three names it gives 3. A null list gives 0.
         */
        public final int indexOfAxis(String axisString) {
            int index = 0;
            List<String> axisNames = this.axisNames;
            if (axisNames != null) {
                Iterator<String> iterator = axisNames.iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    if (axisString.equals(name)) {
                        return index;
                    }
                    ++index;
                }
            }

            return index;
        }

        /**
         * Reverse lookup from axis code to display name by scanning the map; returns null when no
         * entry has that code. If two names share a code, the one returned follows the map's
         * iteration order.
         */
        public final String findAxisName(int axis) {
            Map<String, Integer> axisMap = this.axisMap;
            if (axisMap != null) {
                for (Map.Entry<String, Integer> entry : axisMap.entrySet()) {
                    if (entry.getValue().intValue() == axis) {
                        return entry.getKey();
                    }
                }
            }

            return null;
        }

        /**
         * Spinner adapter over axis names that greys out entries already chosen in other spinners.
         * getItem returns null and getItemId 0, so the choice is read by position, as
         * AxisInputFragment does.
         */
        public static final class AxisSpinnerAdapter extends BaseAdapter {
            private Context context;
            private List<String> axisNames;
            private List<? extends Spinner> axisSpinners;

            /**
             * The spinner list may be null; isEnabled then only tests whether a position is the
             * last one.
             */
            public AxisSpinnerAdapter(Context context, List<String> axisesStringList, List<? extends Spinner> axisSpinners) {
                super();
                this.context = context;
                this.axisNames = axisesStringList;
                this.axisSpinners = axisSpinners;
            }

            @Override
            public int getCount() {
                return this.axisNames.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    // Rows are inflated without a parent and reused when the spinner passes one
                    // back; text and enabled state are set again on every call, so a reused row
                    // never keeps its old state.
                    view = LayoutInflater.from(this.context).inflate(R.layout.popup_listitem, null);
                }
                else {
                    view = convertView;
                }
                TextView textView = (TextView) view.findViewById(R.id.popup_item);
                textView.setText(this.axisNames.get(position));
                // A row whose isEnabled is false is shown greyed, matching the adapter's refusal
                // of that entry.
                textView.setEnabled(isEnabled(position));
                return view;
            }

            // the last entry ("off") is disabled only when every spinner selects it,
            // any other entry is disabled once a spinner selects it
            @Override
            public boolean isEnabled(int position) {
                // enable stays 1 only if no spinner selects this position; disable stays 1 only if
                // every spinner does. Example with 6 entries and spinners on 0, 2 and 5: entry 2
                // is off, 3 is on, and 5 stays on because not every spinner selects it. Without a
                // spinner list both stay 1, so every entry but the last is on and the last is off.
                int enable = 1;
                int disable = 1;
                if (this.axisSpinners != null) {
                    for (Spinner it : this.axisSpinners) {
                        enable &= it.getSelectedItemPosition() != position ? 1 : 0;
                        disable &= it.getSelectedItemPosition() == position ? 1 : 0;
                    }
                }

                return (position != this.getCount() - 1 || disable == 0) && (position == this.getCount() - 1 || enable != 0);
            }
        }

        /**
         * Shows one row per down input plus a final add row. Tapping a row opens InputTypeFragment
         * and stores the chosen pair at that index; the remove button deletes that index from both
         * lists, so they stay aligned.
         */
        public final class KeyStrokeAdapter extends RecyclerView.Adapter {
            private InputBinding control;

            /**
             * The binding's lists are read again on each call, so changes made elsewhere show
             * after notifyDataSetChanged.
             */
            public KeyStrokeAdapter(InputBinding control) {
                this.control = control;
            }

            @Override
            public int getItemCount() {
                // Three down inputs give four rows, with the add row at position 3. With no
                // binding or no list the count is -1 + 1 = 0.
                InputBinding control = this.control;
                List<DeviceInput> downInputs;
                int size;
                if (control != null && (downInputs = control.getDownInputs()) != null) {
                    size = downInputs.size();
                } else {
                    size = -1;
                }
                return 1 + size;
            }

            public final InputBinding getControl() {
                return control;
            }

            /**
             * Inflates a row and attaches two listeners, remove on the remove button and edit on
             * the row itself. Both look up the position at click time, so recycled rows act on the
             * right index.
             */
            public KeyStrokeViewHolder createKeyStrokeHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.keystroke_list_item, parent, false);
                View removeButton = view.findViewById(R.id.remove);
                // The remove button carries its row view as tag, since only the row view has an
                // adapter position in the list.
                removeButton.setTag(view);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Object tag = v.getTag();
                        View itemView = tag instanceof View ? (View) tag : null;
                        if (itemView != null) {
                            RecyclerView list = ControlEditorDialog.this.getKeyStrokeList();
                            if (list != null) {
                                int index = list.getChildAdapterPosition(itemView);
                                InputBinding control = KeyStrokeAdapter.this.getControl();
                                if (control != null) {
                                    List<DeviceInput> downInputs = control.getDownInputs();
                                    if (downInputs != null) {
                                        InputBinding upControl = KeyStrokeAdapter.this.getControl();
                                        if (upControl != null) {
                                            List<DeviceInput> upInputs = upControl.getUpInputs();
                                            // The index check keeps the add row, whose index
                                            // equals the list size, from being removed; both lists
                                            // lose the same index together.
                                            if (upInputs != null && index < downInputs.size()) {
                                                downInputs.remove(index);
                                                upInputs.remove(index);
                                                // A full refresh redraws every row and moves the add
                                                // row up by one.
                                                KeyStrokeAdapter.this.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View clickedView) {
                        RecyclerView list = ControlEditorDialog.this.getKeyStrokeList();
                        if (list != null) {
                            // The index is taken now, so the chosen pair goes to the row that was
                            // tapped even though the picker answers later.
                            final int index = list.getChildAdapterPosition(clickedView);
                            InputTypeFragment inputTypeFragment = InputTypeFragment.Companion.newInstance(new InputTypeFragment.InputsListener() {
                                @Override
                                public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                                    InputBinding control = KeyStrokeAdapter.this.getControl();
                                    if (control != null) {
                                        List<DeviceInput> downInputs = control.getDownInputs();
                                        if (downInputs != null) {
                                            InputBinding upControl = KeyStrokeAdapter.this.getControl();
                                            if (upControl != null) {
                                                List<DeviceInput> upInputs = upControl.getUpInputs();
                                                if (upInputs != null) {
                                                    // The add row's index equals the list size, so a
                                                    // choice there appends to both lists; any other row
                                                    // is replaced in both lists at the same index.
                                                    if (index == downInputs.size()) {
                                                        downInputs.add(downInput);
                                                        upInputs.add(upInput);
                                                    } else {
                                                        downInputs.set(index, downInput);
                                                        upInputs.set(index, upInput);
                                                    }

                                                    // After an append the count grows by one, so a new
                                                    // add row appears below the new entry.
                                                    KeyStrokeAdapter.this.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            FragmentManager fragmentManager = ControlEditorDialog.this.getFragmentManager();
                            if (fragmentManager != null) {
                                // The tag names the picker in the fragment manager; without a
                                // manager nothing opens.
                                inputTypeFragment.show(fragmentManager, "input_devices_selector_dlg");
                            }

                        }
                    }
                });
                return new KeyStrokeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindKeyStrokeHolder((KeyStrokeViewHolder) holder, position);
            }

            // the row after the last input shows the add icon
            public void bindKeyStrokeHolder(KeyStrokeViewHolder holder, int position) {
                InputBinding control = this.control;
                if (control != null) {
                    List<DeviceInput> downInputs = control.getDownInputs();
                    // Rows are recycled, so both branches set the visibility of both the add icon
                    // and the item.
                    if (downInputs != null && downInputs.size() == position) {
                        holder.getKeyStrokeItem().setVisibility(View.INVISIBLE);
                        holder.getAddIcon().setVisibility(View.VISIBLE);
                        return;
                    }
                }
                holder.getKeyStrokeItem().setVisibility(View.VISIBLE);
                holder.getAddIcon().setVisibility(View.INVISIBLE);
                InputBinding downControl = this.control;
                List<DeviceInput> downInputs;
                DeviceInput input;
                if (downControl != null && (downInputs = downControl.getDownInputs()) != null) {
                    input = downInputs.get(position);
                } else {
                    input = null;
                }

                // an empty press shows its release input instead
                if (input instanceof EmptyInput) {
                    DeviceInput upInput = null;
                    InputBinding upControl = this.control;
                    if (upControl != null) {
                        List<DeviceInput> upInputs = upControl.getUpInputs();
                        if (upInputs != null) {
                            upInput = upInputs.get(position);
                        }
                    }
                    input = upInput;
                }

                // String.valueOf shows the input's toString text, or the text null when no input
                // was found.
                holder.getKeyStrokeText().setText(String.valueOf(input));

            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createKeyStrokeHolder(parent, viewType);
            }

            public final class KeyStrokeViewHolder extends RecyclerView.ViewHolder {
                private ImageView addIcon;
                private View keyStrokeItem;
                private TextView keyStrokeText;

                /**
                 * Looks up the add icon, the row container and the text once per holder, so
                 * binding does not search the view tree each time.
                 */
                public KeyStrokeViewHolder(View itemView) {
                    super(itemView);
                    View addView = itemView.findViewById(R.id.add);
                    this.addIcon = (ImageView) addView;
                    this.keyStrokeItem = itemView.findViewById(R.id.keyStrokeItem);
                    View textView = itemView.findViewById(R.id.keyStroke);
                    this.keyStrokeText = (TextView) textView;
                }

                public final ImageView getAddIcon() {
                    return this.addIcon;
                }

                public final View getKeyStrokeItem() {
                    return this.keyStrokeItem;
                }

                public final TextView getKeyStrokeText() {
                    return this.keyStrokeText;
                }
            }
        }

        /**
         * Plain dialog that asks for a pause in milliseconds and keeps the result as a DelayInput,
         * read with getInput after it closes; it stays null when cancelled.
         */
        static final class DelayInputDialog extends Dialog {
            private DeviceInput input;

            public DelayInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                // The string is the platform's layout inflater service name; if no LayoutInflater
                // comes back, the dialog is left without content.
                Object systemService = context.getSystemService("layout_inflater");

                LayoutInflater inflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
                if (inflater != null) {
                    final View view = inflater.inflate(R.layout.delay_input_dlg, null);
                    if (view != null) {
                        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                EditText delayEdit = (EditText) view.findViewById(R.id.delay_edit_text);
                                CharSequence text = delayEdit.getText();
                                // Only non-empty digit strings pass; a number too large for int is
                                // caught and ignored, and 0 is refused below, so the dialog stays
                                // open on any of these.
                                if (text.length() > 0 && TextUtils.isDigitsOnly(text)) {
                                    int delay;
                                    try {
                                        delay = Integer.parseInt(text.toString());
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    if (delay > 0) {
                                        // The input is stored before dismiss, so anything run when
                                        // the dialog closes already sees it.
                                        DelayInputDialog.this.setInput(new DelayInput((long) delay));
                                        DelayInputDialog.this.dismiss();
                                    }
                                }
                            }
                        });
                        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                DelayInputDialog.this.dismiss();
                            }
                        });
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height of the
                        // content.
                        this.addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }

            }

            public final DeviceInput getInput() {
                return this.input;
            }

            public final void setInput(DeviceInput deviceInput) {
                this.input = deviceInput;
            }
        }

        /**
         * Offers three buttons; each stores a TrackPadInput pair that differs only in the second
         * argument, 0 for down and 1 for up, with the third argument 0, 1 or 2 for left, middle
         * and right. Both stay null if the dialog closes without a choice.
         */
        static final class MouseInputDialog extends Dialog {
            private DeviceInput downInput;
            private DeviceInput upInput;

            public MouseInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                Object systemService = context.getSystemService("layout_inflater");

                LayoutInflater inflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
                if (inflater != null) {
                    View view = inflater.inflate(R.layout.mouse_input_dlg, null);
                    if (view != null) {
                        view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                MouseInputDialog.this.downInput = new TrackPadInput(0, 0, 0);
                                MouseInputDialog.this.upInput = new TrackPadInput(0, 1, 0);
                                MouseInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.middle).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                MouseInputDialog.this.downInput = new TrackPadInput(0, 0, 1);
                                MouseInputDialog.this.upInput = new TrackPadInput(0, 1, 1);
                                MouseInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                MouseInputDialog.this.downInput = new TrackPadInput(0, 0, 2);
                                MouseInputDialog.this.upInput = new TrackPadInput(0, 1, 2);
                                MouseInputDialog.this.dismiss();
                            }
                        });
                        this.addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }

            }

            public final DeviceInput getDownInput() {
                return this.downInput;
            }

            public final DeviceInput getUpInput() {
                return this.upInput;
            }
        }

        /**
         * Most entries store an EmptyInput as the down input and a HelperInput as the up input, so
         * combineDownUpInputs puts the helper command in place of the empty down slot. The mail
         * and calculator entries store a ConsumerInput press with ConsumerInput(0, 0) as its
         * release.
         */
        static final class HelperInputDialog extends Dialog {
            private DeviceInput downInput;
            private DeviceInput upInput;

            public HelperInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                Object systemService = context.getSystemService("layout_inflater");

                LayoutInflater inflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
                if (inflater != null) {
                    View view = inflater.inflate(R.layout.helper_input_dlg, null);
                    if (view != null) {
                        view.findViewById(R.id.this_pc).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(1);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.media_player).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(2);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.excel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(3);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.mail).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new ConsumerInput(128, 0);
                                HelperInputDialog.this.upInput = new ConsumerInput(0, 0);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.calculator).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new ConsumerInput(0, 1);
                                HelperInputDialog.this.upInput = new ConsumerInput(0, 0);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.sleep).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(6);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.hibernate).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(11);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.shut_down).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(12);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(4);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.lock_pc).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(10);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.shutoff_display).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(9);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.log_off).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                HelperInputDialog.this.downInput = new EmptyInput();
                                HelperInputDialog.this.upInput = new HelperInput(13);
                                HelperInputDialog.this.dismiss();
                            }
                        });
                        this.addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }

            }

            public final DeviceInput getDownInput() {
                return this.downInput;
            }

            public final DeviceInput getUpInput() {
                return this.upInput;
            }
        }

        /**
         * Each consumer entry sets a single power-of-two value in one argument of ConsumerInput, 1
         * to 64 in the first or 2 to 128 in the second, so no two entries share a bit, with
         * ConsumerInput(0, 0) as the release. The mic-mute entry instead uses an EmptyInput and
         * HelperInput pair.
         */
        static final class ConsumerInputDialog extends Dialog {
            private DeviceInput downInput;
            private DeviceInput upInput;

            public ConsumerInputDialog(Context context, int themeResId) {
                super(context, themeResId);
                Object systemService = context.getSystemService("layout_inflater");

                LayoutInflater inflater = systemService instanceof LayoutInflater ? (LayoutInflater) systemService : null;
                if (inflater != null) {
                    View view = inflater.inflate(R.layout.consumer_input_dlg, null);
                    if (view != null) {
                        view.findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(1, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.volume_up).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(2, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.volume_down).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(4, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.play_pause).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(8, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(16, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.previous_track).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(32, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.next_track).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(64, 0);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.mic_mute).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new EmptyInput();
                                ConsumerInputDialog.this.upInput = new HelperInput(8);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_search).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 2);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_home).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 4);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_favourite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 8);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_refresh).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 16);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_stop).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 32);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 64);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        view.findViewById(R.id.www_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                ConsumerInputDialog.this.downInput = new ConsumerInput(0, 128);
                                ConsumerInputDialog.this.upInput = new ConsumerInput(0, 0);
                                ConsumerInputDialog.this.dismiss();
                            }
                        });
                        this.addContentView(view, new WindowManager.LayoutParams(-1, -2));
                    }
                }

            }

            public final DeviceInput getDownInput() {
                return this.downInput;
            }

            public final DeviceInput getUpInput() {
                return this.upInput;
            }
        }

        /**
         * Dialog that lists 22 gamepad entries in a grid and, on a tap, passes a down/up pair to
         * its InputsListener and closes.
         */
        public static final class GamepadButtonsFragment extends DialogFragment {
            public static final GamepadButtonsFactory Companion = new GamepadButtonsFactory();
            private InputTypeFragment.InputsListener inputsListener;
            private RecyclerView buttonList;
            private GamepadButtonAdapter buttonAdapter;
            private HashMap cache;

            public final InputTypeFragment.InputsListener getInputsListener() {
                return this.inputsListener;
            }

            public final void setInputsListener(InputTypeFragment.InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            public final RecyclerView getButtonList() {
                return buttonList;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.gamepad_buttons_input_getter, container, false);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                this.buttonList = (RecyclerView) view.findViewById(R.id.button_list);
                // Three spans, with constant 1 meaning vertical scrolling.
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, 1);
                RecyclerView list = this.buttonList;
                if (list != null) {
                    list.setLayoutManager(layoutManager);
                }
                this.buttonAdapter = new GamepadButtonAdapter();
                RecyclerView adapterList = this.buttonList;
                if (adapterList != null) {
                    adapterList.setAdapter(this.buttonAdapter);
                }

            }

            public void clearCaches() {
                HashMap cache = this.cache;
                if (cache != null) {
                    cache.clear();
                }

            }

            @Override
            public void onDestroyView() {
                super.onDestroyView();
                this.clearCaches();
            }

            public static final class GamepadButtonsFactory {
                /**
                 * Builds the fragment with empty arguments, style 0 (normal) and the app dialog
                 * theme; the listener is kept only in a field, not in the arguments bundle.
                 */
                public final GamepadButtonsFragment newInstance(InputTypeFragment.InputsListener getInputsListener) {
                    Bundle args = new Bundle();
                    GamepadButtonsFragment fragment = new GamepadButtonsFragment();
                    fragment.setArguments(args);
                    fragment.setStyle(0, R.style.AppTheme_Dialog);
                    fragment.setInputsListener(getInputsListener);
                    return fragment;
                }

                private GamepadButtonsFactory() {
                }
            }

            public final class GamepadButtonAdapter extends RecyclerView.Adapter implements View.OnClickListener {

                @Override
                public int getItemCount() {
                    // Must stay equal to the cases in bindButtonHolder and onClick, which cover
                    // positions 0 to 21.
                    return 22;
                }

                public GamepadButtonViewHolder createButtonHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_pad_button, parent, false);
                    return new GamepadButtonViewHolder(view);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    bindButtonHolder((GamepadButtonViewHolder) holder, position);
                }

                /**
                 * Labels by position; a number in a label is one more than the button index
                 * onClick sends, so A(3) sends index 2.
                 */
                public void bindButtonHolder(GamepadButtonViewHolder holder, int position) {
                    switch(position) {
                        case 0:
                            holder.getButton().setText("A(3)");
                            break;
                        case 1:
                            holder.getButton().setText("B(2)");
                            break;
                        case 2:
                            holder.getButton().setText("X(4)");
                            break;
                        case 3:
                            holder.getButton().setText("Y(1)");
                            break;
                        case 4:
                            holder.getButton().setText("LB(5)");
                            break;
                        case 5:
                            holder.getButton().setText("RB(6)");
                            break;
                        case 6:
                            holder.getButton().setText("LT(Z-)");
                            break;
                        case 7:
                            holder.getButton().setText("RT(RZ-)");
                            break;
                        case 8:
                            holder.getButton().setText("Back(9)");
                            break;
                        case 9:
                            holder.getButton().setText("Start(10)");
                            break;
                        case 10:
                            holder.getButton().setText("Left Stick(11)");
                            break;
                        case 11:
                            holder.getButton().setText("Right Stick(12)");
                            break;
                        case 12:
                            holder.getButton().setText("POV UP");
                            break;
                        case 13:
                            holder.getButton().setText("POV Down");
                            break;
                        case 14:
                            holder.getButton().setText("POV Left");
                            break;
                        case 15:
                            holder.getButton().setText("POV Right");
                            break;
                        case 16:
                            holder.getButton().setText("7");
                            break;
                        case 17:
                            holder.getButton().setText("8");
                            break;
                        case 18:
                            holder.getButton().setText("13");
                            break;
                        case 19:
                            holder.getButton().setText("14");
                            break;
                        case 20:
                            holder.getButton().setText("15");
                            break;
                        case 21:
                            holder.getButton().setText("16");
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    return createButtonHolder(parent, viewType);
                }

                // maps a list position to a gamepad button, a trigger or a POV direction
                @Override
                public void onClick(View v) {
                    // The tag is the row view set by the view holder, and its adapter position
                    // picks the entry. Without the list the position is -1, nothing is sent and
                    // the dialog just closes.
                    Object tag = v.getTag();
                    int hatValue = -1;
                    View view = tag instanceof View ? (View) tag : null;
                    if (view != null) {
                        RecyclerView list = GamepadButtonsFragment.this.getButtonList();
                        int index = list != null ? list.getChildAdapterPosition(view) : -1;

                        InputTypeFragment.InputsListener listener;
                        // Numbered entries map to the label number minus one: Y(1) gives 0, B(2)
                        // gives 1, Back(9) gives 8 and "16" gives 15.
                        switch(index) {
                            case 0:
                                index = 2;
                                break;
                            case 1:
                                index = 1;
                                break;
                            case 2:
                                index = 3;
                                break;
                            case 3:
                                index = 0;
                                break;
                            case 4:
                                index = 4;
                                break;
                            case 5:
                                index = 5;
                                break;
                            case 6:
                                listener = GamepadButtonsFragment.this.getInputsListener();
                                if (listener != null) {
                                    // Triggers send an axis pair straight away: keyType 2 or 3,
                                    // the trigger codes setAxisValue uses, with -128 as the
                                    // release, the value encodeAxis gives for 0.
                                    DeviceInput downInput = new GamePadInput(2, 1);
                                    DeviceInput upInput = new GamePadInput(2, -128);
                                    listener.onInputsSelected(downInput, upInput);
                                }
                                // Index -1 with hatValue still -1 skips both branches below, since
                                // the pair was already sent.
                                index = -1;
                                break;
                            case 7:
                                listener = GamepadButtonsFragment.this.getInputsListener();
                                if (listener != null) {
                                    DeviceInput downInput = new GamePadInput(3, 1);
                                    DeviceInput upInput = new GamePadInput(3, -128);
                                    listener.onInputsSelected(downInput, upInput);
                                }
                                index = -1;
                                break;
                            case 8:
                                index = 8;
                                break;
                            case 9:
                                index = 9;
                                break;
                            case 10:
                                index = 10;
                                break;
                            case 11:
                                index = 11;
                                break;
                            case 12:
                                // POV entries send keyType 0 with a hat value and 0 on release.
                                hatValue = 1;
                                index = -1;
                                break;
                            case 13:
                                hatValue = 129;
                                index = -1;
                                break;
                            case 14:
                                hatValue = 193;
                                index = -1;
                                break;
                            case 15:
                                hatValue = 65;
                                index = -1;
                                break;
                            case 16:
                                index = 6;
                                break;
                            case 17:
                                index = 7;
                                break;
                            case 18:
                                index = 12;
                                break;
                            case 19:
                                index = 13;
                                break;
                            case 20:
                                index = 14;
                                break;
                            case 21:
                                index = 15;
                                break;
                            default:
                                index = -1;
                        }

                        // Buttons send keyType 1 with action 0 and then action 1, the shape
                        // mergeRepeatedInputs tracks for repeats.
                        if (index >= 0) {
                            InputTypeFragment.InputsListener buttonListener = GamepadButtonsFragment.this.getInputsListener();
                            if (buttonListener != null) {
                                DeviceInput downInput = new GamePadInput(1, 0, index);
                                DeviceInput upInput = new GamePadInput(1, 1, index);
                                buttonListener.onInputsSelected(downInput, upInput);
                            }
                        } else if (hatValue > 0) {
                            InputTypeFragment.InputsListener hatListener = GamepadButtonsFragment.this.getInputsListener();
                            if (hatListener != null) {
                                DeviceInput downInput = new GamePadInput(0, hatValue);
                                DeviceInput upInput = new GamePadInput(0, 0);
                                hatListener.onInputsSelected(downInput, upInput);
                            }
                        }

                        // The dialog closes after every tap, whether or not a listener was set.
                        GamepadButtonsFragment.this.dismiss();
                    }

                }

                public final class GamepadButtonViewHolder extends RecyclerView.ViewHolder {
                    private Button button;

                    public GamepadButtonViewHolder(View itemView) {
                        super(itemView);
                        View view = itemView.findViewById(R.id.button);
                        this.button = (Button) view;
                        // The button keeps its row as tag so onClick can get the adapter position;
                        // the adapter itself is the click listener for every button.
                        this.button.setTag(itemView);
                        this.button.setOnClickListener(GamepadButtonAdapter.this);
                    }

                    public final Button getButton() {
                        return this.button;
                    }
                }
            }
        }

        /**
         * Dialog that picks an axis by name and a value in -1..1, and returns a down/up pair in
         * which up is the encoded rest value of the same axis.
         */
        public static final class AxisInputFragment extends DialogFragment {
            public static final AxisInputFactory Companion = new AxisInputFactory();
            private InputTypeFragment.InputsListener inputsListener;
            /**
             * Current slider value; it stays 0 until the thumb moves, in which case down and up
             * are equal.
             */
            private float axisValue;
            private HashMap cache;
            private Map<String, Integer> axisMap;
            private List<String> axisNames;
            /**
             * Axis code from the spinner; it starts at 4, the code populateAxes gives the x axis.
             */
            private int selectedAxisType;


            public final InputTypeFragment.InputsListener getInputsListener() {
                return this.inputsListener;
            }

            public final void setInputsListener(InputTypeFragment.InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            public final Map<String, Integer> getAxisMap() {
                return this.axisMap;
            }

            public final List<String> getAxisNames() {
                return this.axisNames;
            }

            public final int getSelectedAxisType() {
                return this.selectedAxisType;
            }

            public final float getAxisValue() {
                return this.axisValue;
            }

            public final void setSelectedAxisType(int selectedAxisType) {
                this.selectedAxisType = selectedAxisType;
            }

            public final void setAxisValue(float axisValue) {
                this.axisValue = axisValue;
            }

            // slider position 0..100 to axis value -1..1
            private final float toAxisValue(int symbolic) {
                // Thumb 75 gives (75 - 50) / 50 = 0.5; thumb 0 gives -1.
                return (symbolic - 50.0F) / 50;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                Context context = this.getContext();
                if (context != null) {
                    // Fills the name table before the view exists, so onViewCreated can hand the
                    // names to the spinner.
                    ControlEditorDialog.Companion.populateAxes(context, this.axisMap, this.axisNames);
                }

                return inflater.inflate(R.layout.axis_input_getter, container, false);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                final TextView valueView = (TextView) view.findViewById(R.id.value);
                Spinner axisSpinner = (Spinner) view.findViewById(R.id.axis_spinner);
                axisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Name to code through the map; a name not in it falls back to 4. The last
                        // entry maps to -1.
                        String axisName = AxisInputFragment.this.getAxisNames().get(position);
                        Integer axisType = AxisInputFragment.this.getAxisMap().get(axisName);
                        AxisInputFragment.this.setSelectedAxisType(axisType != null ? axisType.intValue() : 4);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    List<String> axisNames = this.axisNames;
                    // No spinner list is passed, so AxisSpinnerAdapter.isEnabled disables the last
                    // entry and enables all others.
                    axisSpinner.setAdapter(new AxisSpinnerAdapter(activity, axisNames, null));
                }

                MultiSlider slider = (MultiSlider) view.findViewById(R.id.slider);
                // Only the middle thumb stays visible, and only thumb index 1 updates the value
                // below.
                slider.getThumb(0).setHidden(true);
                slider.getThumb(2).setHidden(true);
                slider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                    @Override
                    public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                    }

                    @Override
                    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int thumbValue) {
                        if (thumbIndex == 1) {
                            AxisInputFragment.this.setAxisValue(AxisInputFragment.this.toAxisValue(thumbValue));
                            // Shown as float text, such as 0.5 or -1.0.
                            valueView.setText(String.valueOf(AxisInputFragment.this.getAxisValue()));
                        }

                    }

                    @Override
                    public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                    }
                });
                view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        AxisInputFragment.this.dismiss();
                        // Example: x axis (4) at 0.5 sends GamePadInput(4, 16383) and releases
                        // with GamePadInput(4, 0); left trigger (2) at 0.5 sends -65 and releases
                        // with -128.
                        int downValue = ControlView.Companion.encodeAxis(AxisInputFragment.this.getSelectedAxisType(), AxisInputFragment.this.getAxisValue());
                        GamePadInput downInput = new GamePadInput(AxisInputFragment.this.getSelectedAxisType(), downValue);
                        int upValue = ControlView.Companion.encodeAxis(AxisInputFragment.this.getSelectedAxisType(), 0.0F);
                        GamePadInput upInput = new GamePadInput(AxisInputFragment.this.getSelectedAxisType(), upValue);
                        InputTypeFragment.InputsListener listener = AxisInputFragment.this.getInputsListener();
                        if (listener != null) {
                            listener.onInputsSelected(downInput, upInput);
                        }
                    }
                });
                view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        AxisInputFragment.this.dismiss();
                    }
                });
            }

            public void clearCaches() {
                HashMap cache = this.cache;
                if (cache != null) {
                    cache.clear();
                }

            }

            @Override
            public void onDestroyView() {
                super.onDestroyView();
                this.clearCaches();
            }

            /**
             * Tables start empty and are filled in onCreateView.
             */
            public AxisInputFragment() {
                this.axisMap = new HashMap<>();
                this.axisNames = new ArrayList<>();
                this.selectedAxisType = 4;
            }

            public static final class AxisInputFactory {
                public final AxisInputFragment newInstance(InputTypeFragment.InputsListener getInputsListener) {
                    Bundle args = new Bundle();
                    AxisInputFragment fragment = new AxisInputFragment();
                    fragment.setArguments(args);
                    fragment.setStyle(0, R.style.AppTheme_Dialog);
                    fragment.setInputsListener(getInputsListener);
                    return fragment;
                }

                private AxisInputFactory() {
                }
            }
        }

        /**
         * First picker in the chain, listing ten input kinds. The gamepad entry opens
         * GamepadButtonsFragment; the others start an activity for a result that comes back in
         * onActivityResult as a down/up pair for the InputsListener.
         */
        public static final class InputTypeFragment extends DialogFragment {
            public static final InputTypeFactory Companion = new InputTypeFactory();
            private InputsListener inputsListener;
            private HashMap cache;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.popup_list, container, false);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // -1 is RESULT_OK, and request code 0 is the one every activity here is started
                // with. The result must hold an inputs bundle with DeviceInput values under
                // downInput and upInput; a missing part returns before dismiss, so the picker
                // stays open.
                if (resultCode == -1 && requestCode == 0) {
                    if (data == null) {
                        return;
                    }

                    Bundle inputsBundle = data.getBundleExtra("inputs");
                    if (inputsBundle == null) {
                        return;
                    }

                    Serializable downSerializable = inputsBundle.getSerializable("downInput");
                    DeviceInput downInput = downSerializable instanceof DeviceInput ? (DeviceInput) downSerializable : null;
                    if (downInput == null) {
                        return;
                    }

                    Serializable upSerializable = inputsBundle.getSerializable("upInput");
                    DeviceInput upInput = upSerializable instanceof DeviceInput ? (DeviceInput) upSerializable : null;
                    if (upInput == null) {
                        return;
                    }

                    InputsListener listener = this.inputsListener;
                    if (listener != null) {
                        listener.onInputsSelected(downInput, upInput);
                    }
                }

                // Reached for results that are not OK and after a pair is delivered; the early
                // returns above skip it.
                this.dismiss();
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                ListView listView = (ListView) view.findViewById(R.id.list);
                 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                     @Override
                     public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                         Intent intent;
                         // Positions follow the order of the items built below, so adding or
                         // moving an entry means changing both places.
                         switch(position) {
                             case 0:
                                 // Position 0 opens the gamepad button picker in place of this dialog.
                                 FragmentManager fragmentManager = InputTypeFragment.this.getFragmentManager();
                                 if (fragmentManager != null) {
                                     GamepadButtonsFragment.Companion.newInstance(InputTypeFragment.this.getInputsListener()).show(fragmentManager, "gamepad_buttons_dlg");
                                 }
                                 InputTypeFragment.this.dismiss();
                                 return;
                             case 1:
                                 // Each activity opens with request code 0, and this dialog stays
                                 // up to receive the result.
                                 intent = new Intent(InputTypeFragment.this.getActivity(), AxisInputActivity.class);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 2:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), KeyboardInputActivity.class);
                                 // The keyboard activity gets a type extra of 0, 1 or 2 for the
                                 // typewriter, function and numeric entries, in list order.
                                 intent.putExtra("type", 0);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 3:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), KeyboardInputActivity.class);
                                 intent.putExtra("type", 1);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 4:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), KeyboardInputActivity.class);
                                 intent.putExtra("type", 2);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 5:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), MouseInputActivity.class);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 6:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), CameraInputActivity.class);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 7:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), ConsumerActivity.class);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 8:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), HelperInputActivity.class);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             case 9:
                                 intent = new Intent(InputTypeFragment.this.getActivity(), DelayInputActivity.class);
                                 InputTypeFragment.this.startActivityForResult(intent, 0);
                                 return;
                             default:
                                 // Any other position closes the picker without a choice.
                                 InputTypeFragment.this.dismiss();
                         }
                     }
                 });

                // Ten rows, each a map with a single text key, which SimpleAdapter binds into
                // popup_item.
                ArrayList<Map<String, String>> items = new ArrayList<>();
                Map<String, String> item = new HashMap<>();
                String text = this.getResources().getString(R.string.ms_title_joystick);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.axis);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.kb_typewriter);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.kb_function);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.kb_numeric);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.mouse);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.camera_uvc);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.media_web_browser);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.quick_launch_power);
                item.put("text", text);
                items.add(item);
                item = new HashMap<>();
                text = this.getResources().getString(R.string.duration);
                item.put("text", text);
                items.add(item);
                listView.setAdapter(new SimpleAdapter(this.getActivity(), items, R.layout.popup_listitem, new String[]{"text"}, new int[]{R.id.popup_item}));
            }

            public final void setInputsListener(InputsListener inputsListener) {
                this.inputsListener = inputsListener;
            }

            public final InputsListener getInputsListener() {
                return this.inputsListener;
            }

            public void clearCaches() {
                HashMap cache = this.cache;
                if (cache != null) {
                    cache.clear();
                }

            }

            @Override
            public void onDestroyView() {
                super.onDestroyView();
                this.clearCaches();
            }

            /**
             * Receives one chosen pair: what to send on press and what to send on release.
             */
            public interface InputsListener {
                void onInputsSelected(DeviceInput downInput, DeviceInput upInput);
            }

            public static final class InputTypeFactory {
                /**
                 * Builds the picker with empty arguments, style 0 and the app dialog theme; the
                 * listener is held only in a field and is passed on to the gamepad picker.
                 */
                public final InputTypeFragment newInstance(InputsListener getInputsListener) {
                    Bundle args = new Bundle();
                    InputTypeFragment fragment = new InputTypeFragment();
                    fragment.setArguments(args);
                    fragment.setStyle(0, R.style.AppTheme_Dialog);
                    fragment.setInputsListener(getInputsListener);
                    return fragment;
                }

                private InputTypeFactory() {
                }
            }
        }

        public static final class AxisMapLoader {
            /**
             * Appends each name to the list and maps it to its axis code: x 4, y 5, z 2, rotations
             * 6, 7 and 3, the inverted set 10, 11, 8, 12, 13 and 9, the four absolute mouse codes
             * 14 to 17, and the off entry -1 last, where AxisSpinnerAdapter.isEnabled treats it
             * specially. List order is spinner order. A second call on the same list appends the
             * names again, while the map only overwrites equal keys.
             */
            public final void populateAxes(Context context, Map<String, Integer> axisMap, List<String> axisesStringList) {
                String axis = context.getString(R.string.x_axis);
                axisMap.put(axis, 4);
                axisesStringList.add(axis);
                axis = context.getString(R.string.y_axis);
                axisMap.put(axis, 5);
                axisesStringList.add(axis);
                axis = context.getString(R.string.z_axis);
                axisMap.put(axis, 2);
                axisesStringList.add(axis);
                axis = context.getString(R.string.x_rotation);
                axisMap.put(axis, 6);
                axisesStringList.add(axis);
                axis = context.getString(R.string.y_rotation);
                axisMap.put(axis, 7);
                axisesStringList.add(axis);
                axis = context.getString(R.string.z_rotation);
                axisMap.put(axis, 3);
                axisesStringList.add(axis);
                axis = context.getString(R.string.ix_axis);
                axisMap.put(axis, 10);
                axisesStringList.add(axis);
                axis = context.getString(R.string.iy_axis);
                axisMap.put(axis, 11);
                axisesStringList.add(axis);
                axis = context.getString(R.string.iz_axis);
                axisMap.put(axis, 8);
                axisesStringList.add(axis);
                axis = context.getString(R.string.ix_rotation);
                axisMap.put(axis, 12);
                axisesStringList.add(axis);
                axis = context.getString(R.string.iy_rotation);
                axisMap.put(axis, 13);
                axisesStringList.add(axis);
                axis = context.getString(R.string.iz_rotation);
                axisMap.put(axis, 9);
                axisesStringList.add(axis);
                String abs_x = "Mouse abs X";
                axisMap.put(abs_x, 14);
                axisesStringList.add(abs_x);
                abs_x = "Mouse abs Y";
                axisMap.put(abs_x, 15);
                axisesStringList.add(abs_x);
                abs_x = "Mouse abs inverted X";
                axisMap.put(abs_x, 16);
                axisesStringList.add(abs_x);
                abs_x = "Mouse abs inverted Y";
                axisMap.put(abs_x, 17);
                axisesStringList.add(abs_x);
                axis = context.getString(R.string.off);
                axisMap.put(axis, -1);
                axisesStringList.add(axis);
            }

            private AxisMapLoader() {
            }
        }
    }
}
