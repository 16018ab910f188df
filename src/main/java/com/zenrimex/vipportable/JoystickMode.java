/*
 * Shows a full-screen on-screen gamepad on a SurfaceView and turns touches into gamepad reports.
 * On the UI thread, each touch is matched to the controls under its pointers. The controls are
 * built with m_handler, whose handleMessage updates a ZenrimexGamePad and calls SendData after
 * each change. A separate render thread sleeps on m_Lock until touch or surface callbacks add to
 * m_iUpdateRef, then repaints every control into an offscreen bitmap the size of the display and
 * draws it scaled onto the surface. When started with the forResult extra, the screen records one
 * d-pad press and release and returns them to its caller.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.GamepadInput;
import com.zenrimex.devices.ZenrimexGamePad;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the pad view and holds the result state, forResult and inputBundle, which
 * the view's handler fills and returns.
 */
public class JoystickMode extends Activity {
    /**
     * Read from the "forResult" intent extra in onCreate. When true, d-pad presses are recorded,
     * the first d-pad release ends the activity with RESULT_OK, and Back ends it with
     * RESULT_CANCELED.
     */
    private boolean forResult = false;
    /**
     * Filled across one press and release: a press stores "downInput" and "name", and the release
     * adds "upInput" and returns the whole bundle under the "inputs" extra. A second arrow pressed
     * before any release overwrites both keys.
     */
    private Bundle inputBundle = new Bundle();
    private JoystickSurfaceView m_SurfaceView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.joystick);
        // Defaults to false, so a plain launch runs the pad normally and never finishes on its
        // own.
        forResult = getIntent().getBooleanExtra("forResult", false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The same "key_vibrate" preference, default true, is passed to all three button classes.
        MTTextButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));
        MTImageButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));
        TransImageButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));
        // The drawing view is added into the layout's container at runtime. Because it is built
        // here on the UI thread, its Handler is bound to the UI thread's Looper.
        LinearLayout m_surfaceview = (LinearLayout) findViewById(R.id.surfaceview);
        m_SurfaceView = new JoystickSurfaceView(this);
        m_surfaceview.addView(m_SurfaceView);

      
    }

    /**
     * Runs each time the activity returns to the foreground, so every return sends another screen
     * view hit named "Mode~joystick".
     */
    protected void onResume() {
        super.onResume();

        ZenrimexApp application = (ZenrimexApp) getApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Mode~joystick");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the render thread is drawing rather than waiting, the interrupt status stays set, and
        // its next Object.wait throws InterruptedException at once, so the loop still returns.
        m_SurfaceView.m_thread.interrupt();
    }

    /**
     * The view is the surface callback and also the Runnable for its own render thread, so both
     * share m_Lock, m_iUpdateRef and the bitmaps.
     */
    public class JoystickSurfaceView extends SurfaceView implements Runnable,
            Callback {
        /**
         * Created with the view as its Runnable but started only from surfaceCreated.
         */
        private Thread m_thread = new Thread(this);
        private SurfaceHolder m_holder;
        private Canvas m_canvas;
        /**
         * Offscreen canvas over m_bufbitmap. Controls always draw here in display-pixel
         * coordinates, and only the finished bitmap is scaled onto the surface.
         */
        private Canvas m_canvas_buf;

        /**
         * Control ids are all distinct. The stick ids 1 and 19 are used as msg.what, and button
         * ids go in arg1 under msg.what 256 or 257, so none of them may equal 256 or 257.
         */
        private static final int m_id_stick = 1;
        private static final int m_id_btn5 = 3;
        private static final int m_id_btn7 = 2;
        private static final int m_id_btn9 = 4;
        private static final int m_id_btn1 = 6;
        private static final int m_id_btn2 = 7;
        private static final int m_id_btn4 = 10;
        private static final int m_id_btn3 = 11;
        private static final int m_id_btn10 = 5;
        private static final int m_id_btn11 = 8;
        private static final int m_id_btn12 = 9;
        private static final int m_id_btn6 = 13;
        private static final int m_id_btn8 = 14;
        private static final int m_id_btn13 = 12;
        private static final int m_id_up = 15;
        private static final int m_id_left = 16;
        private static final int m_id_right = 17;
        private static final int m_id_down = 18;
        private static final int m_id_rstick = 19;

        /**
         * Created with no Looper, so it uses the Looper of the constructing thread. That is the UI
         * thread here, so handleMessage runs on the same thread as onTouchEvent.
         */
        private Handler m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // stick moved: arg1 = x, arg2 = y
                case m_id_stick:
                    // arg1 and arg2 are ints cast to short, so only their low 16 bits reach the
                    // gamepad.
                    m_GamePad.LeftJoystickXChange((short) msg.arg1);
                    m_GamePad.LeftJoystickYChange((short) msg.arg2);
                    m_GamePad.SendData();
                    break;
                case m_id_rstick:
                    m_GamePad.RightJoystickXChange((short) msg.arg1);
                    m_GamePad.RightJoystickYChange((short) msg.arg2);
                    m_GamePad.SendData();
                    break;
                // button pressed, arg1 = button id
                case 256:
                    // Maps control ids to gamepad button indices. For example, m_id_btn1 (6) sets
                    // button 0 and m_id_btn13 (12) sets button 12. Ids not listed, such as the
                    // stick ids, fall through with no report.
                    switch (msg.arg1) {
                    case m_id_btn5:
                        m_GamePad.ButtonStateChange(4, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn4:
                        m_GamePad.ButtonStateChange(3, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn3:
                        m_GamePad.ButtonStateChange(2, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn1:
                        m_GamePad.ButtonStateChange(0, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn2:
                        m_GamePad.ButtonStateChange(1, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn7:
                        // The two trigger buttons drive trigger axes, not buttons: a press sets 1
                        // and the matching release below sets -128.
                        m_GamePad.LeftTriggerChange((byte) 1);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn8:
                        m_GamePad.RightTriggerChange((byte) 1);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn6:
                        m_GamePad.ButtonStateChange(5, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn13:
                        m_GamePad.ButtonStateChange(12, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_up:
                        // Each arrow sets one POV code. In result mode the same code is stored as
                        // downInput, together with a direction name.
                        m_GamePad.POVChange((byte) 0x01);
                        m_GamePad.SendData();
                        if(forResult) {
                            inputBundle.putSerializable("downInput", new GamepadInput(0, 0x01));
                            inputBundle.putString("name", "up");
                        }
                        break;
                    case m_id_down:
                        m_GamePad.POVChange((byte) 0x81);
                        m_GamePad.SendData();
                        if(forResult) {
                            inputBundle.putSerializable("downInput", new GamepadInput(0, 0x81));
                            inputBundle.putString("name", "down");
                        }
                        break;
                    case m_id_left:
                        m_GamePad.POVChange((byte) 0xc1);
                        m_GamePad.SendData();
                        if(forResult) {
                            inputBundle.putSerializable("downInput", new GamepadInput(0, 0xc1));
                            inputBundle.putString("name", "left");
                        }
                        break;
                    case m_id_right:
                        m_GamePad.POVChange((byte) 0x41);
                        m_GamePad.SendData();
                        if(forResult) {
                            inputBundle.putSerializable("downInput", new GamepadInput(0, 0x41));
                            inputBundle.putString("name", "right");
                        }
                        break;
                    case m_id_btn9:
                        m_GamePad.ButtonStateChange(8, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn10:
                        m_GamePad.ButtonStateChange(9, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn11:
                        m_GamePad.ButtonStateChange(10, true);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn12:
                        m_GamePad.ButtonStateChange(11, true);
                        m_GamePad.SendData();
                        break;
                    }
                    break;
                // button released, arg1 = button id
                case 257:
                    switch (msg.arg1) {
                    case m_id_btn5:
                        m_GamePad.ButtonStateChange(4, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn4:
                        m_GamePad.ButtonStateChange(3, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn3:
                        m_GamePad.ButtonStateChange(2, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn1:
                        m_GamePad.ButtonStateChange(0, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn2:
                        m_GamePad.ButtonStateChange(1, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn7:
                        m_GamePad.LeftTriggerChange((byte) -128);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn8:
                        m_GamePad.RightTriggerChange((byte) -128);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn6:
                        m_GamePad.ButtonStateChange(5, false);
                        m_GamePad.SendData();
                        break;
                    // All four arrows release the same way by setting POV to 0x00. Because POV
                    // holds one value, lifting any arrow clears it: press up, then left (POV
                    // 0xc1), then lift up, and POV is 0 while left is still held.
                    case m_id_up:
                    case m_id_down:
                    case m_id_left:
                    case m_id_right:
                        m_GamePad.POVChange((byte) 0x00);
                        m_GamePad.SendData();
                        if(forResult) {
                            // In result mode the first arrow release completes the capture:
                            // downInput, name and upInput (0, 0) go back under "inputs" with
                            // RESULT_OK, and the activity finishes.
                            Intent resultIntent = new Intent();
                            inputBundle.putSerializable("upInput", new GamepadInput(0, 0));
                            resultIntent.putExtra("inputs", inputBundle);
                            setResult(RESULT_OK, resultIntent);
                            JoystickMode.this.finish();
                        }
                        break;
                    case m_id_btn13:
                        m_GamePad.ButtonStateChange(12, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn9:
                        m_GamePad.ButtonStateChange(8, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn10:
                        m_GamePad.ButtonStateChange(9, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn11:
                        m_GamePad.ButtonStateChange(10, false);
                        m_GamePad.SendData();
                        break;
                    case m_id_btn12:
                        m_GamePad.ButtonStateChange(11, false);
                        m_GamePad.SendData();
                        break;
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };
        /**
         * Declared after m_handler, but field initializers finish before any message can be
         * handled, so handleMessage always finds it set.
         */
        private ZenrimexGamePad m_GamePad = new ZenrimexGamePad();
        // Resource..........leave it null and we change the resouce in
        // surfaceCreated
        private Joystick m_stick = new Joystick(m_id_stick, m_handler, false);
        private Joystick m_rstick = new Joystick(m_id_rstick, m_handler, false);

        /**
         * The arrows carry no label. Their bitmaps and positions are assigned in surfaceCreated.
         */
        private StaticButton m_up = new StaticButton(m_id_up, m_handler, null);
        private StaticButton m_left = new StaticButton(m_id_left, m_handler,
                null);
        private StaticButton m_right = new StaticButton(m_id_right, m_handler,
                null);
        private StaticButton m_down = new StaticButton(m_id_down, m_handler,
                null);

        /**
         * Each button gets its id, the shared handler and the label text passed to StaticButton.
         */
        private StaticButton m_btn7 = new StaticButton(m_id_btn7, m_handler,
                "LT(Z-)");
        private StaticButton m_btn5 = new StaticButton(m_id_btn5, m_handler,
                "LB(5)");
        private StaticButton m_btn9 = new StaticButton(m_id_btn9, m_handler,
                "Back(9)");
        private StaticButton m_btn10 = new StaticButton(m_id_btn10, m_handler,
                "Start(10)");
        private StaticButton m_btn1 = new StaticButton(m_id_btn1, m_handler,
                "Y(1)");
        private StaticButton m_btn2 = new StaticButton(m_id_btn2, m_handler,
                "B(2)");
        private StaticButton m_btn11 = new StaticButton(m_id_btn11, m_handler,
                "LS(11)");
        private StaticButton m_btn12 = new StaticButton(m_id_btn12, m_handler,
                "RS(12)");
        private StaticButton m_btn4 = new StaticButton(m_id_btn4, m_handler,
                "X(4)");
        private StaticButton m_btn3 = new StaticButton(m_id_btn3, m_handler,
                "A(3)");
        private StaticButton m_btn13 = new StaticButton(m_id_btn13, m_handler,
                "13");
        private StaticButton m_btn6 = new StaticButton(m_id_btn6, m_handler,
                "RB(6)");
        private StaticButton m_btn8 = new StaticButton(m_id_btn8, m_handler,
                "RT(RZ-)");

        /**
         * Number of pending redraws, guarded by m_Lock. Every touch event and surface change adds
         * one, each drawn frame subtracts one, and surfaceDestroyed sets it to zero.
         */
        private int m_iUpdateRef = 0;
        /**
         * Guards m_iUpdateRef, and keeps bitmap release in surfaceDestroyed from overlapping a
         * frame being drawn.
         */
        private final Object m_Lock = new Object();

        /**
         * Sets both the draw order and the hit-test order. It is filled in surfaceCreated and is
         * empty before that, so touches before the surface exists hit nothing.
         */
        private List<TransImageButton> m_controls = new ArrayList<TransImageButton>();
        /**
         * Set in surfaceCreated. surfaceChanged divides by it, so it depends on the platform
         * calling surfaceCreated first.
         */
        private DisplayMetrics m_dm;

        Bitmap m_bufbitmap;
        /**
         * Maps buffer pixels to surface pixels. m_fxscal and m_fyscal are also used to divide
         * touch points back into buffer coordinates.
         */
        Matrix m_scal = new Matrix();
        float m_fxscal = 1.0f;
        float m_fyscal = 1.0f;

        /**
         * Registering as the holder's callback is what makes surfaceCreated, surfaceChanged and
         * surfaceDestroyed reach this view.
         */
        public JoystickSurfaceView(Context context) {
            super(context);

            m_holder = getHolder();
            m_holder.addCallback((Callback) this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int ipointercount = event.getPointerCount();
            int ptindex, i;
            // ACTION_MASK strips the pointer index bits, so second-finger POINTER_DOWN and
            // POINTER_UP events match these cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // getActionIndex gives the index of the pointer that changed. Controls store
                // pointer ids, not indexes, because indexes shift as other fingers lift while ids
                // stay fixed.
                ptindex = event.getActionIndex();
                if (ptindex < ipointercount) {
                    // Releases every active control held by the lifted pointer. A control's
                    // m_bActive is only ever set through OnButtonDown in the case below.
                    for (i = 0; i < m_controls.size(); i++) {
                        if (m_controls.get(i).m_bActive
                                && m_controls.get(i).m_iPointerIndex == event
                                        .getPointerId(ptindex)) {
                            m_controls.get(i).OnButtonUp(event, ptindex);
                        }
                    }
                }
                // Adds one pending frame and wakes the render thread, even when no control was
                // hit.
                synchronized (m_Lock) {
                    m_iUpdateRef++;
                    m_Lock.notify();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                ptindex = event.getActionIndex();
                if (ptindex < ipointercount) {
                    for (i = 0; i < m_controls.size(); i++) {
                        // Each inactive control whose area contains the point is claimed, so
                        // overlapping controls activate together. Touch coordinates are divided by
                        // the scale: with a 1920-pixel-wide display and a 960-pixel-wide surface,
                        // m_fxscal is 0.5, and a touch at x 480 tests buffer x 960.
                        if (!m_controls.get(i).m_bActive
                                && m_controls.get(i).IsPtIn(
                                        event.getX(ptindex) / m_fxscal,
                                        event.getY(ptindex) / m_fyscal)) {
                            // The pointer id is stored before OnButtonDown, so later moves and the
                            // up event for this finger reach the same control.
                            m_controls.get(i).m_iPointerIndex = event
                                    .getPointerId(ptindex);
                            m_controls.get(i).OnButtonDown(event, ptindex);
                        }
                    }
                }
                synchronized (m_Lock) {
                    m_iUpdateRef++;
                    m_Lock.notify();
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Only the two sticks follow moves. Each pointer is checked against the left stick
                // first, then the right. Buttons keep their state until the finger lifts, even if
                // it slides off.
                for (i = 0; i < ipointercount; i++) {
                    if (m_stick.m_bActive
                            && event.getPointerId(i) == m_stick.m_iPointerIndex) {
                        m_stick.OnButtonMove(event, i);
                    } else if (m_rstick.m_bActive
                            && event.getPointerId(i) == m_rstick.m_iPointerIndex) {
                        m_rstick.OnButtonMove(event, i);
                    }
                }
                // Every move event schedules a frame, including moves from fingers holding no
                // stick.
                synchronized (m_Lock) {
                    m_iUpdateRef++;
                    m_Lock.notify();
                }
                break;
            }
            return true;
        }

        /**
         * Each pair gives a control's top-left corner as a fraction of display width (X) and
         * height (Y) inside the buffer. For example, button 1 on a 1920×1200 display sits at
         * 0.7342188 × 1920 ≈ 1409.7 and 0.20525 × 1200 ≈ 246.3.
         */
        private static final float m_fleftYscal = 0.726f;
        private static final float m_fleftXscal = 0.1097f;
        private static final float m_frightYscal = 0.726f;
        private static final float m_frightXscal = 0.2735f;
        private static final float m_fupYscal = 0.591f;
        private static final float m_fupXscal = 0.20125f;
        private static final float m_fdownYscal = 0.835f;
        private static final float m_fdownXscal = 0.20125f;
        private static final float m_fb1Yscal = 0.20525f;
        private static final float m_fb1Xscal = 0.7342188f;
        private static final float m_fb2Yscal = 0.38525f;
        private static final float m_fb2Xscal = 0.8365625f;
        private static final float m_fb3Yscal = 0.56775f;
        private static final float m_fb3Xscal = 0.7342188f;
        private static final float m_fb4Yscal = 0.38525f;
        private static final float m_fb4Xscal = 0.6225f;
        private static final float m_fb5Yscal = 0.045f;
        private static final float m_fb5Xscal = 0.208f;
        private static final float m_fb6Yscal = 0.045f;
        private static final float m_fb6Xscal = 0.596f;
        private static final float m_fb7Yscal = 0.045f;
        private static final float m_fb7Xscal = 0.014f;
        private static final float m_fb8Yscal = 0.045f;
        private static final float m_fb8Xscal = 0.78f;
        private static final float m_fb9Yscal = 0.246f;
        private static final float m_fb9Xscal = 0.26875f;
        private static final float m_fb10Yscal = 0.246f;
        private static final float m_fb10Xscal = 0.422f;
        private static final float m_fb11Yscal = 0.446f;
        private static final float m_fb11Xscal = 0.26875f;
        private static final float m_fb12Yscal = 0.446f;
        private static final float m_fb12Xscal = 0.422f;
        private static final float m_fb13Yscal = 0.045f;
        private static final float m_fb13Xscal = 0.402f;
        private static final float m_fstickYscal = 0.295f;
        private static final float m_fstickXscal = 0.0614583f;
        private static final float m_frstickYscal = 0.68125f;
        private static final float m_frstickXscal = 0.5171875f;

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            // Reset before postScale so repeated surface changes do not compound. Example: a
            // 960×600 surface on a 1920×1200 display gives 0.5 and 0.5.
            m_scal.reset();
            m_fxscal = width * 1f / m_dm.widthPixels;
            m_fyscal = height * 1f / m_dm.heightPixels;
            m_scal.postScale(m_fxscal, m_fyscal);
            // Adds one pending frame so the picture is redrawn at the new scale.
            synchronized (m_Lock) {
                m_iUpdateRef++;
                m_Lock.notify();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The buffer is sized to the full display, not the surface. The surface size only
            // affects m_scal in surfaceChanged.
            m_dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m_dm);
            m_bufbitmap = Bitmap.createBitmap(m_dm.widthPixels, m_dm.heightPixels,
                    Bitmap.Config.ARGB_8888);
            m_canvas_buf = new Canvas(m_bufbitmap);

            Matrix m = new Matrix();
            Bitmap rawbmp;
            Bitmap rawbmp_down;

            m.reset();
            // Scales artwork from a 960×600 base to the display. A 1280×800 display gives about
            // 1.333 on each axis, and the same matrix is used for every button and stick bitmap
            // below.
            m.postScale(m_dm.widthPixels / 960f, m_dm.heightPixels / 600f);

            rawbmp = TransImageButton.ReadBitMap(JoystickSurfaceView.this.getContext(),
                    R.drawable.joystick_controlkey_normal);
            rawbmp_down = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.joystick_controlkey_down);

            // Each button gets its own scaled copies of the normal and pressed images. This is
            // what lets the raw images be recycled once all buttons sharing them are built.
            m_btn7.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn7.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn7.m_fposX = m_dm.widthPixels * m_fb7Xscal;
            m_btn7.m_fposY = m_dm.heightPixels * m_fb7Yscal;

            m_btn5.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn5.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn5.m_fposX = m_dm.widthPixels * m_fb5Xscal;
            m_btn5.m_fposY = m_dm.heightPixels * m_fb5Yscal;

            m_btn13.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn13.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn13.m_fposX = m_dm.widthPixels * m_fb13Xscal;
            m_btn13.m_fposY = m_dm.heightPixels * m_fb13Yscal;

            m_btn6.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn6.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn6.m_fposX = m_dm.widthPixels * m_fb6Xscal;
            m_btn6.m_fposY = m_dm.heightPixels * m_fb6Yscal;

            m_btn8.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn8.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn8.m_fposX = m_dm.widthPixels * m_fb8Xscal;
            m_btn8.m_fposY = m_dm.heightPixels * m_fb8Yscal;

            m_btn9.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn9.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn9.m_fposX = m_dm.widthPixels * m_fb9Xscal;
            m_btn9.m_fposY = m_dm.heightPixels * m_fb9Yscal;

            m_btn10.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn10.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn10.m_fposX = m_dm.widthPixels * m_fb10Xscal;
            m_btn10.m_fposY = m_dm.heightPixels * m_fb10Yscal;

            m_btn11.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn11.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn11.m_fposX = m_dm.widthPixels * m_fb11Xscal;
            m_btn11.m_fposY = m_dm.heightPixels * m_fb11Yscal;

            m_btn12.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn12.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn12.m_fposX = m_dm.widthPixels * m_fb12Xscal;
            m_btn12.m_fposY = m_dm.heightPixels * m_fb12Yscal;
            // The raw key images are recycled only after the last of the nine buttons using them
            // has its copies.
            rawbmp.recycle();
            rawbmp_down.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.joystick_key_normal);
            rawbmp_down = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.joystick_key_down);
            // One Paint is reused for all four face buttons, with its color changed before each
            // SetPaint call: yellow for btn1, cyan for btn4, red for btn2 and green for btn3.
            Paint fontpaint = new Paint();
            fontpaint.setColor(Color.YELLOW);
            fontpaint.setTextAlign(Align.CENTER);
            fontpaint.setAntiAlias(true);
            fontpaint.setFakeBoldText(true);
            // A fixed 44 px text size, not scaled by m, so the labels keep the same pixel size on
            // every display.
            fontpaint.setTextSize(44);

            m_btn1.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn1.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn1.m_fposX = m_dm.widthPixels * m_fb1Xscal;
            m_btn1.m_fposY = m_dm.heightPixels * m_fb1Yscal;
            m_btn1.SetPaint(fontpaint);

            fontpaint.setColor(Color.CYAN);
            m_btn4.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn4.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn4.m_fposX = m_dm.widthPixels * m_fb4Xscal;
            m_btn4.m_fposY = m_dm.heightPixels * m_fb4Yscal;
            m_btn4.SetPaint(fontpaint);
            
            rawbmp.recycle();
            rawbmp_down.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.joystick_combokey_normal);
            rawbmp_down = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.joystick_combokey_down);
            m_btn2.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn2.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn2.m_fposX = m_dm.widthPixels * m_fb2Xscal;
            m_btn2.m_fposY = m_dm.heightPixels * m_fb2Yscal;
            fontpaint.setColor(Color.RED);
            m_btn2.SetPaint(fontpaint);

            m_btn3.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_btn3.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_btn3.m_fposX = m_dm.widthPixels * m_fb3Xscal;
            m_btn3.m_fposY = m_dm.heightPixels * m_fb3Yscal;
            fontpaint.setColor(Color.GREEN);
            m_btn3.SetPaint(fontpaint);
            rawbmp.recycle();
            rawbmp_down.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.joystick_bottom);
            m_stick.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            // The right stick uses the same base bitmap object as the left one rather than its own
            // copy.
            m_rstick.m_bmp = m_stick.m_bmp;
            rawbmp.recycle();
            System.gc();
            // Both the normal and pressed heads are built from joystick_head_down, so rawbmp and
            // rawbmp_down refer to the same bitmap here.
            rawbmp_down = rawbmp = TransImageButton.ReadBitMap(
                    JoystickSurfaceView.this.getContext(),
                    R.drawable.joystick_head_down);
            m_stick.m_headbmp_normal = Bitmap.createBitmap(rawbmp, 0, 0,
                    rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_stick.m_headbmp_down = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_stick.m_fposX = m_dm.widthPixels * m_fstickXscal;
            m_stick.m_fposY = m_dm.heightPixels * m_fstickYscal;
            // The centre is the top-left corner plus half the scaled base size, where getWidth() /
            // 2 is integer division. Example: posX 118.0 and a 401-pixel-wide base give 118.0 +
            // 200 = 318.0.
            m_stick.m_fcenterx = m_stick.m_fposX + m_stick.m_bmp.getWidth() / 2;
            m_stick.m_fcentery = m_stick.m_fposY + m_stick.m_bmp.getHeight()
                    / 2;
            // Called only after m_fcenterx and m_fcentery are set.
            m_stick.ResetPos();

            m_rstick.m_headbmp_normal = Bitmap.createBitmap(rawbmp, 0, 0,
                    rawbmp.getWidth(), rawbmp.getHeight(), m, true);
            m_rstick.m_headbmp_down = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_rstick.m_fposX = m_dm.widthPixels * m_frstickXscal;
            m_rstick.m_fposY = m_dm.heightPixels * m_frstickYscal;
            m_rstick.m_fcenterx = m_rstick.m_fposX + m_rstick.m_bmp.getWidth()
                    / 2;
            m_rstick.m_fcentery = m_rstick.m_fposY + m_rstick.m_bmp.getHeight()
                    / 2;
            m_rstick.ResetPos();
            rawbmp.recycle();
            rawbmp_down.recycle();
            System.gc();

            rawbmp = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.js_up_nor);
            rawbmp_down = TransImageButton.ReadBitMap(JoystickSurfaceView.this
                    .getContext(), R.drawable.js_up_down);
            m_up.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
                    rawbmp.getHeight(), m, true);
            m_up.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
                    rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
            m_up.m_fposX = m_dm.widthPixels * m_fupXscal;
            m_up.m_fposY = m_dm.heightPixels * m_fupYscal;
            rawbmp.recycle();
            rawbmp_down.recycle();
            System.gc();

            // The other three arrows come from rotating the already scaled up images, so they are
            // not scaled a second time. A rotation of 270 gives left, 90 gives right and 180 gives
            // down, and 90 or 270 swaps width and height.
            m.reset();
            m.postRotate(270);
            m_left.m_bmp = Bitmap.createBitmap(m_up.m_bmp, 0, 0,
                    m_up.m_bmp.getWidth(), m_up.m_bmp.getHeight(), m, true);
            m_left.m_downbmp = Bitmap.createBitmap(m_up.m_downbmp, 0, 0,
                    m_up.m_downbmp.getWidth(), m_up.m_downbmp.getHeight(), m,
                    true);
            m_left.m_fposX = m_dm.widthPixels * m_fleftXscal;
            m_left.m_fposY = m_dm.heightPixels * m_fleftYscal;

            m.reset();
            m.postRotate(90);
            m_right.m_bmp = Bitmap.createBitmap(m_up.m_bmp, 0, 0,
                    m_up.m_bmp.getWidth(), m_up.m_bmp.getHeight(), m, true);
            m_right.m_downbmp = Bitmap.createBitmap(m_up.m_downbmp, 0, 0,
                    m_up.m_downbmp.getWidth(), m_up.m_downbmp.getHeight(), m,
                    true);
            m_right.m_fposX = m_dm.widthPixels * m_frightXscal;
            m_right.m_fposY = m_dm.heightPixels * m_frightYscal;

            m.reset();
            m.postRotate(180);
            m_down.m_bmp = Bitmap.createBitmap(m_up.m_bmp, 0, 0,
                    m_up.m_bmp.getWidth(), m_up.m_bmp.getHeight(), m, true);
            m_down.m_downbmp = Bitmap.createBitmap(m_up.m_downbmp, 0, 0,
                    m_up.m_downbmp.getWidth(), m_up.m_downbmp.getHeight(), m,
                    true);
            m_down.m_fposX = m_dm.widthPixels * m_fdownXscal;
            m_down.m_fposY = m_dm.heightPixels * m_fdownYscal;

            // Later entries are drawn on top and are also hit-tested later.
            m_controls.add(m_right);
            m_controls.add(m_down);
            m_controls.add(m_left);
            m_controls.add(m_up);
            m_controls.add(m_stick);
            m_controls.add(m_rstick);
            m_controls.add(m_btn7);
            m_controls.add(m_btn5);
            m_controls.add(m_btn9);
            m_controls.add(m_btn10);
            m_controls.add(m_btn1);
            m_controls.add(m_btn2);
            m_controls.add(m_btn11);
            m_controls.add(m_btn12);
            m_controls.add(m_btn4);
            m_controls.add(m_btn3);
            m_controls.add(m_btn13);
            m_controls.add(m_btn6);
            m_controls.add(m_btn8);
            // Schedules the first paint once all bitmaps exist. The thread then waits on m_Lock
            // for later events.
            m_iUpdateRef++;
            // Thread.start throws IllegalThreadStateException on a thread already started, so it
            // is called only while the thread is not alive.
            if (!m_thread.isAlive()) {
                m_thread.start();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Resetting the counter makes the render thread wait instead of drawing into released
            // bitmaps. The render thread draws under m_Lock, so they are not released mid-frame.
            synchronized (m_Lock) {
                m_iUpdateRef = 0;
                m_bufbitmap.recycle();
                for (int i = 0; i < m_controls.size(); i++) {
                    m_controls.get(i).ResRelease();
                }
            }
            System.gc();
        }

        @Override
        public void run() {
            int i;
            while (true) {

                // Waits only when nothing is pending. The counter is checked under m_Lock, which
                // the notifying events also hold to add to it, so a notify before the wait is not
                // lost.
                synchronized (m_Lock) {
                    while (m_iUpdateRef == 0) {
                        try {
                            m_Lock.wait();
                        } catch (InterruptedException e) {
                            // onDestroy interrupts the thread to end it.
                            return;
                        }
                    }
                }
                // lockCanvas can return null while the surface is not available. In that case
                // nothing is drawn and nothing is posted.
                m_canvas = m_holder.lockCanvas();
                if (m_canvas != null) {
                    // Once surfaceDestroyed has released the bitmaps, the frame is skipped.
                    synchronized (m_Lock) {
                        if (!m_bufbitmap.isRecycled()) {
                            // The buffer is cleared to black on every frame before the controls
                            // draw themselves.
                            m_canvas_buf.drawColor(Color.BLACK);
                            for (i = 0; i < m_controls.size(); i++) {
                                m_controls.get(i).UpdateView(m_canvas_buf);
                            }
                            // Takes one pending update per frame, so several quick events produce
                            // that many frames before the thread waits again.
                            m_iUpdateRef--;

                            // The display-sized buffer is drawn through m_scal to fit the surface.
                            m_canvas.drawBitmap(m_bufbitmap, m_scal, null);
                        }
                    }

                    // The canvas is posted only after it was locked, which matches lockCanvas's
                    // requirement for a paired unlockCanvasAndPost.
                    m_holder.unlockCanvasAndPost(m_canvas);
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
    	// In result mode, Back returns RESULT_CANCELED with no data before the normal finish.
    	if(forResult)
    		setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
