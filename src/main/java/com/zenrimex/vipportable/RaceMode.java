/*
 * Shows a full-screen race dashboard with a steering wheel, a slanted power slider, two tilt
 * toggles and fixed buttons, and turns touches and accelerometer readings into game pad stick,
 * trigger and button changes. RMSurfaceView owns a Handler that receives messages from the
 * controls (pressed, released, wheel angle, slider position), writes each change to a
 * ZenrimexGamePad and sends it. Touch events, sensor readings and surface changes bump a redraw
 * counter under a shared lock. A render thread waits on that counter, draws the dashboard and
 * controls into an off-screen bitmap at display size, and scales the bitmap onto the surface.
 * surfaceCreated loads and places the bitmaps and starts the thread; surfaceDestroyed saves the
 * steering limit, resets the pad, stops and joins the thread, and then frees the bitmaps.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.devices.ZenrimexGamePad;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting the dashboard surface and the sensitivity seek bar overlay; onCreate finds the
 * seek bar and its view, and the surface later positions and wires them.
 */
public class RaceMode extends Activity {
    /**
     * Container that surfaceChanged moves by layout margins so it lines up with the scaled
     * dashboard.
     */
    private View sensitivity_adjust_view;
    private SeekBar m_seekbar;
    /**
     * Index into the accelerometer event's values array used for steering: 1 by default, 0 on
     * tablets.
     */
    private int m_isteering_sensor_axis = 1;
    /**
     * Sign multiplier applied to that reading; on tablets -1 flips the steering direction for the
     * other axis.
     */
    private int m_isteering_sensor_axis_value = 1;

    /**
     * Created in surfaceCreated with the surface's sensor callbacks; the gravity toggles register
     * and unregister it, and surfaceDestroyed unregisters it if it is still active.
     */
    private AccelerometerSensor m_acceSensor;

    /**
     * Sets up the window, the vibration settings, the dashboard surface and the sensitivity hint;
     * placing the overlay waits for surfaceChanged, when the surface size is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.racemode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // All three button classes read the same "key_vibrate" preference, which defaults to on
        // when it has never been set.
        MTTextButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));
        MTImageButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));
        TransImageButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));

        ViewGroup layout = findViewById(R.id.rm_view);
        // Index 0 puts the surface first among the layout's children, so later children such as
        // the sensitivity overlay draw over it.
        layout.addView(new RMSurfaceView(this), 0);

        sensitivity_adjust_view = findViewById(R.id.sensitive_adjust);
        m_seekbar = findViewById(R.id.sensitive_adjust_seekBar);
        TextView tchint = findViewById(R.id.sensitive_adjust_hint);
        // Only VIP users can drag the seek bar; other users see it disabled with a red hint. The
        // listener that applies its value is attached only on the VIP path in surfaceCreated.
        if (HelperClass.isVIPValid(this)) {
            m_seekbar.setEnabled(true);
            tchint.setTextColor(Color.CYAN);
            tchint.setText(R.string.rm_sensadjust_vip);
        } else {
            m_seekbar.setEnabled(false);
            tchint.setTextColor(Color.RED);
            tchint.setText(R.string.rm_sensadjust);
        }
        // Tablets read axis 0 with the sign inverted. For example, a reading of 2.2 steers by -20
        // degrees on a tablet, while a phone reading of 2.2 on axis 1 steers by +20.
        if (HelperClass.isTablet(this)) {
            m_isteering_sensor_axis = 0;
            m_isteering_sensor_axis_value = -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Surface that draws the race dashboard and its controls and forwards input to the game pad
    public class RMSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
        /**
         * The thread made in the constructor is never started; surfaceCreated replaces it with a
         * fresh thread whenever the current one is not alive.
         */
        private Thread m_thread;
        /**
         * The position constants are fractions of the display width (X) or height (Y) in pixels.
         * surfaceCreated multiplies them by the display metrics to place each control in the
         * full-size buffer; for example, 0.357 on a 1920-pixel-wide display puts Back near x 685.
         */
        private static final float m_fbackXscal = (float) 0.357;
        private static final float m_fbackYscal = (float) 0.45;
        private static final float m_fstartXscal = (float) 0.513;
        private static final float m_fstartYscal = (float) 0.45;
        private static final float m_flbXscal = (float) 0.0;
        private static final float m_flbYscal = (float) 0.0;
        private static final float m_frbXscal = (float) 0.2;
        private static final float m_frbYscal = (float) 0.0;
        private static final float m_fgasXscal = (float) 0.735;
        private static final float m_fgasYscal = (float) 0.07225;
        private static final float m_fturnleftXscal = (float) 0.0;
        private static final float m_fturnleftYscal = (float) 0.765;
        private static final float m_fturnrightXscal = (float) 0.168;
        private static final float m_fturnrightYscal = (float) 0.765;
        private static final float m_fbtn0Xscal = (float) 0.106;
        private static final float m_fbtn0Yscal = (float) 0.089;
        private static final float m_fbtn1Xscal = (float) 0.213;
        private static final float m_fbtn1Yscal = (float) 0.24;
        private static final float m_fbtn2Xscal = (float) 0.106;
        private static final float m_fbtn2Yscal = (float) 0.4;
        private static final float m_fbtn3Xscal = (float) 0.0;
        private static final float m_fbtn3Yscal = (float) 0.24;
        private static final float m_fslidertopXscal = (float) 0.85;
        private static final float m_fslidertopYscal = (float) 0.35;
        private static final float m_fsliderbottomXscal = (float) 0.9;
        private static final float m_fsliderbottomYscal = (float) 0.641;
        /**
         * The two gravity toggles share an X centered on the display and differ only in these Y
         * fractions.
         */
        private static final float m_fgravitybtnYscal_ud = (float) 0.15;
        private static final float m_fgravitybtnYscal_lr = (float) 0.616;
        /**
         * Seek bar overlay offsets, turned into layout margins in surfaceChanged after scaling to
         * the surface size.
         */
        private static final float m_fseekbarXscal = (float) 0.35;
        private static final float m_fseekbarYscal = (float) 0.0;
        /**
         * Y fraction for the top edge of the steering wheel bitmap.
         */
        private static final float m_fwheelverticaloffset = (float) 0.47;
        private static final float m_fbreakXscal = (float) 0.735;
        private static final float m_fbreakYscal = (float) 0.575;
        private static final float m_fupXscal = (float) 0.113;
        private static final float m_fupYscal = (float) 0.63625;
        private static final float m_fdownXscal = (float) 0.113;
        private static final float m_fdownYscal = (float) 0.82625;
        /**
         * Control IDs travel as msg.arg1 and select the handler's switch case. The handler tells
         * controls apart only by this value, so each ID must stay unique.
         */
        private static final int m_id_back = 19;
        private static final int m_id_start = 18;
        private static final int m_id_lb = 20;
        private static final int m_id_rb = 21;
        private static final int m_id_powerslider = 8;
        private static final int m_id_gravity_lr = 6;
        private static final int m_id_gravity_ud = 5;
        private static final int m_id_steeringwheel = 7;
        private static final int m_id_gas = 15;
        private static final int m_id_turnleft = 13;
        private static final int m_id_turnright = 14;
        private static final int m_id_btn0 = 10;
        private static final int m_id_btn1 = 11;
        private static final int m_id_btn2 = 12;
        private static final int m_id_btn3 = 17;
        private static final int m_id_up = 22;
        private static final int m_id_down = 23;
        private static final int m_id_break = 16;

        /**
         * Game pad state that the handler changes and then sends with SendData; it is used only in
         * handleMessage and surfaceDestroyed.
         */
        private ZenrimexGamePad m_GamePad = new ZenrimexGamePad();

        // 256: control pressed, 257: control released or toggled,
        // 258: steering wheel value, 259: power slider position
        private Handler m_handler = new Handler() {
            // The handler is created as a field while onCreate builds this view on the UI thread,
            // so it is bound to that thread's looper. Every message is handled there, including
            // those sent from the sensor callback.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Button IDs map to game pad indexes one below their label number; for
                    // example, "LB(5)" sets index 4 and "Start(10)" sets index 9.
                    case 256:
                        switch (msg.arg1) {
                            case m_id_lb:
                                m_GamePad.ButtonStateChange(4, true);
                                m_GamePad.SendData();
                                break;
                            case m_id_start:
                                m_GamePad.ButtonStateChange(9, true);
                                m_GamePad.SendData();
                                break;
                            case m_id_back:
                                m_GamePad.ButtonStateChange(8, true);
                                m_GamePad.SendData();
                                break;
                            case m_id_rb:
                                m_GamePad.ButtonStateChange(5, true);
                                m_GamePad.SendData();
                                break;
                            // Up pushes the left stick's Y to -32766 and down pushes it to 32767;
                            // releasing either one sets it back to 0.
                            case m_id_up:
                                m_GamePad.LeftJoystickYChange((short) -32766);
                                m_GamePad.SendData();
                                break;
                            // Gas moves the slider knob to its top end with bsend false, so no 259
                            // message follows, and the trigger is set here directly.
                            case m_id_gas:
                                m_powerslider.DragSliderbar(m_powerslider.m_fbeginptY, false);
                                m_GamePad.RightTriggerChange((byte) 1);
                                m_GamePad.SendData();
                                break;
                            // Brake mirrors gas: the knob goes to the bottom end and the left
                            // trigger is set directly.
                            case m_id_break:
                                m_powerslider.DragSliderbar(m_powerslider.m_fendptY, false);
                                m_GamePad.LeftTriggerChange((byte) 1);
                                m_GamePad.SendData();
                                break;
                            case m_id_down:
                                m_GamePad.LeftJoystickYChange((short) 32767);
                                m_GamePad.SendData();
                                break;
                            // TurnLeftest rotates the wheel to -m_maxangle without sending a
                            // message, so the stick is pushed fully left here.
                            case m_id_turnleft:
                                m_steeringwheel.TurnLeftest();
                                m_GamePad.LeftJoystickXChange((short) -32766);
                                m_GamePad.SendData();
                                break;
                            // Turn right goes through SteeringWheelRotate, which clamps to
                            // m_maxangle and posts a 258 message that sets the stick, so this case
                            // sends nothing itself.
                            case m_id_turnright:
                                m_steeringwheel.SteeringWheelRotate(m_steeringwheel.m_maxangle, true);
                                break;
                            case m_id_btn0:
                                m_GamePad.ButtonStateChange(0, true);
                                m_GamePad.SendData();
                                break;
                            case m_id_btn1:
                                m_GamePad.ButtonStateChange(1, true);
                                m_GamePad.SendData();
                                break;
                            case m_id_btn2:
                                m_GamePad.ButtonStateChange(2, true);
                                m_GamePad.SendData();
                                break;
                            case m_id_btn3:
                                m_GamePad.ButtonStateChange(3, true);
                                m_GamePad.SendData();
                                break;
                            default:
                                break;
                        }
                        break;
                    // arg2 carries the float bits of the wheel angle divided by m_maxangle. For
                    // example, 25 of 50 degrees gives 0.5, which becomes a stick X of 16383 after
                    // truncation.
                    case 258:
                        m_GamePad.LeftJoystickXChange((short) (Float.intBitsToFloat(msg.arg2) * 32767.0F));
                        m_GamePad.SendData();
                        break;
                    case 259:
                        // fpos is 0 at the slider's top end and 1 at its bottom. Above 0.5 it
                        // drives the left trigger by distance from the bottom: 0.8 gives
                        // (1-0.8)*255 = 51. At or below 0.5 it drives the right trigger: 0.2 gives
                        // 51 and 0.5 gives 127, so both triggers stay within a byte's positive
                        // range.
                        float fpos = Float.intBitsToFloat(msg.arg2);
                        if (fpos > 0.5) {
                            m_GamePad.LeftTriggerChange((byte) ((1 - fpos) * 255.0F));
                            m_GamePad.SendData();
                        } else {
                            m_GamePad.RightTriggerChange((byte) (fpos * 255.0F));
                            m_GamePad.SendData();
                        }
                        break;
                    // On release, buttons clear, up and down center the Y axis, and gas and brake
                    // recenter the knob with Reset before the trigger is written.
                    case 257:
                        switch (msg.arg1) {
                            case m_id_lb:
                                m_GamePad.ButtonStateChange(4, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_start:
                                m_GamePad.ButtonStateChange(9, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_back:
                                m_GamePad.ButtonStateChange(8, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_rb:
                                m_GamePad.ButtonStateChange(5, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_up:
                            case m_id_down:
                                m_GamePad.LeftJoystickYChange((short) 0);
                                m_GamePad.SendData();
                                break;
                            case m_id_gas:
                                m_powerslider.Reset();
                                m_GamePad.RightTriggerChange((byte) -128);
                                m_GamePad.SendData();
                                break;
                            case m_id_break:
                                m_powerslider.Reset();
                                m_GamePad.LeftTriggerChange((byte) -128);
                                m_GamePad.SendData();
                                break;
                            // Either steering button recenters the wheel, and the 258 message that
                            // follows, carrying 0, centers the stick.
                            case m_id_turnleft:
                            case m_id_turnright:
                                m_steeringwheel.SteeringWheelRotate(0, true);
                                break;
                            case m_id_btn0:
                                m_GamePad.ButtonStateChange(0, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_btn1:
                                m_GamePad.ButtonStateChange(1, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_btn2:
                                m_GamePad.ButtonStateChange(2, false);
                                m_GamePad.SendData();
                                break;
                            case m_id_btn3:
                                m_GamePad.ButtonStateChange(3, false);
                                m_GamePad.SendData();
                                break;
                            // Sent when the wheel control itself is released; only X is centered.
                            case m_id_steeringwheel:
                                m_GamePad.LeftJoystickXChange((short) 0);
                                m_GamePad.SendData();
                                break;
                            case m_id_powerslider:
                                m_GamePad.LeftTriggerChange((byte) -128);
                                m_GamePad.SendData();
                                break;
                            // Tilt-throttle toggle. Turning it on registers the accelerometer
                            // unless the steering toggle already has it running; a failed
                            // registration shows a toast and leaves the box unchecked. Turning it
                            // off unregisters the listener only when the steering toggle is also
                            // off, since one listener serves both toggles. It then recenters the
                            // slider and resets and sends the pad.
                            case m_id_gravity_ud:
                                if (!m_gravitybtn_ud.IsCheck()) {
                                    if (!m_acceSensor.IsActive()) {
                                        if (m_acceSensor.RegisterListener()) {
                                            m_gravitybtn_ud.setChecked(true);
                                        } else {
                                            Toast.makeText(getApplicationContext(), getText(R.string.sensor_not_available), Toast.LENGTH_LONG).show();
                                            m_gravitybtn_ud.setChecked(false);
                                        }
                                    } else {
                                        m_gravitybtn_ud.setChecked(true);
                                    }
                                } else {
                                    if (!m_gravitybtn_lr.IsCheck()) {
                                        if (m_acceSensor.IsActive()) {
                                            m_acceSensor.UnregisterListener();
                                            m_gravitybtn_ud.setChecked(false);
                                        }
                                        m_powerslider.Reset();
                                    } else {
                                        m_gravitybtn_ud.setChecked(false);
                                        m_powerslider.Reset();
                                    }
                                    m_GamePad.Reset();
                                    m_GamePad.SendData();
                                }
                                break;
                            // Same logic for tilt steering with the roles swapped; it recenters
                            // the wheel instead of the slider, and that rotation also posts a 258
                            // message with 0.
                            case m_id_gravity_lr:
                                if (!m_gravitybtn_lr.IsCheck()) {
                                    if (!m_acceSensor.IsActive()) {
                                        if (m_acceSensor.RegisterListener()) {
                                            m_gravitybtn_lr.setChecked(true);
                                        } else {
                                            Toast.makeText(getApplicationContext(), getText(R.string.sensor_not_available), Toast.LENGTH_LONG).show();
                                            m_gravitybtn_lr.setChecked(false);
                                        }
                                    } else {
                                        m_gravitybtn_lr.setChecked(true);
                                    }
                                } else {
                                    if (!m_gravitybtn_ud.IsCheck()) {
                                        if (m_acceSensor.IsActive()) {
                                            m_acceSensor.UnregisterListener();
                                            m_gravitybtn_lr.setChecked(false);
                                        }
                                        m_steeringwheel.SteeringWheelRotate((float) 0, true);
                                    } else {
                                        m_gravitybtn_lr.setChecked(false);
                                        m_steeringwheel.SteeringWheelRotate((float) 0, true);
                                    }
                                    m_GamePad.Reset();
                                    m_GamePad.SendData();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };
        /**
         * These controls take m_handler when they are constructed, so they must stay declared
         * after it: field initializers run in textual order, and an earlier one would receive
         * null.
         */
        private SteeringWheel m_steeringwheel = new SteeringWheel(m_id_steeringwheel, m_handler);
        private PowerSlider m_powerslider = new PowerSlider(m_id_powerslider, m_handler);
        /**
         * Toggle labels come from the enclosing activity's string resources, which are available
         * because the view is built after setContentView.
         */
        private ImageCheckBox m_gravitybtn_lr = new ImageCheckBox(m_id_gravity_lr, m_handler, getText(R.string.racemode_gsensor_sw).toString());
        private ImageCheckBox m_gravitybtn_ud = new ImageCheckBox(m_id_gravity_ud, m_handler, getText(R.string.racemode_gsensor_gas).toString());

        private StaticButton m_btn0 = new StaticButton(m_id_btn0, m_handler, "Y(1)");
        private StaticButton m_btn1 = new StaticButton(m_id_btn1, m_handler, "B(2)");
        private StaticButton m_btn2 = new StaticButton(m_id_btn2, m_handler, "A(3)");
        private StaticButton m_btn3 = new StaticButton(m_id_btn3, m_handler, "X(4)");
        private StaticButton m_btnback = new StaticButton(m_id_back, m_handler, "Back(9)");
        private StaticButton m_btnstart = new StaticButton(m_id_start, m_handler, "Start(10)");
        private StaticButton m_btnlb = new StaticButton(m_id_lb, m_handler, "LB(5)");
        private StaticButton m_btnrb = new StaticButton(m_id_rb, m_handler, "RB(6)");
        private StaticButton m_btnup = new StaticButton(m_id_up, m_handler, "LY+");
        private StaticButton m_btndown = new StaticButton(m_id_down, m_handler, "LY-");

        private StaticButton m_btn_turnleft = new StaticButton(m_id_turnleft, m_handler, getText(R.string.rm_steerleft).toString());
        private StaticButton m_btn_turnright = new StaticButton(m_id_turnright, m_handler, getText(R.string.rm_steerright).toString());
        private StaticButton m_btn_gas = new StaticButton(m_id_gas, m_handler, getText(R.string.rm_accelerate).toString());
        private StaticButton m_btn_break = new StaticButton(m_id_break, m_handler, getText(R.string.rm_break).toString());

        /**
         * Display size read in surfaceCreated; all layout and the buffer bitmap use these pixels,
         * and surfaceChanged relies on them being set first.
         */
        private DisplayMetrics m_dm;
        private Canvas m_canvas;
        /**
         * Off-screen canvas over m_bufbitmap at full display size; only the render loop draws into
         * it.
         */
        private Canvas m_canvas_buf;
        private Bitmap m_dashboardbmp;
        /**
         * Recycled in surfaceDestroyed only after the render thread has been joined.
         */
        Bitmap m_bufbitmap;
        /**
         * List order is both the draw order (later entries on top) and the hit-test order.
         * surfaceCreated clears the list before filling it, so a recreated surface does not add
         * duplicates.
         */
        private List<TransImageButton> m_controls = new ArrayList<TransImageButton>();
        /**
         * Count of pending redraws, guarded by m_Lock. surfaceCreated bumps it before starting the
         * thread, and surfaceDestroyed clears it after the join.
         */
        private int m_iUpdateRef = 0;
        /**
         * Marked volatile so the render thread sees the stop written by surfaceDestroyed; that
         * write is also made under m_Lock together with a notify.
         */
        private volatile boolean m_bRunning = true;

        /**
         * Monitor for the redraw counter: writers increment and notify, and the render thread
         * waits while nothing is pending.
         */
        private final Object m_Lock = new Object();

        private SensorCallbacks m_sensorcallbacks = new SensorCallbacks() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Steering angle is the chosen axis reading times the sign, divided by 5.5 and
                // scaled by 50 degrees; for example, 2.2 gives 20 degrees. SteeringWheelRotate
                // clamps it to ±m_maxangle and posts the stick value.
                if (m_gravitybtn_lr.IsCheck())
                    m_steeringwheel.SteeringWheelRotate(
                            m_isteering_sensor_axis_value * event.values[m_isteering_sensor_axis] / (float) 5.5 * 50, true);

                // values[2] from -3 to 6.5 maps linearly from the slider's bottom end to its top;
                // for example, 1.75 lands at the midpoint. DragSliderbar clamps readings outside
                // that range and, with bsend true, posts the trigger value.
                if (m_gravitybtn_ud.IsCheck())
                    m_powerslider.DragSliderbar(m_powerslider.m_fendptY + (event.values[2] + 3) * (m_powerslider.m_fbeginptY - m_powerslider.m_fendptY) / (float) 9.5, true);

                // Every reading requests a redraw, even when neither toggle is checked.
                synchronized (m_Lock) {
                    m_iUpdateRef++;
                    m_Lock.notify();
                }
            }

            @Override
            public void onRegisterListener() {

            }

            @Override
            public void onUnregisterListener() {
                m_steeringwheel.OnButtonUp(null, 0);
                m_powerslider.OnButtonUp(null, 0);
            }
        };

        /**
         * Maps the display-size buffer onto the surface; surfaceChanged rebuilds it.
         */
        Matrix m_scal = new Matrix();
        /**
         * Surface size divided by display size, per axis. Touch coordinates are divided by these
         * to reach buffer coordinates; for example, a surface half the display width gives 0.5,
         * and a touch at x 300 lands at x 600 in the buffer.
         */
        float m_fxscal = 1;
        float m_fyscal = 1;
        private SurfaceHolder m_holder;

        /**
         * Only registers for surface callbacks; drawing does not begin until surfaceCreated starts
         * the thread.
         */
        public RMSurfaceView(Context context) {
            super(context);
            m_thread = new Thread(this);

            m_holder = getHolder();
            m_holder.addCallback(this);

        }

        /**
         * A down event hit-tests only the pointer that went down, in buffer coordinates, and binds
         * every inactive control under it to that pointer's ID. An up event releases the controls
         * bound to the lifting pointer's ID. Every case requests a redraw, and the event is always
         * consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int ipointercount = event.getPointerCount();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    int ptindex = event.getActionIndex();
                    if (ptindex < ipointercount) {
                        for (int i = 0; i < m_controls.size(); i++) {
                                // Controls with m_bActive set are skipped, so a control already
                                // held is not taken over by a second finger; m_iPointerIndex
                                // stores the pointer ID, not its index.
                                if (!m_controls.get(i).m_bActive && m_controls.get(i).IsPtIn((float) event.getX(ptindex) / m_fxscal, (float) event.getY(ptindex) / m_fyscal)) {
                                    m_controls.get(i).m_iPointerIndex = event.getPointerId(ptindex);
                                    m_controls.get(i).OnButtonDown(event, ptindex);
                                }
                        }
                    }
                    synchronized (m_Lock) {
                        m_iUpdateRef++;
                        m_Lock.notify();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    ptindex = event.getActionIndex();
                    if (ptindex < ipointercount) {
                        for (int i = 0; i < m_controls.size(); i++) {
                                // Matching by pointer ID rather than by index keeps the right
                                // control bound, because a finger's index can change when other
                                // fingers lift.
                                if (m_controls.get(i).m_bActive && m_controls.get(i).m_iPointerIndex == event.getPointerId(ptindex)) {
                                    m_controls.get(i).OnButtonUp(event, ptindex);
                                }
                        }
                    }
                    synchronized (m_Lock) {
                        m_iUpdateRef++;
                        m_Lock.notify();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves reach only the wheel and the slider, each fed the pointer whose ID it
                    // holds.
                    for (int i = 0; i < ipointercount; i++) {

                            if (m_steeringwheel.m_bActive && event.getPointerId(i) == m_steeringwheel.m_iPointerIndex)
                                m_steeringwheel.OnButtonMove(event, i);


                            if (m_powerslider.m_bActive && event.getPointerId(i) == m_powerslider.m_iPointerIndex)
                                m_powerslider.OnButtonMove(event, i);
                        }
                    synchronized (m_Lock) {
                        m_iUpdateRef++;
                        m_Lock.notify();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }


        @Override
        public void run() {
            // The loop sleeps while no redraw is pending, then draws one frame and decrements the
            // counter by one, so requests queued while it slept produce one frame each; for
            // example, three touch events give three redraws. If lockCanvas returns null, the
            // counter is left as it is and the loop retries at once.
            while (m_bRunning) {
                // The check happens inside the lock, so a notify that arrives after it is not
                // missed.
                try {
                    synchronized (m_Lock) {
                        if (m_iUpdateRef == 0 && m_bRunning)
                            m_Lock.wait();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Exits without drawing when woken by surfaceDestroyed's notify, so no frame
                // touches bitmaps that are about to be recycled.
                if (!m_bRunning)
                    break;
                m_canvas = m_holder.lockCanvas();
                if (m_canvas != null) {
                    // A recycled dashboard bitmap is skipped instead of drawn.
                    if (!m_dashboardbmp.isRecycled())
                        m_canvas_buf.drawBitmap(m_dashboardbmp, 0, 0, null);
                    // Controls draw over the dashboard in list order.
                    for (int i = 0; i < m_controls.size(); i++) {
                        m_controls.get(i).UpdateView(m_canvas_buf);
                    }
                    synchronized (m_Lock) {
                        // The count never drops below zero; a request that arrives during the
                        // frame keeps it positive, so another frame follows.
                        if (m_iUpdateRef > 0)
                            m_iUpdateRef--;
                    }
                    // Scales the finished buffer onto the surface in one draw.
                    m_canvas.drawBitmap(m_bufbitmap, m_scal, null);

                    m_holder.unlockCanvasAndPost(m_canvas);
                }

            }
        }


        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Rebuilds the scale from the new surface size; this needs m_dm, which surfaceCreated
            // sets and which the surface calls first.
            m_scal.reset();
            m_fxscal = (float) width / m_dm.widthPixels;
            m_fyscal = (float) height / m_dm.heightPixels;

            m_scal.postScale(m_fxscal, m_fyscal);

            // The seek bar margins use the same scale so the bar follows the dashboard; for
            // example, a 1920-pixel display shown at 0.5 gives a left margin of 1920*0.35*0.5 =
            // 336.
            sensitivity_adjust_view.post(new Runnable() {

                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sensitivity_adjust_view.getLayoutParams();
                    layoutParams.leftMargin = (int) (m_dm.widthPixels * m_fseekbarXscal * m_fxscal);
                    layoutParams.topMargin = (int) (m_dm.heightPixels * m_fseekbarYscal * m_fyscal);
                    sensitivity_adjust_view.setLayoutParams(layoutParams);
                }
            });

            // Requests a redraw so the next frame uses the new scale.
            synchronized (m_Lock) {
                m_iUpdateRef++;
                m_Lock.notify();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A new sensor wrapper is built on each surface creation, using this view's callbacks.
            m_acceSensor = new AccelerometerSensor(RaceMode.this, m_sensorcallbacks);


            Paint fontpaint = new Paint();
            fontpaint.setColor(Color.YELLOW);
            fontpaint.setTextAlign(Paint.Align.CENTER);
            fontpaint.setAntiAlias(true);
            fontpaint.setFakeBoldText(true);

            fontpaint.setTextSize(54);
            m_dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m_dm);
            m_bufbitmap = Bitmap.createBitmap(m_dm.widthPixels, m_dm.heightPixels, Bitmap.Config.ARGB_8888);
            m_canvas_buf = new Canvas(m_bufbitmap);

            // The dashboard's raw size sets the matrix m, and every control bitmap reuses m, so
            // all are scaled by the same factors; for example, a 960-wide dashboard on a 1920-wide
            // display doubles every control's width.
            Bitmap rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.dashboard);
            Matrix m = new Matrix();
            m.reset();
            m.postScale((float) m_dm.widthPixels / rawbmp.getWidth(), (float) m_dm.heightPixels / rawbmp.getHeight());

            m_dashboardbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            rawbmp.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.buttonnitrogen_normal);
            // Both toggles share the same normal and pressed bitmap objects.
            m_gravitybtn_ud.m_bmp = m_gravitybtn_lr.m_bmp =
                    Bitmap.createBitmap(
                            rawbmp,
                            0,
                            0,
                            rawbmp.getWidth(),
                            rawbmp.getHeight(),
                            m,
                            true);

            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.buttonnitrogen_down);
            m_gravitybtn_ud.m_downbmp = m_gravitybtn_lr.m_downbmp =
                    Bitmap.createBitmap(
                            rawbmp,
                            0,
                            0,
                            rawbmp.getWidth(),
                            rawbmp.getHeight(),
                            m,
                            true);



                // Centered horizontally using integer halves of the display and bitmap widths;
                // this must come after the bitmap is assigned.
                m_gravitybtn_ud.m_fposX = m_gravitybtn_lr.m_fposX = (m_dm.widthPixels / 2) - m_gravitybtn_lr.m_bmp.getWidth() / 2;
                m_gravitybtn_lr.m_fposY = m_dm.heightPixels * m_fgravitybtnYscal_lr;
                m_gravitybtn_ud.m_fposY = m_dm.heightPixels * m_fgravitybtnYscal_ud;
                rawbmp.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.steeringwheel);

            m_steeringwheel.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);


            // The wheel is centered and then shifted right by 2% of its own width.
            m_steeringwheel.m_fposX = (float) ((m_dm.widthPixels / 2) - m_steeringwheel.m_bmp.getWidth() / 2 + 0.02 * m_steeringwheel.m_bmp.getWidth());
            m_steeringwheel.m_fposY = m_dm.heightPixels * m_fwheelverticaloffset;


            // The rotation pivot is the display's horizontal center and the vertical center of the
            // lr toggle, so that toggle's bitmap and Y must be set before this line.
            m_steeringwheel.m_frotatecenterx = m_dm.widthPixels / 2;
            m_steeringwheel.m_frotatecentery = m_gravitybtn_lr.m_fposY + m_gravitybtn_lr.m_bmp.getHeight() / 2;
            // The matrix restarts as a pure translation to the wheel's position; later rotations
            // are posted around the pivot on top of it, and m_fcurrentrotateangle tracks their
            // sum.
            m_steeringwheel.m_stmatrix.reset();
            m_steeringwheel.m_stmatrix.postTranslate(m_steeringwheel.m_fposX, m_steeringwheel.m_fposY);

            rawbmp.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.power_slider);

            m_powerslider.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            // The knob runs on a line from (85% width, 35% height) to (90% width, 64.1% height).
            // On a 1000x600 display that gives ends (850, 210) and (900, 384.6) and a starting
            // position of (875, 297.3).
            m_powerslider.SetInitialPos(
                    m_dm.widthPixels * m_fslidertopXscal,
                    m_dm.heightPixels * m_fslidertopYscal,
                    m_dm.widthPixels * m_fsliderbottomXscal,
                    m_dm.heightPixels * m_fsliderbottomYscal);

            rawbmp.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_nor);
            m_btn0.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn0.SetPaint(fontpaint);
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_down);
            m_btn0.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);

            m_btn0.m_fposX = m_dm.widthPixels * m_fbtn0Xscal;
            m_btn0.m_fposY = m_dm.heightPixels * m_fbtn0Yscal;

            rawbmp.recycle();

            System.gc();


            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_nor);
            m_btn1.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);

            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_down);
            m_btn1.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn1.SetPaint(fontpaint);
            m_btn1.m_fposX = m_dm.widthPixels * m_fbtn1Xscal;
            m_btn1.m_fposY = m_dm.heightPixels * m_fbtn1Yscal;
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_nor);
            m_btn2.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_down);
            m_btn2.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn2.SetPaint(fontpaint);
            m_btn2.m_fposX = m_dm.widthPixels * m_fbtn2Xscal;
            m_btn2.m_fposY = m_dm.heightPixels * m_fbtn2Yscal;
            rawbmp.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_gas_nor);
            m_btn_gas.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);

            m_btn_gas.SetPaint(fontpaint);
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_gas_down);
            m_btn_gas.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_gas.m_fposX = m_dm.widthPixels * m_fgasXscal;
            m_btn_gas.m_fposY = m_dm.heightPixels * m_fgasYscal;
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_gas_nor);
            m_btn_break.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_break.SetPaint(fontpaint);

            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_gas_down);
            m_btn_break.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_break.m_fposX = m_dm.widthPixels * m_fbreakXscal;
            m_btn_break.m_fposY = m_dm.heightPixels * m_fbreakYscal;
            rawbmp.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_nor);
            m_btn3.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn3.SetPaint(fontpaint);
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_btn_down);
            m_btn3.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn3.m_fposX = m_dm.widthPixels * m_fbtn3Xscal;
            m_btn3.m_fposY = m_dm.heightPixels * m_fbtn3Yscal;
            rawbmp.recycle();

            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_nor);
            m_btnback.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);

            // Smaller text size for Back, Start, LB and RB; the up and down buttons switch to 34
            // further on.
            fontpaint.setTextSize(27);
            m_btnback.SetPaint(fontpaint);
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_down);
            m_btnback.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnback.m_fposX = m_dm.widthPixels * m_fbackXscal;
            m_btnback.m_fposY = m_dm.heightPixels * m_fbackYscal;
            rawbmp.recycle();

            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_nor);
            m_btnstart.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnstart.SetPaint(fontpaint);
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_down);
            m_btnstart.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnstart.m_fposX = m_dm.widthPixels * m_fstartXscal;
            m_btnstart.m_fposY = m_dm.heightPixels * m_fstartYscal;
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_nor);
            m_btnlb.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnlb.SetPaint(fontpaint);
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_down);
            m_btnlb.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnlb.m_fposX = m_dm.widthPixels * m_flbXscal;
            m_btnlb.m_fposY = m_dm.heightPixels * m_flbYscal;
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_nor);
            m_btnrb.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnrb.SetPaint(fontpaint);
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_square_btn_down);
            m_btnrb.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnrb.m_fposX = m_dm.widthPixels * m_frbXscal;
            m_btnrb.m_fposY = m_dm.heightPixels * m_frbYscal;
            rawbmp.recycle();

            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_up_nor);
            m_btnup.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            fontpaint.setTextSize(34);
            m_btnup.SetPaint(fontpaint);
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_up_down);
            m_btnup.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btnup.m_fposX = m_dm.widthPixels * m_fupXscal;
            m_btnup.m_fposY = m_dm.heightPixels * m_fupYscal;
            rawbmp.recycle();

            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_down_nor);
            m_btndown.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btndown.SetPaint(fontpaint);
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_down_down);
            m_btndown.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btndown.m_fposX = m_dm.widthPixels * m_fdownXscal;
            m_btndown.m_fposY = m_dm.heightPixels * m_fdownYscal;
            rawbmp.recycle();

            System.gc();

            // VIP users get the saved maximum angle (default 50) and a seek bar that changes it;
            // progress maps to 0.8*progress+5 degrees, so 100 gives 85 and 0 gives the minimum of
            // 5.
            if (HelperClass.isVIPValid(RaceMode.this)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RaceMode.this);
                m_steeringwheel.m_maxangle = prefs.getFloat("Steering wheel max angle", 50);

                m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        m_steeringwheel.m_maxangle = (float) ((float) 0.8 * progress + 5);
                    }
                });
            } else {
                // Users without VIP keep a fixed 50-degree limit.
                m_steeringwheel.m_maxangle = 50;
            }
            // Inverse of the listener's formula, truncated: 50 degrees gives progress 56, which
            // the listener turns back into 49.8 when it fires.
            m_seekbar.setProgress((int) (5 * (m_steeringwheel.m_maxangle - 5) / 4));

            // Separate smaller paint for the steering button labels.
            Paint fontpaint_small = new Paint();
            fontpaint_small.setColor(Color.YELLOW);
            fontpaint_small.setFakeBoldText(true);
            fontpaint_small.setAntiAlias(true);

            fontpaint_small.setTextAlign(Paint.Align.CENTER);
            fontpaint_small.setTextSize(28);

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_turnleft_nor);
            m_btn_turnleft.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_turnleft.SetPaint(fontpaint_small);
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_turnleft_down);
            m_btn_turnleft.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_turnleft.m_fposX = m_dm.widthPixels * m_fturnleftXscal;
            m_btn_turnleft.m_fposY = m_dm.heightPixels * m_fturnleftYscal;

            rawbmp.recycle();

            System.gc();

            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_turnright_nor);
            m_btn_turnright.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_turnright.SetPaint(fontpaint_small);
            rawbmp.recycle();
            System.gc();
            rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.rm_turnright_down);
            m_btn_turnright.m_downbmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_btn_turnright.m_fposX = m_dm.widthPixels * m_fturnrightXscal;
            m_btn_turnright.m_fposY = m_dm.heightPixels * m_fturnrightYscal;
            rawbmp.recycle();
            System.gc();

            // The wheel is added first, so it is drawn first and any control overlapping it
            // appears on top.
            m_controls.clear();
            m_controls.add(m_steeringwheel);
            m_controls.add(m_powerslider);
            m_controls.add(m_gravitybtn_lr);
            m_controls.add(m_gravitybtn_ud);

            m_controls.add(m_btn0);
            m_controls.add(m_btn1);
            m_controls.add(m_btn2);
            m_controls.add(m_btn3);

            m_controls.add(m_btn_turnleft);
            m_controls.add(m_btn_turnright);
            m_controls.add(m_btn_gas);
            m_controls.add(m_btn_break);

            m_controls.add(m_btnback);
            m_controls.add(m_btnstart);


            m_controls.add(m_btnlb);
            m_controls.add(m_btnrb);
            m_controls.add(m_btnup);
            m_controls.add(m_btndown);


            // One pending redraw, so the new thread paints the first frame at once.
            m_iUpdateRef++;

            // A thread can only be started once, so a new render thread is created each time the
            // surface is created. surfaceDestroyed stops the previous one.
            m_bRunning = true;
            if (!m_thread.isAlive()) {
                m_thread = new Thread(this);
                m_thread.start();
            }



        }

        /**
         * Saves the VIP steering limit, returns the wheel and slider to center, resets and sends
         * the pad, releases the sensor and its toggles, then stops and joins the render thread
         * before freeing the bitmaps.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (HelperClass.isVIPValid(RaceMode.this)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RaceMode.this);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putFloat("Steering wheel max angle", m_steeringwheel.m_maxangle);
                edit.commit();
            }
            // Rotating back to 0 keeps m_fcurrentrotateangle consistent with the unrotated matrix
            // that the next surfaceCreated builds. The 258 message it posts is handled after this
            // callback returns, since it goes to this same thread.
            m_steeringwheel.SteeringWheelRotate(0, true);
            m_powerslider.Reset();

            m_GamePad.Reset();
            m_GamePad.SendData();

            if (m_acceSensor.IsActive()) {
                m_acceSensor.UnregisterListener();
                m_gravitybtn_lr.setChecked(false);
                m_gravitybtn_ud.setChecked(false);
            }

            Zenrimex_Sensor.CleanUp();

            // Stops the render loop and waits for it to finish its frame before the bitmaps are
            // recycled.
            synchronized (m_Lock) {
                m_bRunning = false;
                m_Lock.notify();
            }
            try {
                // join returns once run has left its loop.
                m_thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Clears pending redraws so the next render loop starts by waiting.
            m_iUpdateRef = 0;

            // The render thread has ended by this point, so none of these bitmaps is being drawn
            // when it is recycled.
            m_bufbitmap.recycle();

            m_dashboardbmp.recycle();

            // Each control frees its own bitmaps; the wheel and the slider free only m_bmp.
            for (int i = 0; i < m_controls.size(); i++) {
                m_controls.get(i).ResRelease();

            }

            System.gc();
        }
    }

    /**
     * Draws its bitmap through a matrix that accumulates rotations, while m_fcurrentrotateangle
     * holds the net angle in degrees. Rotations clamp to ±m_maxangle and report angle/m_maxangle
     * in a 258 message. Its press, release and move overrides have empty bodies, so it turns only
     * through the steering buttons, the sensor and recentering.
     */
    public class SteeringWheel extends TransImageButton {
        /**
         * Limit in degrees, and also the divisor for the reported value; the seek bar listener
         * keeps it at 5 or more.
         */
        public float m_maxangle = 50;
        private Matrix m_stmatrix = new Matrix();
        public float m_frotatecenterx, m_frotatecentery;
        public float m_fcurrentrotateangle = 0;

        public SteeringWheel(int nid, Handler handler) {
            super(nid, handler);
        }

        @Override
        public void OnButtonDown(MotionEvent event, int ipointindex) {

        }

        @Override
        public void OnButtonUp(MotionEvent event, int ipointindex) {

        }

        @Override
        public void OnButtonMove(MotionEvent event, int ipointindex) {
        }

        @Override
        public Boolean UpdateView(Canvas canvas) {
            // Skips drawing once the bitmap has been recycled.
            if (!m_bmp.isRecycled())
                canvas.drawBitmap(m_bmp, m_stmatrix, null);
            return false;
        }

        /**
         * Rotates by the difference to -m_maxangle; for example, from 20 with a limit of 50 it
         * rotates by -70. It sends no message.
         */
        public void TurnLeftest() {
            float fdegree = -m_maxangle;
            float reldegree = fdegree - m_fcurrentrotateangle;
            m_fcurrentrotateangle = fdegree;
            m_stmatrix.postRotate(reldegree, m_frotatecenterx, m_frotatecentery);
        }

        /**
         * babs true treats fdegree as a target angle and false as a step; both clamp to the limit.
         * For example, an absolute 70 with a limit of 50, starting from 10, rotates by 40, and a
         * step of 20 from 40 is cut to 10. The message carries the net angle divided by the limit
         * as float bits.
         */
        public void SteeringWheelRotate(float fdegree, boolean babs) {
            if (babs) {
                float reldegree;
                if (fdegree > m_maxangle) {
                    reldegree = m_maxangle - m_fcurrentrotateangle;
                    m_fcurrentrotateangle = m_maxangle;
                } else if (fdegree < -m_maxangle) {
                    reldegree = -m_maxangle - m_fcurrentrotateangle;
                    m_fcurrentrotateangle = -m_maxangle;
                } else {
                    reldegree = fdegree - m_fcurrentrotateangle;
                    m_fcurrentrotateangle = fdegree;
                }
                m_stmatrix.postRotate(reldegree, m_frotatecenterx, m_frotatecentery);
            } else {
                if (m_fcurrentrotateangle + fdegree > m_maxangle) {
                    fdegree = m_maxangle - m_fcurrentrotateangle;
                } else if (m_fcurrentrotateangle + fdegree < -m_maxangle) {
                    fdegree = -m_maxangle - m_fcurrentrotateangle;
                }
                m_fcurrentrotateangle += fdegree;
                m_stmatrix.postRotate(fdegree, m_frotatecenterx, m_frotatecentery);
            }
            Message message = new Message();
            message.what = 258;
            message.arg1 = m_iID;
            message.arg2 = Float.floatToIntBits(m_fcurrentrotateangle / m_maxangle);
            if (m_handler != null)
                m_handler.sendMessage(message);
        }

        @Override
        public void ResRelease() {
            m_bmp.recycle();
        }
    }

    /**
     * The knob moves along a slanted line between a begin point (top) and an end point (bottom),
     * with X derived from Y through the slope. Clamping in DragSliderbar assumes the begin Y is
     * smaller than the end Y.
     */
    public class PowerSlider extends TransImageButton {
        private float m_fbeginptX;
        public float m_fbeginptY;
        public float m_fendptY;
        private float m_slope;

        public PowerSlider(int nid, Handler handler) {
            super(nid, handler);
        }

        public void SetInitialPos(float fbeginptX, float fbeginptY, float fendptX, float fendptY) {
            m_fbeginptX = fbeginptX;
            m_fbeginptY = fbeginptY;
            m_fendptY = fendptY;

            // Change in X per unit of Y; the begin and end Y must differ, or this divides by zero.
            m_slope = (fendptX - fbeginptX) / (fendptY - fbeginptY);

            // The knob starts at the midpoint of the line.
            m_fposY = (fbeginptY + fendptY) / 2;
            m_fposX = (m_fposY - m_fbeginptY) * m_slope + m_fbeginptX;
        }

        @Override
        public void OnButtonDown(MotionEvent event, int ipointindex) {
        }

        @Override
        public void OnButtonUp(MotionEvent event, int ipointindex) {

        }

        @Override
        public void OnButtonMove(MotionEvent event, int ipointindex) {

        }

        /**
         * Moves the knob back to the midpoint without sending a message, so callers set the
         * triggers themselves.
         */
        public void Reset() {
            m_fposY = (m_fbeginptY + m_fendptY) / 2;
            m_fposX = (m_fposY - m_fbeginptY) * m_slope + m_fbeginptX;
        }

        /**
         * Clamps fpos to the range from begin Y to end Y and derives X. With bsend true it reports
         * (Y - begin)/(end - begin) as float bits in a 259 message; for example, Y 297.3 between
         * ends 210 and 384.6 gives 0.5.
         */
        public void DragSliderbar(float fpos, boolean bsend) {
            m_fposY = fpos;
            if (m_fposY < m_fbeginptY) {
                m_fposY = m_fbeginptY;
            } else if (m_fposY > m_fendptY) {
                m_fposY = m_fendptY;
            }

            m_fposX = (m_fposY - m_fbeginptY) * m_slope + m_fbeginptX;
            if (bsend) {
                Message message = new Message();
                message.what = 259;
                message.arg1 = m_iID;
                message.arg2 = Float.floatToIntBits((m_fposY - m_fbeginptY) / (m_fendptY - m_fbeginptY));
                if (m_handler != null)
                    m_handler.sendMessage(message);
            }
        }

        /**
         * Puts the knob at the bottom end without sending a message.
         */
        public void DownLowest() {
            m_fposY = m_fendptY;
            m_fposX = (m_fposY - m_fbeginptY) * m_slope + m_fbeginptX;
        }

        @Override
        public void ResRelease() {
            m_bmp.recycle();

        }

    }
}
