package com.zenrimex.controls;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.TestDevice;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.input.TrackPadInput;
import com.zenrimex.layout.CustomizedLayoutActivity;
import com.zenrimex.network.ConnectionMaintainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controls of a saved layout file, played in CustomizedLayoutActivity, build the keyboard
 * (id 3, 9 B) and gamepad (id 5, 14 B) reports the program's senders write to the current connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LayoutControlsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final RecordingConnection sent = new RecordingConnection();

    @Before
    public void setUp() {
        TestDevice.prepare();
        // the gamepad state is shared by all controls of the process; start from rest
        ControlView.getAxisState().reset();
    }

    @After
    public void tearDown() {
        ConnectionMaintainService.Companion.setCurrentConnection(null);
    }

    private static List<DeviceInput> inputs(DeviceInput... in) {
        return new ArrayList<>(Arrays.asList(in));
    }

    /** Saves the controls as a layout file, plays it, and records what the senders write from then on. */
    private ViewGroup play(String name, ControlView... controls) throws Exception {
        LayoutRepository.instance.saveLayout(app, false, Arrays.asList(controls), "landscape", name,
                null, "me", "", "", 1f, 1f, "true", "false");
        File file = new File(LayoutRepository.instance.getLayoutsPath(), name + ".mlo");
        Intent intent = new Intent(app, CustomizedLayoutActivity.class)
                .putExtra("layoutPath", file.getAbsolutePath()).putExtra("orientation", "landscape");
        Activity screen = Robolectric.buildActivity(CustomizedLayoutActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        ViewGroup layout = screen.findViewById(R.id.controls);
        assertEquals(controls.length, layout.getChildCount());
        return layout;
    }

    /** Touches at (dx, dy) from the centre of the control, in window coordinates through the activity. */
    private static void touch(View control, int action, float dx, float dy) {
        int[] at = new int[2];
        control.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action,
                at[0] + control.getWidth() / 2 + dx, at[1] + control.getHeight() / 2 + dy, 0);
        ((Activity) control.getContext()).dispatchTouchEvent(e);
    }

    private static void tap(View control) {
        touch(control, MotionEvent.ACTION_DOWN, 0, 0);
        touch(control, MotionEvent.ACTION_UP, 0, 0);
    }

    private static String keys(int modifiers, int... keys) {
        byte[] r = {3, (byte) modifiers, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) r[3 + i] = (byte) keys[i];
        return Arrays.toString(r);
    }

    private static String pad(int buttonsLo, int buttonsHi, int leftX, int leftY) {
        return Arrays.toString(new byte[]{5, 0, (byte) buttonsLo, (byte) buttonsHi, -128, -128,
                (byte) leftX, (byte) (leftX >> 8), (byte) leftY, (byte) (leftY >> 8), 0, 0, 0, 0});
    }

    @Test
    public void playedLayoutButtonTypesAKeyAndJoystickMovesTheLeftStick() throws Exception {
        ViewGroup layout = play("PlayBoth",
                new ButtonControl(app, "A", 0.05f, 0.1f, 0.2f, 0.3f, new KeyInput(0, 4), new KeyInput(1, 4)),
                new JoystickControl(app, R.drawable.joystick_bottom, R.drawable.joystick_head_down, 0.5f, 0.25f, 0.2f, 0.5f));
        assertEquals(160, layout.getChildAt(1).getWidth()); // 160 x 240 px: stick radius 50 px

        tap(layout.getChildAt(0));
        assertEquals(Arrays.asList(keys(0, 4), keys(0)), sent.of(3));

        View stick = layout.getChildAt(1);
        touch(stick, MotionEvent.ACTION_DOWN, 0, 0);
        touch(stick, MotionEvent.ACTION_MOVE, 25, 0);   // half way right
        touch(stick, MotionEvent.ACTION_MOVE, 0, 200);  // past the rim, straight down
        touch(stick, MotionEvent.ACTION_UP, 0, 200);
        assertEquals(Arrays.asList(pad(0, 0, 0, 0), pad(0, 0, 16383, 0), pad(0, 0, 0, 32767), pad(0, 0, 0, 0)),
                sent.of(5));
    }

    @Test
    public void downInputsSetModifierBitsAndARepeatedKeyIsReleasedBeforeItsSecondPress() throws Exception {
        ViewGroup layout = play("ShiftKeys",
                new ButtonControl(app, "AA", 0.1f, 0.1f, 0.3f, 0.3f,
                        inputs(new KeyInput(0, 225), new KeyInput(0, 4), new KeyInput(0, 4)),
                        inputs(new KeyInput(1, 4), new KeyInput(1, 225))));
        tap(layout.getChildAt(0));
        assertEquals(Arrays.asList(keys(2), keys(2, 4), keys(2), keys(2, 4), keys(2), keys(0)), sent.of(3));
    }

    @Test
    public void gamepadButtonInputsSetAndClearTheirBitInTheLowOrHighByte() throws Exception {
        ViewGroup layout = play("PadBits",
                new ButtonControl(app, "X", 0.1f, 0.1f, 0.3f, 0.3f,
                        inputs(new GamePadInput(1, 0, 3), new GamePadInput(1, 0, 9)),
                        inputs(new GamePadInput(1, 1, 3), new GamePadInput(1, 1, 9))));
        tap(layout.getChildAt(0));
        assertEquals(Arrays.asList(pad(0x08, 0, 0, 0), pad(0x08, 0x02, 0, 0), pad(0, 0x02, 0, 0), pad(0, 0, 0, 0)),
                sent.of(5));
    }

    @Test
    public void joystickInButtonModePressesTheInputsOfItsDirection() throws Exception {
        JoystickControl arrows = new JoystickControl(app, R.drawable.joystick_bottom, R.drawable.joystick_head_down,
                0.5f, 0.25f, 0.2f, 0.5f);
        arrows.setInputType("button");
        // inputs by index: 0 up, 1 down, 2 left, 3 right
        arrows.setDownInputList(inputs(new KeyInput(0, 82), new KeyInput(0, 81), new KeyInput(0, 80), new KeyInput(0, 79)));
        arrows.setUpInputList(inputs(new KeyInput(1, 82), new KeyInput(1, 81), new KeyInput(1, 80), new KeyInput(1, 79)));
        View stick = play("Arrows", arrows).getChildAt(0);

        touch(stick, MotionEvent.ACTION_DOWN, 10, 0);    // inside the dead zone: nothing
        touch(stick, MotionEvent.ACTION_MOVE, 200, 0);   // right
        touch(stick, MotionEvent.ACTION_MOVE, 200, 200); // down-right keeps right held
        touch(stick, MotionEvent.ACTION_UP, 200, 200);
        touch(stick, MotionEvent.ACTION_DOWN, 0, 0);
        touch(stick, MotionEvent.ACTION_MOVE, 0, -200);  // straight up
        touch(stick, MotionEvent.ACTION_UP, 0, -200);
        assertEquals(Arrays.asList(keys(0, 79), keys(0, 79, 81), keys(0, 79), keys(0), keys(0, 82), keys(0)), sent.of(3));
    }

    /** A gesture cancelled while held releases what the button, the joystick and the d-pad pressed. */
    @Test
    public void cancelledTouchReleasesWhatItPressed() throws Exception {
        List<DeviceInput> down = inputs(new KeyInput(0, 82), new KeyInput(0, 81), new KeyInput(0, 80), new KeyInput(0, 79));
        List<DeviceInput> up = inputs(new KeyInput(1, 82), new KeyInput(1, 81), new KeyInput(1, 80), new KeyInput(1, 79));
        JoystickControl arrows = new JoystickControl(app, R.drawable.joystick_bottom, R.drawable.joystick_head_down,
                0.5f, 0.25f, 0.2f, 0.5f);
        arrows.setInputType("button");
        arrows.setDownInputList(down);
        arrows.setUpInputList(up);
        ViewGroup layout = play("Cancelled",
                new ButtonControl(app, "A", 0.05f, 0.1f, 0.2f, 0.3f, new KeyInput(0, 4), new KeyInput(1, 4)),
                arrows, new DpadView(app, 0.75f, 0.25f, 0.2f, 0.5f, down, up));
        for (int i = 0; i < 3; i++) {
            touch(layout.getChildAt(i), MotionEvent.ACTION_DOWN, 60, 0); // right
            touch(layout.getChildAt(i), MotionEvent.ACTION_CANCEL, 60, 0);
        }
        assertEquals(Arrays.asList(keys(0, 4), keys(0), keys(0, 79), keys(0), keys(0, 79), keys(0)), sent.of(3));
    }

    /** A space before an entry's name or after its bracket is skipped, and the whole script runs. */
    @Test
    public void scriptWithSpacedEntriesTypesItsKeys() throws Exception {
        ButtonControl button = new ButtonControl(app, "S", 0.1f, 0.1f, 0.3f, 0.3f, new KeyInput(0, 4), new KeyInput(1, 4));
        button.setScript("down(kb_a), up(kb_a) ");
        touch(play("Script", button).getChildAt(0), MotionEvent.ACTION_DOWN, 0, 0);
        PcFixture.waitUntil("the script's keys", () -> sent.of(3).size() == 2);
        assertEquals(Arrays.asList(keys(0, 4), keys(0)), sent.of(3));
    }

    /** A touch half way right of the slider's centre sends half the axis; with auto reset off, release keeps it. */
    @Test
    public void sliderSendsTheTouchOffsetAndKeepsItWithoutAutoReset() throws Exception {
        SensorSlider slider = new SensorSlider(app);
        slider.setAutoReset(false);
        View view = play("Slider", slider).getChildAt(0);
        View parent = (View) view.getParent();
        // drawn in a square of barWidth times the parent's shorter side, from the view's corner
        float size = Math.min(parent.getWidth(), parent.getHeight()) * slider.getBarWidth();
        float dx = size * 3 / 4 - view.getWidth() / 2, dy = size / 2 - view.getHeight() / 2;
        touch(view, MotionEvent.ACTION_DOWN, dx, dy);
        touch(view, MotionEvent.ACTION_UP, dx, dy);
        assertEquals(Arrays.asList(pad(0, 0, 16383, 0)), sent.of(5));
    }

    /** The gyroscope control turned off after a tilt and on again starts from the centre on every axis. */
    @Test
    public void gyroscopeTurnedOnAgainStartsFromTheCentre() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        SensorControl gyro = new SensorControl(app, "G", 0.1f, 0.1f, 0.2f, 0.3f);
        gyro.setSensorType(SensorControl.SENSOR_TYPE_GYROSCOPE);
        gyro.setXAxisType(4); // x angle to the left stick's x, nothing else
        gyro.setYAxisType(-1);
        View toggle = play("Gyro", gyro).getChildAt(0);
        toggle.performClick();
        sense(sensors, 1_000_000_000L, 0);
        sense(sensors, 1_500_000_000L, 1); // 1 rad/s for 0.5 s tilts x by about 29 degrees
        toggle.performClick();
        toggle.performClick();
        sense(sensors, 3_000_000_000L, 0);
        List<String> reports = sent.of(5);
        assertEquals(pad(0, 0, 0, 0), reports.get(reports.size() - 1));
    }

    private static void sense(SensorManager sensors, long nanos, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setTimestamp(nanos).setValues(new float[]{x, 0, 0}).build());
    }

    /** The layout's touch pad moves the pointer; its mouse-button control then clicks without moving it. */
    @Test
    public void touchPadMovesThePointerAndTheLayoutsClickMovesNothing() throws Exception {
        ViewGroup layout = play("PadAndClick", new TouchPad(app, 0.05f, 0.1f, 0.4f, 0.5f),
                new ButtonControl(app, "L", 0.6f, 0.1f, 0.2f, 0.3f, new TrackPadInput(0, 0, 0), new TrackPadInput(0, 1, 0)));
        View pad = layout.getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN, 0, 0);
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        float x = at[0] + pad.getWidth() / 2, y = at[1] + pad.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        MotionEvent drag = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0);
        drag.addBatch(t + 10, x + 20, y + 10, 1, 1, 0); // 20 px right, 10 down, at sensitivity 1.3
        ((Activity) pad.getContext()).dispatchTouchEvent(drag);
        touch(pad, MotionEvent.ACTION_UP, 20, 10);

        tap(layout.getChildAt(1));
        assertEquals(Arrays.asList(Arrays.toString(new byte[]{2, 0, 26, 13, 0}),
                Arrays.toString(new byte[]{2, 1, 0, 0, 0}), Arrays.toString(new byte[]{2, 0, 0, 0, 0})), sent.of(2));
    }

    /** An icon given to a touch pad that is already on screen is drawn in the pad's middle. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconGivenToAPlacedTouchPadIsDrawn() throws Exception {
        TouchPad pad = (TouchPad) play("PadIcon", new TouchPad(app, 0.05f, 0.1f, 0.4f, 0.5f)).getChildAt(0);
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        pad.setIconBitmap(icon);
        shadowOf(getMainLooper()).idle();
        Bitmap shown = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(pad.getWidth() / 2, pad.getHeight() / 2));
    }

    /** The built-in layout is listed after the two fixed tiles, opens from its tile and plays its space key and its joystick's W. */
    @Test
    public void builtInLayoutOpensFromTheListAndPlays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectNavigationItem(R.id.action_layouts);
        shadowOf(getMainLooper()).idle();
        View tile = ((RecyclerView) main.findViewById(R.id.layouts)).getChildAt(2);
        assertEquals("WASD and space", ((TextView) tile.findViewById(R.id.title)).getText().toString());
        tile.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("layouts/WASD and space.mlo", started.getStringExtra("assetName"));

        Activity screen = Robolectric.buildActivity(CustomizedLayoutActivity.class, started).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        ViewGroup layout = screen.findViewById(R.id.controls);
        assertEquals(2, layout.getChildCount());
        tap(layout.getChildAt(1));
        View stick = layout.getChildAt(0);
        touch(stick, MotionEvent.ACTION_DOWN, 0, 0);
        touch(stick, MotionEvent.ACTION_MOVE, 0, -200); // up: W
        touch(stick, MotionEvent.ACTION_UP, 0, -200);
        assertEquals(Arrays.asList(keys(0, 44), keys(0), keys(0, 26), keys(0)), sent.of(3));
        assertEquals(0, sent.of(5).size()); // no gamepad axes
    }
}
