/*
 * Turns the phone into a keyboard-and-mouse game controller. On-screen controls, finger drags,
 * gravity tilt and gyroscope rotation become reports sent through ZenrimexKeyboard and
 * ZenrimexMouse. The inner surface view lays out twelve controls from display-relative fractions
 * and routes touches to them. Their press, release and joystick messages arrive on a Handler,
 * which also sets the shared m_bfunc and m_bpos flags. The two sensor callbacks read those flags:
 * with neither set and no background finger down, the gyroscope moves the mouse; holding func or
 * pos turns tilts and twists into key presses. A separate thread redraws whenever m_iUpdateRef is
 * raised and the lock is notified.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.devices.ZenrimexMouse;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the sensor wrappers, the single keyboard and mouse senders and the latch flags that the
 * sensor callbacks, the touch handler and the message handler all read and write.
 */
public class ShooterMode extends Activity {

    private GravitySensor m_gSensor;
    /**
     * True while a finger that started outside every control is down; that finger drags the mouse
     * like a touchpad, and gyro mouse movement is suspended meanwhile.
     */
    private boolean m_bbgactive = false;
    private GyroscopeSensor m_gyroSensor;
    /**
     * One keyboard and one mouse instance serve every input path, so a KeyboardChange or MouseMove
     * from one path is followed by SendData before another path touches the same object.
     */
    private ZenrimexKeyboard m_kb = new ZenrimexKeyboard();
    private ZenrimexMouse m_mouse = new ZenrimexMouse();
    /**
     * Latch flags: each is set when its gesture fires and cleared when the reading leaves the
     * trigger band, so one tilt or twist gives one action or one vibration.
     */
    private boolean m_baiming = false;
    private boolean m_buse = false;
    private boolean m_breload = false;
    private boolean m_bjump = false;
    /**
     * m_bfunc and m_bpos mirror whether the func or pos button is held; the handler sets them and
     * they select which tilt mapping the gravity callback applies.
     */
    private boolean m_bfunc = false;
    private boolean m_bpos = false;
    private boolean m_bcrouch = false;
    private boolean m_bprone = false;

    /**
     * Last gravity readings on the first two axes, written and read only inside the gravity
     * callback.
     */
    private float m_gx =0;
    private float m_gy =0;

    private SensorCallbacks m_gsensorcallbacks = new SensorCallbacks(){

        @Override
        public void onRegisterListener() {

        }

        @Override
        public void onUnregisterListener() {

        }

        // Runs nothing unless func or pos is held; because of the else-if, func wins when both are
        // held.
        @Override
        public void onSensorChanged(SensorEvent event) {
            if(m_bfunc){
                m_gx = event.values[0];
                m_gy = event.values[1];
                // While the tilt stays at 8 or more, R is sent on every sensor event; m_breload
                // only limits the vibration to the first event of each tilt.
                if(m_gx>=8.0f)
                {
                    m_kb.KeyboardChange(21); // R
                    m_kb.SendData();
                    m_kb.SendData();
                    if(!m_breload){
                        TransImageButton.KeyVibrate();
                        m_breload = true;
                    }
                }
                else {
                    m_breload = false;
                }

                // Aim uses a gap between thresholds: at -6.2 the click fires and latches, at -5.5
                // nothing happens, and only above -5 (say -4.9) can it fire again, so noise near
                // one value cannot repeat it.
                if(!m_baiming){
                    if(m_gy<=-6.0f){
                        // The right button is pressed and released within the same event, giving a
                        // single click rather than a held button.
                        m_mouse.RButtonChange(true);
                        m_mouse.SendData();
                        m_mouse.RButtonChange(false);
                        m_mouse.SendData();
                        TransImageButton.KeyVibrate();
                        m_baiming = true;
                    }
                }
                else{
                    if(m_gy>-5.0f){
                        m_baiming = false;
                    }
                }
                // F is pressed once at 6 or more and stays until the reading drops below 5, when a
                // bare SendData is sent, the same call the button-up path uses for the number
                // keys; between 5 and 6 nothing is sent.
                if(!m_buse){
                    if(m_gy>=6.0f){
                        m_kb.KeyboardChange(9); // F
                        m_kb.SendData();
                        TransImageButton.KeyVibrate();
                        m_buse = true;
                    }
                }
                else{
                    if(m_gy<5.0f){
                        m_kb.SendData();
                        m_buse = false;
                    }
                }
            }
            else if(m_bpos){
                m_gx = event.values[0];
                m_gy = event.values[1];
                // Space repeats on every event while the tilt holds, as R does in the func
                // mapping, with m_bjump limiting vibration to once per tilt.
                if(m_gx>=8.0f)
                {
                    m_kb.KeyboardChange(44); // Space
                    m_kb.SendData();
                    m_kb.SendData();
                    if(!m_bjump){
                        TransImageButton.KeyVibrate();
                        m_bjump = true;
                    }
                }
                else {
                    m_bjump = false;
                }
                // C and left Ctrl each fire once per tilt with two SendData calls straight away,
                // unlike F, which waits for the reading to leave its band before its second
                // report.
                if(!m_bcrouch){
                    if(m_gy<=-6.0f){
                        m_kb.KeyboardChange(6); // C
                        m_kb.SendData();
                        m_kb.SendData();
                        TransImageButton.KeyVibrate();
                        m_bcrouch = true;
                    }
                }
                else{
                    if(m_gy>-5.0f){
                        m_bcrouch = false;
                    }
                }
                if(!m_bprone){
                    if(m_gy>=6.0f){
                        m_kb.KeyboardChange(224); // left Ctrl
                        m_kb.SendData();
                        m_kb.SendData();
                        TransImageButton.KeyVibrate();
                        m_bprone = true;
                    }
                }
                else{
                    if(m_gy<5.0f){
                        m_bprone = false;
                    }
                }
            }
        }
    };
    /**
     * Seconds between the current and the previous gyroscope event, recomputed on every event.
     */
    private float m_dT;
    /**
     * Rotation about the third axis integrated since func was last pressed; the press handler
     * resets it to zero.
     */
    private float m_zangle =0.0f;
    private boolean m_bmelee =false;
    private boolean m_bgd = false;
    /**
     * Sensor timestamp of the previous gyroscope event in nanoseconds; zero until the first event
     * arrives.
     */
    private long timestamp;

    private static final float NS2S = 1.0f / 1000000000.0f;
    private SensorCallbacks m_gyrosensorcallbacks = new SensorCallbacks(){

        @Override
        public void onRegisterListener() {

        }

        @Override
        public void onUnregisterListener() {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The first event only records its timestamp, since no interval exists yet.
            if(timestamp !=0){
                // Example: two events 20,000,000 ns apart give 20,000,000 × 1e-9 = 0.02 s.
                m_dT = (event.timestamp - timestamp) * NS2S;
                // Gyro aiming runs only when func, pos and the background touchpad are all idle,
                // so the other modes never also move the mouse.
                if(!m_bfunc && !m_bpos && !m_bbgactive){
                    // Example: rate 0.5 and dT 0.02 give 0.5 × 0.02 × 800 = 8, so x moves by -8;
                    // the float-to-byte cast drops the fraction, so products under 1 move nothing.
                    byte xspd = (byte)(-event.values[0] * m_dT * 800);  //负号方向修正
                    byte yspd = (byte)(event.values[1] * m_dT * 800);
                    m_mouse.MouseMove(xspd, yspd);
                    m_mouse.SendData();
                    Log.e("dsa",Float.toString(event.values[0])+","+Long.toString(event.timestamp)+","+Long.toString(timestamp));
                }
                else {
                    if(m_bfunc){
                        // Example: a steady rate of 3 for 0.3 s adds 0.9, the point where the
                        // twist starts to count.
                        m_zangle += event.values[2] * m_dT;
                        // V repeats on each event while the angle stays above 0.9, and G while it
                        // stays below -0.9; the latches limit vibration to one per excursion.
                        if(m_zangle>0.9){
                            m_kb.KeyboardChange(25); // V
                            m_kb.SendData();
                            m_kb.SendData();
                            if(!m_bmelee){
                                TransImageButton.KeyVibrate();
                                m_bmelee = true;
                            }
                        }
                        else if(m_zangle<-0.9)
                        {
                            m_kb.KeyboardChange(10); // G
                            m_kb.SendData();
                            m_kb.SendData();
                            if(!m_bgd){
                                TransImageButton.KeyVibrate();
                                m_bgd = true;
                            }
                        }
                        else {
                            // Back inside the ±0.9 band both latches clear; the angle itself is
                            // not reset here, only on the next func press.
                            m_bgd = false;
                            m_bmelee = false;
                        }
                    }
                }
            }
            // Stored on every event, even when nothing was sent, so m_dT always spans exactly one
            // event interval.
            timestamp = event.timestamp;
        }
    };


    /**
     * Reads the vibration preference (true when unset) before anything can vibrate, builds both
     * sensor wrappers around the callbacks and places the surface view inside the layout's
     * LinearLayout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bvibrate = sharedPreferences.getBoolean("key_vibrate", true);
        TransImageButton.SetVibrator(this, bvibrate);
        m_gSensor = new GravitySensor(this, m_gsensorcallbacks);
        m_gyroSensor  = new GyroscopeSensor(this, m_gyrosensorcallbacks);
        // Keeps the display awake while this window is visible, since play may go on without
        // touching the screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.shootermode);
        LinearLayout ll = (LinearLayout) findViewById(R.id.surfaceview);
        ll.addView(new ShooterSurfaceView(this));
    }

    /**
     * Registers both sensors on every resume. Only a failed gyroscope registration is reported to
     * the user; the gravity result is not checked. A screen-view hit is then sent through the
     * app's tracker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        m_gSensor.RegisterListener();
        if(!m_gyroSensor.RegisterListener()){
            Toast.makeText(getApplicationContext(),getText(R.string.sensor_not_available),Toast.LENGTH_LONG).show();
        }

        ZenrimexApp app = (ZenrimexApp)this.getApplication();
        Tracker t = app.getDefaultTracker();
        t.setScreenName("Mode~shooter");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs the static sensor cleanup before the superclass stop.
     */
    @Override
    protected void onStop() {
        Zenrimex_Sensor.CleanUp();
        super.onStop();
    }

    /**
     * Draws the controls into a display-sized buffer on its own thread, scales the buffer onto the
     * surface, and turns touches into control presses, touchpad mouse moves and a double-tap
     * Shift.
     */
    public class ShooterSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback{

        private Thread m_thread = new Thread(this);
        /**
         * Volatile so the draw loop sees the stop request set from surfaceDestroyed.
         */
        private volatile boolean m_brunning = false;
        /**
         * Number of redraws requested but not yet drawn; touch and surface callbacks raise it, and
         * the draw loop lowers it by one per frame.
         */
        private int m_iUpdateRef = 0;
        /**
         * Guards the wait and notify between the draw thread and the callbacks that request
         * redraws.
         */
        private final Object m_Lock =new Object();
        /**
         * True from a double tap until that finger lifts; meanwhile left Shift is held and every
         * joystick report adds Shift too.
         */
        private boolean m_bdoubletapped = false;
        /**
         * Time and position of the last background touch-down, used to recognise the next one as a
         * double tap.
         */
        private long m_llastdown_time;
        private float m_flastpt_x;
        private float m_flastpt_y;
        private DisplayMetrics m_dm;
        /**
         * Display-sized buffer the controls draw into; each frame it is scaled onto the real
         * surface by m_scal.
         */
        Bitmap m_bufbitmap;
        private Canvas m_canvas;
        private Canvas m_canvas_buf;
        private Handler m_handler = new Handler() {
            // The handler is created while the view is built in onCreate, so these messages are
            // handled on the UI thread. Every control is given this handler and reports through
            // it.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Both direction keys, plus Shift when double-tapped, are set before a single
                    // SendData, so e.g. arg1 = 2 and arg2 = 0 put W and A in one report; a value
                    // outside 0–3 adds no key.
                    case 1: {
                        // joystick directions: arg1 and arg2 each select one key
                        switch (msg.arg1) {
                            case 0:
                                m_kb.KeyboardChange(4); // A
                                break;
                            case 1:
                                m_kb.KeyboardChange(7); // D
                                break;
                            case 2:
                                m_kb.KeyboardChange(26); // W
                                break;
                            case 3:
                                m_kb.KeyboardChange(22); // S
                                break;
                            default:
                                break;
                        }
                        switch (msg.arg2) {
                            case 0:
                                m_kb.KeyboardChange(4); // A
                                break;
                            case 1:
                                m_kb.KeyboardChange(7); // D
                                break;
                            case 2:
                                m_kb.KeyboardChange(26); // W
                                break;
                            case 3:
                                m_kb.KeyboardChange(22); // S
                                break;
                            default:
                                break;
                        }
                        if (m_bdoubletapped) {
                            m_kb.KeyboardChange(225); // left Shift
                        }
                        m_kb.SendData();
                    }
                    break;
                    // A press: arg1 is the id of the control that went down.
                    case 256: {
                        switch (msg.arg1) {
                            case m_id_stick: {

                            }
                            break;
                            case m_id_trigger: {
                                // The first button flag of MouseEvent is set with zero movement,
                                // and the matching release clears it, so the mouse button is held
                                // as long as the trigger is.
                                m_mouse.MouseEvent(true,false,false,(byte)0,(byte)0,(byte)0);
                                m_mouse.SendData();
                            }
                            break;
                            case m_id_func: {
                                // Resetting the angle makes each twist count from the orientation
                                // at the moment func is pressed.
                                m_bfunc = true;
                                m_zangle = 0;
                            }
                            break;
                            case m_id_pos: {
                                m_bpos = true;
                            }
                            break;
                            case m_id_1: {
                                // The number and letter buttons send the key on press; their
                                // release below is a bare SendData with no key change.
                                m_kb.KeyboardChange(30); // 1
                                m_kb.SendData();
                            }
                            break;
                            case m_id_2: {
                                m_kb.KeyboardChange(31); // 2
                                m_kb.SendData();
                            }
                            break;
                            case m_id_3: {
                                m_kb.KeyboardChange(32); // 3
                                m_kb.SendData();
                            }
                            break;
                            case m_id_4: {
                                m_kb.KeyboardChange(33); // 4
                                m_kb.SendData();
                            }
                            break;
                            case m_id_5: {
                                m_kb.KeyboardChange(34); // 5
                                m_kb.SendData();
                            }
                            break;
                            case m_id_6: {
                                m_kb.KeyboardChange(35); // 6
                                m_kb.SendData();
                            }
                            break;
                            case m_id_q: {
                                m_kb.KeyboardChange(20); // Q
                                m_kb.SendData();
                            }
                            break;
                            case m_id_e: {
                                m_kb.KeyboardChange(8); // E
                                m_kb.SendData();
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                    // A release, again keyed by the control id in arg1.
                    case 257: {
                        switch (msg.arg1) {
                            case m_id_stick: {

                            }
                            break;
                            case m_id_trigger: {
                                m_mouse.MouseEvent(false,false,false,(byte)0,(byte)0,(byte)0);
                                m_mouse.SendData();
                            }
                            break;
                            case m_id_func: {
                                m_bfunc = false;
                            }
                            break;
                            case m_id_pos: {
                                m_bpos = false;
                            }
                            break;
                            case m_id_1:
                            case m_id_2:
                            case m_id_3:
                            case m_id_4:
                            case m_id_5:
                            case m_id_6:
                            case m_id_e:
                            case m_id_q:
                            {
                                m_kb.SendData();
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Ids handed to each control and matched against arg1; they must stay distinct or one
         * control's messages would trigger another's action.
         */
        private final static int m_id_1 = 5;
        private final static int m_id_2 = 6;
        private final static int m_id_3 = 7;
        private final static int m_id_4 = 8;
        private final static int m_id_5 = 9;
        private final static int m_id_6 = 10;
        private final static int m_id_stick = 1;
        private final static int m_id_trigger = 2;
        private final static int m_id_func = 3;
        private final static int m_id_pos = 4;

        private final static int m_id_q = 12;
        private final static int m_id_e = 11;



        /**
         * Each control receives its id and the shared handler, so presses and moves come back as
         * messages rather than direct calls.
         */
        private Joystick m_stick = new Joystick(m_id_stick, m_handler, true);
        private StaticButton m_trigger = new StaticButton(m_id_trigger, m_handler);
        private StaticButton m_func = new StaticButton(m_id_func, m_handler);
        private StaticButton m_pos = new StaticButton(m_id_pos, m_handler);

        private StaticButton m_6 = new StaticButton(m_id_6, m_handler);
        private StaticButton m_5 = new StaticButton(m_id_5, m_handler);
        private StaticButton m_4 = new StaticButton(m_id_4, m_handler);
        private StaticButton m_3 = new StaticButton(m_id_3, m_handler);
        private StaticButton m_2 = new StaticButton(m_id_2, m_handler);
        private StaticButton m_1 = new StaticButton(m_id_1, m_handler);

        private StaticButton m_q = new StaticButton(m_id_q, m_handler);
        private StaticButton m_e = new StaticButton(m_id_e, m_handler);

        /**
         * Control positions as fractions of the display size; e.g. on 1920×1080 the stick sits at
         * x = 0.061 × 1920 ≈ 117 and y = 0.326 × 1080 ≈ 352.
         */
        private final static float m_fstickXscal = 0.061f;
        private final static float m_fstickYscal = 0.326f;
        private final static float m_ftriggerXscal = 0.726f;
        private final static float m_ftriggerYscal = 0.642f;
        private final static float m_ffuncXscal = 0.801f;
        private final static float m_ffuncYscal = 0.3033f;
        private final static float m_fposXscal = 0.592f;
        private final static float m_fposYscal = 0.2034f;

        /**
         * The six number buttons share a top row at y = 0.022, each 0.1134 of the width right of
         * the last (0.4318 − 0.3184 = 0.1134).
         */
        private final static float m_f1Xscal = 0.3184f;
        private final static float m_f1Yscal = 0.022f;
        private final static float m_f2Xscal = 0.4318f;
        private final static float m_f2Yscal = 0.022f;
        private final static float m_f3Xscal = 0.5452f;
        private final static float m_f3Yscal = 0.022f;
        private final static float m_f4Xscal = 0.6586f;
        private final static float m_f4Yscal = 0.022f;
        private final static float m_f5Xscal = 0.772f;
        private final static float m_f5Yscal = 0.022f;
        private final static float m_f6Xscal = 0.8854f;
        private final static float m_f6Yscal = 0.022f;

        /**
         * Q and E sit in the same top row, left of button 1.
         */
        private final static float m_fqXscal= 0.0916f;
        private final static float m_fqYscal= 0.022f;
        private final static float m_feXscal= 0.205f;
        private final static float m_feYscal= 0.022f;

        /**
         * Draw order and hit-test order; filled in surfaceCreated.
         */
        private List<TransImageButton> m_controls = new ArrayList<TransImageButton>();

        /**
         * Maps buffer (display) pixels to surface pixels; rebuilt on every surfaceChanged.
         */
        Matrix m_scal = new Matrix();
        /**
         * Previous position and pointer id of the touchpad finger; each move sends the delta from
         * here and then advances it.
         */
        private float m_fprepointx0;
        private float m_fprepointy0;
        private int m_icurpointindex;
        /**
         * Surface size divided by display size, used both to scale drawing and to map touches back
         * into buffer coordinates.
         */
        float m_fxscal=1.0f;
        float m_fyscal=1.0f;


        /**
         * Only registers for surface callbacks; bitmaps and the draw thread wait until a surface
         * exists.
         */
        public ShooterSurfaceView(Context context) {
            super(context);
            m_holder = getHolder();
            m_holder.addCallback(this);
        }

        /**
         * Relies on m_dm set in surfaceCreated, which the surface contract calls first. Example: a
         * 960-wide surface on a 1920-pixel display gives m_fxscal 0.5.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
            m_scal.reset();
            m_fxscal = (float)width/m_dm.widthPixels;
            m_fyscal = (float)height/m_dm.heightPixels;
            m_scal.postScale(m_fxscal, m_fyscal);
            // Requests a redraw and wakes the draw thread so the new scale shows at once.
            m_iUpdateRef++;
            synchronized (m_Lock) {
                m_Lock.notify();
            }
        }

        Bitmap m_tempbmp;
        /**
         * Loads and scales every control's bitmaps, positions the controls, rebuilds the control
         * list and starts a fresh draw thread. Each source bitmap is recycled once its scaled copy
         * exists, keeping only the scaled copies.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            m_dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m_dm);
            m_bufbitmap = Bitmap.createBitmap(m_dm.widthPixels, m_dm.heightPixels, Bitmap.Config.ARGB_8888);
            m_canvas_buf = new Canvas(m_bufbitmap);
            //修正用矩阵
            Matrix m0 = new Matrix();
            m0.reset();
            // Scales artwork by display size over 960×600, so a 960×600 display keeps it unchanged
            // and 1920×1200 doubles it.
            m0.postScale((float) m_dm.widthPixels / 960, (float) m_dm.heightPixels / 600);
            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.joystick_bottom);
            m_stick.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_tempbmp.recycle();
            m_tempbmp = null;
            System.gc();
            // Example: a 200-pixel-wide stick base gives 0.38268 × 200 / 2 ≈ 38.3.
            m_stick.m_fcriticalvalue = (float) (0.38268 * m_stick.m_bmp.getWidth() / 2.0);
            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.joystick_head_down);
            // the same bitmap serves as normal and pressed head
            Bitmap temp2 = m_tempbmp;

            m_stick.m_headbmp_normal = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_stick.m_headbmp_down = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_stick.m_fposX = m_dm.widthPixels * m_fstickXscal;
            m_stick.m_fposY = m_dm.heightPixels * m_fstickYscal;
            // The stick's centre is its top-left corner plus half the scaled base size; ResetPos
            // is called after the centre is known.
            m_stick.m_fcenterx = m_stick.m_fposX + m_stick.m_bmp.getWidth() / 2;
            m_stick.m_fcentery = m_stick.m_fposY + m_stick.m_bmp.getHeight() / 2;
            m_stick.ResetPos();
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            // Each button repeats one pattern: scaled normal and pressed bitmaps, then a position
            // from its fractions.
            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.triger_normal);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.triger_down);
            m_trigger.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_trigger.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_trigger.m_fposX = m_dm.widthPixels * m_ftriggerXscal;
            m_trigger.m_fposY = m_dm.heightPixels * m_ftriggerYscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.func_normal);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.func_down);
            m_func.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_func.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_func.m_fposX = m_dm.widthPixels * m_ffuncXscal;
            m_func.m_fposY = m_dm.heightPixels * m_ffuncYscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.pos_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.pos_down);
            m_pos.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_pos.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_pos.m_fposX = m_dm.widthPixels * m_fposXscal;
            m_pos.m_fposY = m_dm.heightPixels * m_fposYscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_6_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_6_down);
            m_6.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_6.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_6.m_fposX = m_dm.widthPixels * m_f6Xscal;
            m_6.m_fposY = m_dm.heightPixels * m_f6Yscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_5_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_5_down);
            m_5.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_5.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_5.m_fposX = m_dm.widthPixels * m_f5Xscal;
            m_5.m_fposY = m_dm.heightPixels * m_f5Yscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_4_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_4_down);
            m_4.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_4.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_4.m_fposX = m_dm.widthPixels * m_f4Xscal;
            m_4.m_fposY = m_dm.heightPixels * m_f4Yscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_3_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_3_down);
            m_3.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_3.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_3.m_fposX = m_dm.widthPixels * m_f3Xscal;
            m_3.m_fposY = m_dm.heightPixels * m_f3Yscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();


            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_2_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_2_down);
            m_2.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_2.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_2.m_fposX = m_dm.widthPixels * m_f2Xscal;
            m_2.m_fposY = m_dm.heightPixels * m_f2Yscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();


            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_1_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_1_down);
            m_1.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_1.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_1.m_fposX = m_dm.widthPixels * m_f1Xscal;
            m_1.m_fposY = m_dm.heightPixels * m_f1Yscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_q_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_q_down);
            m_q.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_q.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_q.m_fposX = m_dm.widthPixels * m_fqXscal;
            m_q.m_fposY = m_dm.heightPixels * m_fqYscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();

            m_tempbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_e_nor);
            temp2 = TransImageButton.ReadBitMap(getContext(), R.drawable.sm_e_down);
            m_e.m_bmp = Bitmap.createBitmap(m_tempbmp, 0, 0, m_tempbmp.getWidth(), m_tempbmp.getHeight(), m0, true);
            m_e.m_downbmp = Bitmap.createBitmap(temp2, 0, 0, temp2.getWidth(), temp2.getHeight(), m0, true);
            m_e.m_fposX = m_dm.widthPixels * m_feXscal;
            m_e.m_fposY = m_dm.heightPixels * m_feYscal;
            m_tempbmp.recycle();
            m_tempbmp = null;
            temp2.recycle();
            temp2 = null;
            System.gc();


            // Cleared first so a recreated surface does not add the controls a second time.
            m_controls.clear();
            m_controls.add(m_stick);
            m_controls.add(m_trigger);
            m_controls.add(m_func);
            m_controls.add(m_pos);
            m_controls.add(m_6);
            m_controls.add(m_5);
            m_controls.add(m_4);
            m_controls.add(m_3);
            m_controls.add(m_2);
            m_controls.add(m_1);
            m_controls.add(m_q);
            m_controls.add(m_e);
            m_iUpdateRef++;
            // A Thread can be started only once, so each new surface gets a new draw thread.
            m_thread = new Thread(this);
            // The flag is set before start so the new loop does not exit on its first check.
            m_brunning = true;
            m_thread.start();
        }


        /**
         * Beyond stopping the thread, it releases the buffer and every control's resources;
         * surfaceCreated rebuilds them all for the next surface.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            // The draw thread is stopped and joined before the buffer is recycled.
            synchronized (m_Lock) {
                m_brunning = false;
                m_Lock.notify();
            }
            try {
                m_thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Zeroing the count keeps stale redraw requests from an old surface from carrying
            // over.
            m_iUpdateRef = 0;
            m_bufbitmap.recycle();
            for(int i=0;i<m_controls.size();i++) {
                m_controls.get(i).ResRelease();
            }
            System.gc();
        }

        private SurfaceHolder m_holder;
        /**
         * Each case ends by raising the redraw count and waking the draw thread. Returning true
         * keeps the rest of the gesture coming to this view.
         */
        @Override
        public boolean onTouchEvent(final MotionEvent mv) {
            int ipointercount = mv.getPointerCount();
            switch(mv.getAction()&MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:{
                    boolean boneactived = false;
                    int ptindex = mv.getActionIndex();
                    // Guards the pointer index before reading coordinates.
                    if(ptindex<ipointercount){
                        float pt_x = mv.getX(ptindex);
                        float pt_y = mv.getY(ptindex);
                        for(int i=0;i<m_controls.size();i++)
                        {
                            // Touch points are divided by the scale to reach buffer coordinates,
                            // where IsPtIn works; e.g. x 480 with scale 0.5 becomes 960. Every
                            // idle control under the point activates, not just the first.
                            if(!m_controls.get(i).m_bActive&&m_controls.get(i).IsPtIn(pt_x/m_fxscal, pt_y/m_fyscal))
                            {
                                // The pointer id is stored, not the index, because indices shift
                                // as other fingers lift while the id stays fixed.
                                m_controls.get(i).m_iPointerIndex = mv.getPointerId(ptindex);
                                m_controls.get(i).OnButtonDown(mv, ptindex);
                                boneactived=true;
                            }
                        }
                        // A finger becomes the touchpad only when it hit no control and no other
                        // finger already holds the touchpad.
                        if(!m_bbgactive&&!boneactived){
                            m_bbgactive = true;
                            m_fprepointx0 =pt_x;
                            m_fprepointy0=pt_y;
                            m_icurpointindex = mv.getPointerId(ptindex);
                            // Example: a second tap 15 pixels away and 150 ms after the last
                            // counts as a double tap; 25 pixels or 250 ms does not.
                            if(Math.abs(pt_x-m_flastpt_x)<20&&Math.abs(pt_y-m_flastpt_y)<20
                                    &&(mv.getEventTime()-m_llastdown_time)<200){
                                m_bdoubletapped = true;
                                m_kb.KeyboardChange(225); // left Shift
                                m_kb.SendData();
                            }
                            // Recorded on every background touch-down, so a triple tap is tested
                            // against the second tap.
                            m_llastdown_time = mv.getEventTime();
                            m_flastpt_x = pt_x;
                            m_flastpt_y = pt_y;
                        }
                    }
                    m_iUpdateRef++;
                    synchronized (m_Lock) {
                        m_Lock.notify();//通知重绘函数绘图
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:{
                    int ptindex = mv.getActionIndex();
                    if(ptindex<ipointercount){
                        for(int i=0;i<m_controls.size();i++)
                        {
                            // Only controls held by this same pointer id are released, so lifting
                            // one finger leaves the others' controls pressed.
                            if(m_controls.get(i).m_bActive&&m_controls.get(i).m_iPointerIndex==mv.getPointerId(ptindex))
                            {
                                m_controls.get(i).OnButtonUp(mv, ptindex);
                            }
                        }
                        // Lifting the touchpad finger ends touchpad mode; a double-tapped Shift is
                        // released by a bare SendData.
                        if(m_bbgactive&&mv.getPointerId(ptindex)==m_icurpointindex)
                        {
                            m_bbgactive=false;
                            if(m_bdoubletapped){
                                m_bdoubletapped = false;
                                m_kb.SendData();
                            }
                        }
                    }
                    m_iUpdateRef++;
                    synchronized (m_Lock) {
                        m_Lock.notify();//通知重绘函数绘图
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:
                    // Every pointer is checked, since ACTION_MOVE carries all pointers; only the
                    // stick and the touchpad react, and buttons ignore movement.
                    for (int i=0;i<ipointercount;i++){
                        if (m_stick.m_bActive && mv.getPointerId(i) == m_stick.m_iPointerIndex) {
                            m_stick.OnButtonMove(mv, i);
                        }
                        if(m_bbgactive&&mv.getPointerId(i)==m_icurpointindex)
                        {
                            // The pixel delta is multiplied by 5 and clamped to the byte range, so
                            // a move over about 25 pixels within one event is capped. The reference point
                            // advances each event, so the deltas stay relative.
                            byte xspd = (byte)Math.max(-128f, Math.min(127f, 5*(mv.getX(i)-m_fprepointx0)));
                            byte yspd = (byte)Math.max(-128f, Math.min(127f, 5*(mv.getY(i)-m_fprepointy0)));
                            m_mouse.MouseMove(xspd, yspd);
                            m_mouse.SendData();
                            // Advancing the reference point makes the next event's delta start
                            // here rather than at the touch-down point.
                            m_fprepointx0 =mv.getX(i);
                            m_fprepointy0=mv.getY(i);

                        }
                    }
                    m_iUpdateRef++;
                    synchronized (m_Lock) {
                        m_Lock.notify();//通知重绘函数绘图
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        //绘图循环线程
        @Override
        public void run() {
            // Waits when no redraw is pending, then draws one frame per pass until m_brunning
            // turns false.
            while(m_brunning){
                if(m_iUpdateRef<=0){
                    try {
                        synchronized (m_Lock) {
                            // Checked under the lock so a stop that arrives just before the wait
                            // is not missed and the thread cannot sleep forever.
                            if(m_brunning) {
                                m_Lock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // Rechecked after waking, since the notify may have come from surfaceDestroyed.
                if(!m_brunning){
                    break;
                }
                // bufcanvas绘图
                m_canvas = m_holder.lockCanvas();
                // When no canvas is available the frame is skipped without lowering the count, so
                // the loop tries again.
                if(m_canvas!=null){
                    // The buffer is cleared to black before the controls draw, so old positions of
                    // the stick head do not remain.
                    m_canvas_buf.drawColor(Color.BLACK);
                    for(int i=0;i<m_controls.size();i++) {
                        m_controls.get(i).UpdateView(m_canvas_buf);
                    }
                    m_iUpdateRef--;
                    // The whole buffer is drawn through m_scal in one call, scaling display-sized
                    // art to the surface.
                    m_canvas.drawBitmap(m_bufbitmap, m_scal, null);
                    m_holder.unlockCanvasAndPost(m_canvas);
                }
            }
        }
    }
}
