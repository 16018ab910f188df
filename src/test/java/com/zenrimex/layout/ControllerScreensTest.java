package com.zenrimex.layout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.TestDevice;
import com.zenrimex.controls.ButtonControl;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.core.R;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.HintDialogFragment;
import com.zenrimex.ui.ViewPagerEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The controller screens, built through the program's own code. */
@RunWith(RobolectricTestRunner.class)
public class ControllerScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final RecordingConnection sent = new RecordingConnection();

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    @After
    public void tearDown() {
        ConnectionMaintainService.Companion.setCurrentConnection(null);
    }

    /** Touches a key where it is on screen, as the keyboard's own hit testing expects. */
    public static void tap(Activity activity, int id) {
        tapThroughWindow(activity, activity.findViewById(id));
        shadowOf(getMainLooper()).idle();
    }

    private static KeyInput returnedKey(Activity keyboard, String name) {
        Intent data = shadowOf(keyboard).getResultIntent();
        return (KeyInput) data.getBundleExtra("inputs").getSerializable(name);
    }

    @Test
    public void typewriterKeyboardStaysOpenWhileKeysAreTyped() {
        TypewriterKeyboard keyboard = Robolectric.buildActivity(TypewriterKeyboard.class).setup().visible().get();
        tap(keyboard, R.id.a);
        tap(keyboard, R.id.enter);
        assertFalse(keyboard.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void typewriterKeysHaveRoomForTheirLabelsOnAPortraitPhone() {
        TypewriterKeyboard keyboard = Robolectric.buildActivity(TypewriterKeyboard.class).setup().visible().get();
        for (int id : new int[] {R.id.num_1, R.id.q, R.id.m}) {
            TextView key = keyboard.findViewById(id);
            float label = key.getPaint().measureText(key.getText().toString());
            assertTrue(label <= key.getWidth() - key.getTotalPaddingLeft() - key.getTotalPaddingRight());
        }
        View up = keyboard.findViewById(R.id.up);
        assertTrue(up.getWidth() - up.getPaddingLeft() - up.getPaddingRight() > up.getWidth() / 2);
    }

    @Test
    public void numericKeypadInResultModeHandsBackItsKey() {
        Intent intent = new Intent(app, NumericKeypad.class).putExtra("forResult", true);
        NumericKeypad keypad = Robolectric.buildActivity(NumericKeypad.class, intent).setup().visible().get();
        tap(keypad, R.id.numlock);
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        assertEquals(0x53, returnedKey(keypad, "downInput").getValue());
        assertEquals(1, returnedKey(keypad, "upInput").getAction());
    }

    @Test
    public void functionKeysInResultModeHandBackTheirKey() {
        Intent intent = new Intent(app, FunctionKeys.class).putExtra("forResult", true);
        FunctionKeys keys = Robolectric.buildActivity(FunctionKeys.class, intent).setup().visible().get();
        tap(keys, R.id.printscreen);
        assertTrue(keys.isFinishing());
        assertEquals(70, returnedKey(keys, "downInput").getValue());
        assertEquals(70, returnedKey(keys, "upInput").getValue());
    }

    /** Presses from at its centre through the window, then ends the gesture with action over to's centre. */
    private static void pressThenEnd(Activity activity, View from, int action, View to) {
        int[] a = new int[2], b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0] + from.getWidth() / 2f, a[1] + from.getHeight() / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, b[0] + to.getWidth() / 2f, b[1] + to.getHeight() / 2f, 0));
    }

    /** A held key is released when the system cancels the gesture and when its finger lifts over another key. */
    @Test
    public void numericKeypadReleasesAHeldKeyOnCancelAndOnALiftElsewhere() throws Exception {
        NumericKeypad keypad = Robolectric.buildActivity(NumericKeypad.class).setup().visible().get();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        View numlock = keypad.findViewById(R.id.numlock);
        pressThenEnd(keypad, numlock, MotionEvent.ACTION_CANCEL, numlock);
        pressThenEnd(keypad, numlock, MotionEvent.ACTION_UP, keypad.findViewById(R.id.calculator));
        assertEquals(Arrays.asList(keys(0x53), keys(), keys(0x53), keys()), keyReports(4));
    }

    /** On each keyboard, two fingers that slide off their keys in one move release both keys. */
    @Test
    public void keyboardsReleaseEveryKeyThatItsFingersSlideOffTogether() throws Exception {
        slideTwoFingersOff(Robolectric.buildActivity(TypewriterKeyboard.class).setup().visible().get(), R.id.a, R.id.s);
        slideTwoFingersOff(Robolectric.buildActivity(NumericKeypad.class).setup().visible().get(), R.id.num_7, R.id.num_8);
        slideTwoFingersOff(Robolectric.buildActivity(FunctionKeys.class).setup().visible().get(), R.id.printscreen, R.id.scrolllock);
    }

    private void slideTwoFingersOff(Activity keyboard, int first, int second) throws Exception {
        int before = sent.of(3).size();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        int[] keys = {first, second};
        for (int i = 0; i < 2; i++) {
            View key = keyboard.findViewById(keys[i]);
            int[] xy = new int[2];
            key.getLocationInWindow(xy);
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[0] + key.getWidth() / 2f;
            at[i].y = xy[1] + key.getHeight() / 2f;
        }
        long t = SystemClock.uptimeMillis();
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (MotionEvent.PointerCoords off : at) off.y = -50; // above the keys
        keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        List<String> reports = keyReports(before + 4);
        assertEquals(keys(), reports.get(reports.size() - 1));
    }

    @Test
    public void functionKeysReleaseAHeldKeyOnCancelAndOnALiftElsewhere() throws Exception {
        FunctionKeys keys = Robolectric.buildActivity(FunctionKeys.class).setup().visible().get();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        View printscreen = keys.findViewById(R.id.printscreen);
        pressThenEnd(keys, printscreen, MotionEvent.ACTION_CANCEL, printscreen);
        pressThenEnd(keys, printscreen, MotionEvent.ACTION_UP, keys.findViewById(R.id.scrolllock));
        assertEquals(Arrays.asList(keys(70), keys(), keys(70), keys()), keyReports(4));
    }

    @Test
    public void shooterModeShowsItsSurface() {
        ShooterMode shooter = Robolectric.buildActivity(ShooterMode.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ViewGroup surface = shooter.findViewById(R.id.surfaceview);
        assertTrue(surface.getChildAt(0) instanceof ShooterMode.ShooterView);
        assertFalse(shooter.isFinishing());
    }

    @Test
    public void gtaSwitchesBetweenItsThreePagesAndShowsCheatCodes() {
        GTAActivity gta = Robolectric.buildActivity(GTAActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ViewPagerEx pager = gta.findViewById(R.id.layout_pager);
        int[] buttons = {R.id.walkMode, R.id.carMode, R.id.flyMode};
        Class<?>[] pages = {OnFootControlFragment.class, CarControlFragment.class, FlyControlsFragment.class};
        for (int i = 2; i >= 0; i--) {
            gta.findViewById(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertFalse(gta.findViewById(buttons[i]).isEnabled());
            assertTrue(pages[i].isInstance(((GTAActivity.GtaPagerAdapter) pager.getAdapter()).currentFragment));
        }
        gta.findViewById(R.id.cheat).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog cheats = ShadowDialog.getLatestDialog();
        assertTrue(cheats instanceof CheatCodeDialog && cheats.isShowing());
        assertTrue(((ListView) cheats.findViewById(R.id.code_list)).getAdapter().getCount() > 0);
        cheats.dismiss();
        shadowOf(getMainLooper()).idle();
    }

    /** The first-run hint, open while the screen is recreated, can still be confirmed and then stays away. */
    @Test
    public void gtaHintOpenAcrossARecreateIsConfirmed() {
        ActivityController<GTAActivity> controller = Robolectric.buildActivity(GTAActivity.class).setup().visible();
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        GTAActivity gta = controller.get();
        for (Fragment shown : new ArrayList<>(gta.getSupportFragmentManager().getFragments())) {
            if (shown instanceof HintDialogFragment) {
                Dialog hint = ((HintDialogFragment) shown).getDialog();
                ((CheckBox) hint.findViewById(R.id.checkbox)).setChecked(true);
                hint.findViewById(R.id.ok).performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
        for (Fragment left : gta.getSupportFragmentManager().getFragments()) {
            assertFalse(left instanceof HintDialogFragment);
        }
        assertTrue(gta.getPreferences(Context.MODE_PRIVATE).getBoolean("GTA_HINT_CONFIRMED", false));
    }

    /** Touches view at (x, y) in its own coordinates and runs the messages it posts. */
    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Keyboard reports are written on the report's own worker thread: waits for n of them. */
    private List<String> keyReports(int n) throws InterruptedException {
        for (int i = 0; i < 100 && sent.of(3).size() < n; i++) Thread.sleep(20);
        return sent.of(3);
    }

    private static String keys(int... keys) {
        byte[] r = {3, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) r[3 + i] = (byte) keys[i];
        return Arrays.toString(r);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void shooterTriggerClicksTheMouseAndTheStickHoldsMoveKeys() throws Exception {
        ShooterMode shooter = Robolectric.buildActivity(ShooterMode.class).setup().visible().get();
        View view = ((ViewGroup) shooter.findViewById(R.id.surfaceview)).getChildAt(0);
        ShooterMode.ShooterView surface = (ShooterMode.ShooterView) view;
        surface.surfaceCreated(surface.getHolder()); // the system's call once the surface exists
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        // 800 x 480 display, 64 px art drawn at 960 x 600: trigger 53 x 51 at (581, 308),
        // stick base 53 x 51 at (49, 156) with its centre at (75, 181) and its rim 26 px out
        touch(view, MotionEvent.ACTION_DOWN, 600, 330);
        touch(view, MotionEvent.ACTION_UP, 600, 330);
        // setAll sends and the handler sends again, so each state reaches the PC twice
        assertEquals(Arrays.asList("[2, 1, 0, 0, 0]", "[2, 0, 0, 0, 0]"), new java.util.ArrayList<>(
                new java.util.LinkedHashSet<>(sent.of(2))));

        touch(view, MotionEvent.ACTION_DOWN, 115, 181);  // right: D
        touch(view, MotionEvent.ACTION_MOVE, 115, 211);  // right and down: D + S
        touch(view, MotionEvent.ACTION_UP, 115, 211);
        assertEquals(Arrays.asList(keys(7), keys(7, 22), keys()), keyReports(3));
        surface.surfaceDestroyed(surface.getHolder());   // stops its render thread
    }

    private static void sense(SensorManager sensors, int type, long nanos, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setTimestamp(nanos).setValues(values).build());
    }

    /** The gyro moves the aim; with func held, tilting the top away clicks the right button without moving it. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void shooterTiltClickMovesNothing() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ShooterMode shooter = Robolectric.buildActivity(ShooterMode.class).setup().visible().get();
        View view = ((ViewGroup) shooter.findViewById(R.id.surfaceview)).getChildAt(0);
        ShooterMode.ShooterView surface = (ShooterMode.ShooterView) view;
        surface.surfaceCreated(surface.getHolder());
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        sense(sensors, Sensor.TYPE_GYROSCOPE, 1_000_000_000L, 0, 0, 0);
        sense(sensors, Sensor.TYPE_GYROSCOPE, 1_005_000_000L, -2, 1, 0); // 0.005 s: dx 8, dy 4
        assertEquals(Collections.singletonList("[2, 0, 8, 4, 0]"), sent.of(2));
        touch(view, MotionEvent.ACTION_DOWN, 667, 171); // func, 53 x 51 at (640, 145)
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 1_010_000_000L, 0, -7, 0);
        assertEquals(Arrays.asList("[2, 0, 8, 4, 0]", "[2, 2, 0, 0, 0]", "[2, 0, 0, 0, 0]"), sent.of(2));
        surface.surfaceDestroyed(surface.getHolder());
    }

    /** Letting go of func while the tilt holds its key releases the key. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void shooterFuncReleaseLetsGoOfTheTiltKey() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShooterMode shooter = Robolectric.buildActivity(ShooterMode.class).setup().visible().get();
        View view = ((ViewGroup) shooter.findViewById(R.id.surfaceview)).getChildAt(0);
        ShooterMode.ShooterView surface = (ShooterMode.ShooterView) view;
        surface.surfaceCreated(surface.getHolder());
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        touch(view, MotionEvent.ACTION_DOWN, 667, 171); // func
        sense(sensors, Sensor.TYPE_ACCELEROMETER, 1_000_000_000L, 0, 7, 0); // top toward the player: key 9 held
        touch(view, MotionEvent.ACTION_UP, 667, 171);
        assertEquals(Arrays.asList(keys(9), keys()), keyReports(2));
        surface.surfaceDestroyed(surface.getHolder());
    }

    /** A look swipe of 40 px between moves turns the view its way at full speed, not back. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void shooterQuickSwipeLooksItsWay() {
        ShooterMode shooter = Robolectric.buildActivity(ShooterMode.class).setup().visible().get();
        View view = ((ViewGroup) shooter.findViewById(R.id.surfaceview)).getChildAt(0);
        ShooterMode.ShooterView surface = (ShooterMode.ShooterView) view;
        surface.surfaceCreated(surface.getHolder());
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        touch(view, MotionEvent.ACTION_DOWN, 400, 400); // on no sprite
        touch(view, MotionEvent.ACTION_MOVE, 440, 360);
        touch(view, MotionEvent.ACTION_UP, 440, 360);
        assertEquals(Collections.singletonList("[2, 0, 127, -128, 0]"), sent.of(2));
        surface.surfaceDestroyed(surface.getHolder());
    }

    /** Presses and releases view at its centre, through the activity's window as a finger would. */
    private static void tapThroughWindow(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void gtaOnFootButtonSetsItsGamepadBitUntilReleased() {
        ControlView.getAxisState().reset(); // the gamepad state is shared by all controls: start from rest
        GTAActivity gta = Robolectric.buildActivity(GTAActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ViewPagerEx pager = gta.findViewById(R.id.layout_pager);
        ViewGroup onFoot = (ViewGroup) ((GTAActivity.GtaPagerAdapter) pager.getAdapter()).currentFragment.getView();
        View run = onFoot.getChildAt(11); // "run": GamePadInput(1, 0, 2), button 2
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        tapThroughWindow(gta, run);
        assertEquals(Arrays.asList("[5, 0, 4, 0, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0]",
                "[5, 0, 0, 0, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0]"), sent.of(5));
    }

    /**
     * The fly page's throttles press a trigger (1, released to -128 as on the car page) and the yaw
     * buttons set buttons 4 and 5. The pager scrolls to the page as drawing frames would.
     */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void gtaFlyButtonsSendTheirInputs() throws Exception {
        ControlView.getAxisState().reset();
        GTAActivity gta = Robolectric.buildActivity(GTAActivity.class).setup().visible().get();
        gta.findViewById(R.id.flyMode).performClick();
        ViewPagerEx pager = gta.findViewById(R.id.layout_pager);
        PcFixture.waitUntil("the fly page", () -> {
            pager.computeScroll();
            return pager.getScrollX() == 2 * pager.getWidth();
        });
        ViewGroup fly = (ViewGroup) ((GTAActivity.GtaPagerAdapter) pager.getAdapter()).currentFragment.getView();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        for (int child = 0; child < 4; child++) // throttle up, throttle down, yaw left, yaw right
            tapThroughWindow(gta, fly.getChildAt(child));
        String rest = "[5, 0, 0, 0, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0]";
        assertEquals(Arrays.asList("[5, 0, 0, 0, -128, 1, 0, 0, 0, 0, 0, 0, 0, 0]", rest,
                "[5, 0, 0, 0, 1, -128, 0, 0, 0, 0, 0, 0, 0, 0]", rest,
                "[5, 0, 16, 0, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0]", rest,
                "[5, 0, 32, 0, -128, -128, 0, 0, 0, 0, 0, 0, 0, 0]", rest), sent.of(5));
    }

    /** Saves a one-button layout the way the editor does, through LayoutRepository.saveLayout. */
    private File savedLayout(String name) throws Exception {
        ButtonControl button = new ButtonControl(app, "A", 0.1f, 0.1f, 0.2f, 0.2f,
                new GamePadInput(1, 0, 8), new GamePadInput(1, 1, 8));
        LayoutRepository.instance.saveLayout(app, false, Collections.singletonList(button), "landscape", name,
                null, "me", "one button", "me@example.com", 1f, 1f, "true", "false");
        for (LayoutFileInfo info : LayoutRepository.instance.loadSavedLayouts(app, false)) {
            if (info.getFile().getName().startsWith(name)) {
                return info.getFile();
            }
        }
        throw new AssertionError("not saved: " + name);
    }

    private static List<ControlView> controls(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.controls);
        List<ControlView> out = new java.util.ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ControlView) {
                out.add((ControlView) layout.getChildAt(i));
            }
        }
        return out;
    }

    @Test
    public void customizedLayoutShowsTheControlsOfASavedLayout() throws Exception {
        File file = savedLayout("Pad");
        Intent intent = new Intent(app, CustomizedLayoutActivity.class)
                .putExtra("layoutPath", file.getAbsolutePath()).putExtra("orientation", "landscape");
        CustomizedLayoutActivity screen = Robolectric.buildActivity(CustomizedLayoutActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        List<ControlView> shown = controls(screen);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof ButtonControl);
    }

    @Test
    public void customizedLayoutInstallsAnOpenedFileAndRefusesOthers() throws Exception {
        File outside = new File(app.getCacheDir(), "shared.mlo");
        Files.copy(savedLayout("Shared").toPath(), outside.toPath());
        int before = LayoutRepository.instance.loadSavedLayouts(app, false).size();
        Intent view = new Intent(app, CustomizedLayoutActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(outside));
        CustomizedLayoutActivity screen = Robolectric.buildActivity(CustomizedLayoutActivity.class, view).setup().get();
        shadowOf(getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(1, controls(screen).size());
        assertEquals(before + 1, LayoutRepository.instance.loadSavedLayouts(app, false).size());

        File text = new File(app.getCacheDir(), "notes.txt");
        new FileOutputStream(text).close();
        view.setData(Uri.fromFile(text));
        // finish() in onCreate skips the rest of the lifecycle on a device, so only create() runs here
        assertTrue(Robolectric.buildActivity(CustomizedLayoutActivity.class, view).create().get().isFinishing());
    }

    @Test
    public void layoutEditorAddsAButtonAndSavesTheLayout() {
        Intent intent = new Intent(app, LayoutBuildActivity.class).putExtra("orientation", "portrait");
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class, intent).setup().visible().get();
        openOption(editor, R.id.add_button);
        assertEquals(1, controls(editor).size());
        openOption(editor, R.id.save);
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.name)).setText("Built");
        save.findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(save.isShowing());
        boolean found = false;
        for (LayoutFileInfo info : LayoutRepository.instance.loadSavedLayouts(app, false)) {
            found |= info.getFile().getName().equals("Built.mlo") && "portrait".equals(info.getOrientation());
        }
        assertTrue(found);
    }

    private static void openOption(LayoutBuildActivity editor, int option) {
        editor.findViewById(R.id.setup).performClick();
        shadowOf(getMainLooper()).idle();
        LayoutBuildActivity.OptionsDialogFragment options = (LayoutBuildActivity.OptionsDialogFragment)
                editor.getSupportFragmentManager().findFragmentByTag("gp_btn_input_getter_dlg");
        options.getDialog().findViewById(option).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void layoutEditorOpensAnExistingLayout() throws Exception {
        File file = savedLayout("Edit");
        Bundle extras = new Bundle();
        extras.putParcelable("layoutInfo", LayoutRepository.instance.readLayoutInfo(app, file, new FileInputStream(file)));
        Intent edit = new Intent(app, LayoutBuildActivity.class).putExtras(extras);
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class, edit).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        assertEquals(1, controls(editor).size());
    }

    @Test
    public void layoutPropertyDialogSharesAndDeletesTheFile() throws Exception {
        File file = savedLayout("Props");
        LayoutFileInfo info = LayoutRepository.instance.readLayoutInfo(app, file, new FileInputStream(file));
        FragmentActivity host = Robolectric.buildActivity(LayoutBuildActivity.class).setup().get();
        LayoutPropertyDialog.FACTORY.create(info).show(host.getSupportFragmentManager(), "layout_property_dlg");
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share).performClick();
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        LayoutPropertyDialog.FACTORY.create(info).show(host.getSupportFragmentManager(), "layout_property_dlg");
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
    }

    /** The camera dialog lists the PC's cameras (0x21) and its controls act on the one chosen. */
    @Test
    public void cameraDialogListsPcCamerasAndControlsTheChosenOne() throws Exception {
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            pc.pc.setCameras(Arrays.asList("Desk cam", "Room cam"));
            FragmentActivity host = Robolectric.buildActivity(TypewriterKeyboard.class).setup().get();
            CameraDialog camera = new CameraDialog(host, R.style.AppTheme_Dialog, false);
            camera.show();
            Spinner cameras = camera.findViewById(R.id.camera_spinner);
            PcFixture.waitUntil("the cameras' names", () -> cameras.getCount() == 2 && "Room cam".equals(
                    ((TextView) cameras.getAdapter().getView(1, null, cameras).findViewById(R.id.popup_item)).getText().toString()));
            cameras.setSelection(1);
            assertEquals("camera 1 chosen: Room cam", pc.awaitLine("camera 1 chosen"));
            touch(camera.findViewById(R.id.left), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals("camera Room cam: pan left (pan 1, tilt 0, zoom 0)", pc.awaitLine("camera Room cam: pan left"));
            touch(camera.findViewById(R.id.left), MotionEvent.ACTION_UP, 1, 1);
            assertEquals("camera Room cam: pan stop (pan 1, tilt 0, zoom 0)", pc.awaitLine("camera Room cam: pan stop"));
        }
    }
}
