package com.zenrimex.controls;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrimex.TestDevice;
import com.zenrimex.core.R;
import com.zenrimex.input.CameraInput;
import com.zenrimex.input.ConsumerInput;
import com.zenrimex.input.DelayInput;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.HelperInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.input.TrackPadInput;
import com.zenrimex.layout.ControllerScreensTest;
import com.zenrimex.layout.FunctionKeys;
import com.zenrimex.layout.LayoutBuildActivity;
import com.zenrimex.layout.NumericKeypad;
import com.zenrimex.layout.TypewriterKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The input pickers that the control editor starts for a result ("inputs" with "downInput"/"upInput"). */
@RunWith(RobolectricTestRunner.class)
public class InputPickersTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    private static <T extends Activity> T open(Class<T> picker, Intent intent) {
        T activity = Robolectric.buildActivity(picker, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static DeviceInput returned(Activity picker, String name) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Bundle inputs = shadowOf(picker).getResultIntent().getBundleExtra("inputs");
        return (DeviceInput) inputs.getSerializable(name);
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void keyboardPickerStartsTheKeyboardAndHandsItsKeyBack() {
        KeyboardInputActivity picker = open(KeyboardInputActivity.class, new Intent(app, KeyboardInputActivity.class));
        Intent started = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(TypewriterKeyboard.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("forResult", false));

        TypewriterKeyboard keyboard = Robolectric.buildActivity(TypewriterKeyboard.class, started).setup().visible().get();
        ControllerScreensTest.tap(keyboard, R.id.a);
        assertTrue(keyboard.isFinishing());

        shadowOf(picker).receiveResult(started, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());
        KeyInput down = (KeyInput) returned(picker, "downInput");
        KeyInput up = (KeyInput) returned(picker, "upInput");
        assertEquals(4, down.getValue());
        assertEquals(0, down.getAction());
        assertEquals(4, up.getValue());
        assertEquals(1, up.getAction());
    }

    @Test
    public void keyboardPickerTypeChoosesTheKeyboard() {
        Class<?>[] keyboards = {TypewriterKeyboard.class, FunctionKeys.class, NumericKeypad.class};
        for (int type = 0; type < 3; type++) {
            KeyboardInputActivity picker = open(KeyboardInputActivity.class,
                    new Intent(app, KeyboardInputActivity.class).putExtra("type", type));
            assertEquals(keyboards[type].getName(),
                    shadowOf(picker).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }

    @Test
    public void buttonDialogPickersReturnThePickedPair() {
        MouseInputActivity mouse = open(MouseInputActivity.class, new Intent(app, MouseInputActivity.class));
        click(R.id.right);
        assertEquals(2, ((TrackPadInput) returned(mouse, "downInput")).getValue());
        assertEquals(1, ((TrackPadInput) returned(mouse, "upInput")).getAction());

        ConsumerActivity consumer = open(ConsumerActivity.class, new Intent(app, ConsumerActivity.class));
        click(R.id.volume_up);
        assertEquals(2, ((ConsumerInput) returned(consumer, "downInput")).getValue0());
        assertEquals(0, ((ConsumerInput) returned(consumer, "upInput")).getValue0());

        HelperInputActivity helper = open(HelperInputActivity.class, new Intent(app, HelperInputActivity.class));
        click(R.id.shut_down);
        assertEquals(12, ((HelperInput) returned(helper, "upInput")).getHelperKey());
    }

    @Test
    public void delayPickerReturnsThePauseAndIgnoresZero() {
        DelayInputActivity delay = open(DelayInputActivity.class, new Intent(app, DelayInputActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.delay_edit_text);
        text.setText("0");
        click(R.id.ok);
        assertTrue(dialog.isShowing());
        text.setText("250");
        click(R.id.ok);
        assertEquals(250, ((DelayInput) returned(delay, "downInput")).getDelayMs());
        assertEquals(250, ((DelayInput) returned(delay, "upInput")).getDelayMs());
    }

    @Test
    public void cameraPickerRecordsPressAndRelease() {
        CameraInputActivity camera = open(CameraInputActivity.class, new Intent(app, CameraInputActivity.class));
        View zoomIn = ShadowDialog.getLatestDialog().findViewById(R.id.zoom_in);
        long t = SystemClock.uptimeMillis();
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        CameraInput down = (CameraInput) returned(camera, "downInput");
        assertEquals(CameraInput.ACTION_ZOOM, down.getAction());
        assertEquals(1, down.getValue());
        assertEquals(0, ((CameraInput) returned(camera, "upInput")).getValue());
    }

    @Test
    public void axisPickerReturnsTheAxisAndItsRestValue() {
        AxisInputActivity axis = open(AxisInputActivity.class, new Intent(app, AxisInputActivity.class));
        DialogFragment fragment = (DialogFragment) axis.getSupportFragmentManager().findFragmentByTag("axis_input_dlg");
        fragment.getDialog().findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
        GamePadInput up = (GamePadInput) returned(axis, "upInput");
        assertEquals(GamePadInput.KEY_TYPE_LEFTJOYSTICK_X, up.getKeyType());
        assertEquals(0, up.value);
        assertTrue(returned(axis, "downInput") instanceof GamePadInput);
    }

    /** The input type list, opened from the last entry of the button editor that a new button shows. */
    private static ListView inputTypes(LayoutBuildActivity editor) {
        shadowOf(getMainLooper()).idle();
        DialogFragment properties = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("btn_editor_dlg");
        RecyclerView strokes = properties.getDialog().findViewById(R.id.keyStrokes);
        strokes.getChildAt(strokes.getChildCount() - 1).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment types = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("input_devices_selector_dlg");
        return types.getDialog().findViewById(R.id.list);
    }

    @Test
    public void buttonEditorBindsTheKeyAPickerReturns() {
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class).setup().visible().get();
        ButtonControl button = LayoutBuildActivity.getController(editor).addKeyboardButton();
        inputTypes(editor).performItemClick(null, 2, 2);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(KeyboardInputActivity.class.getName(), picker.getComponent().getClassName());

        Bundle inputs = new Bundle();
        inputs.putSerializable("downInput", new KeyInput(0, 4));
        inputs.putSerializable("upInput", new KeyInput(1, 4));
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("inputs", inputs));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, button.getDownInputs().size());
        assertEquals(4, ((KeyInput) button.getUpInputs().get(1)).getValue());
    }

    @Test
    public void buttonEditorBindsTheGamepadButtonPickedFromTheFirstEntry() {
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class).setup().visible().get();
        ButtonControl button = LayoutBuildActivity.getController(editor).addKeyboardButton();
        inputTypes(editor).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        DialogFragment pad = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("gamepad_buttons_dlg");
        RecyclerView buttons = pad.getDialog().findViewById(R.id.button_list);
        buttons.getChildAt(0).findViewById(R.id.button).performClick(); // A: button 2
        shadowOf(getMainLooper()).idle();
        GamePadInput down = (GamePadInput) button.getDownInputs().get(1);
        assertEquals(2, down.getValue());
        assertEquals(0, down.getAction());
        assertEquals(1, ((GamePadInput) button.getUpInputs().get(1)).getAction());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void buttonEditorDialogIsWiderThanItsNarrowestContentOnAPhone() {
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class).setup().visible().get();
        LayoutBuildActivity.getController(editor).addKeyboardButton();
        shadowOf(getMainLooper()).idle();
        DialogFragment properties = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("btn_editor_dlg");
        int screen = editor.getResources().getDisplayMetrics().widthPixels;
        assertTrue(properties.getDialog().getWindow().getDecorView().getWidth() > screen / 2);
    }

    @Test
    public void pickerClosedWithoutAChoiceReturnsNothing() {
        MouseInputActivity mouse = open(MouseInputActivity.class, new Intent(app, MouseInputActivity.class));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(mouse.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mouse).getResultCode());
        assertNull(shadowOf(mouse).getResultIntent());
    }
}
