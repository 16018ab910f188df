/*
 * Turns touches on an on-screen controller, plus accelerometer and gyroscope readings, into
 * keyboard and mouse reports sent through KeyboardReport and MouseReport. ShooterView owns a
 * joystick and eleven buttons, hit-tests each touch against them in back-buffer pixels, and treats
 * a touch that hits none as a look pointer whose motion becomes mouse deltas. The widgets post
 * press, release and direction messages to messageHandler, which maps them to mouse buttons, key
 * presses and the aimMode and altAimMode flags. Those flags steer the two sensor callbacks:
 * gyroscope readings move the mouse only when neither flag is set and no look pointer is down,
 * while tilt and accumulated roll tap or hold keys inside the modes. Drawing runs on a
 * RenderThread that sleeps on drawLock until pendingDraws is raised; surfaceCreated builds the
 * bitmaps and starts it, and surfaceDestroyed stops and joins it before freeing them.
 */
package com.zenrimex.layout;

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

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.input.MouseReport;
import com.zenrimex.sensor.AccelerometerSensor;
import com.zenrimex.sensor.GyroscopeSensor;
import com.zenrimex.sensor.SensorBase;
import com.zenrimex.sensor.SensorCallback;
import com.zenrimex.ui.ButtonSprite;
import com.zenrimex.ui.JoystickWidget;
import com.zenrimex.ui.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields declared on the activity (lookActive, the latch flags, the two report objects) are
 * shared by the inner view's touch code, its message handler and both sensor callbacks, so each of
 * them sees the others' mode changes.
 */
public class ShooterMode extends ConnectionStatusActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true, so vibration is on unless the user turned it off; it is
        // handed to Sprite before any widget is built.
        Sprite.setVibrateEnabled(this, sharedPreferences.getBoolean("key_vibrate", true));
        // Keeping the screen on stops the display from sleeping while the controller is used
        // without touching it, for example when only tilting.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.shootermode);

        LinearLayout surfaceview = findViewById(R.id.surfaceview);
        // The view is built in code and added to the layout's container; its constructor registers
        // the surface callbacks that create the bitmaps and the render thread.
        ShooterView shooterView = new ShooterView(this);
        surfaceview.addView(shooterView);
    }

    /**
     * Owns the widgets, the touch handling and the drawing; all widget coordinates are in
     * back-buffer pixels, which match the display size, not necessarily the surface size.
     */
    public class ShooterView extends SurfaceView implements SurfaceHolder.Callback {


        public ShooterView(Context context) {
            super(context);
            surfaceHolder = this.getHolder();
            // Registering here is what makes surfaceCreated, surfaceChanged and surfaceDestroyed
            // run, so nothing is drawn or hit-tested until the surface exists.
            surfaceHolder.addCallback(this);

        }

        /**
         * Counts requested frames: touch events, resizes and creation add one each, and the render
         * thread removes one per frame it posts. It is read and changed under drawLock, except
         * before the thread starts and after it has been joined.
         */
        private int pendingDraws = 0;
        private final Object drawLock = new Object();

        /**
         * Display-sized buffer that every frame is drawn into before being copied, scaled, onto
         * the surface.
         */
        Bitmap backBuffer;
        private SurfaceHolder surfaceHolder;
        private Canvas backCanvas;
        /**
         * Only the render thread touches this canvas, between lockCanvas and unlockCanvasAndPost.
         */
        private Canvas lockedCanvas;

        /**
         * Last position of the look pointer in raw surface coordinates, used to turn each move
         * into a delta.
         */
        private float lastX;
        private float lastY;
        private int activePointerId;

        /**
         * Time and position where the previous look touch began, kept for the double-tap check in
         * onTouchEvent.
         */
        private long downTime;
        private float downX, downY;

        /**
         * A Handler made without a looper binds to the thread creating it; the view is built in
         * onCreate, so these messages are handled on the UI thread, the same thread as
         * onTouchEvent.
         */
        private Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // arg1 carries the id that each widget was given in its constructor, so the inner
                // switches must match the ids assigned below.
                switch (msg.what) {
                    // button pressed
                    case 256:
                        switch (msg.arg1) {
                            case 2:
                                //trigger
                                mouse.setAll(true, false, false, (byte) 0, (byte) 0, (byte) 0);
                                mouse.send();
                                break;
                            case 3:
                                //func
                                rollAngle = 0;//reset rollangle
                                aimMode = true;
                                break;
                            case 4:
                                altAimMode = true;
                                break;//pos
                            case 5:
                                // Cases 5 to 12 each press one key and commit it; the key stays
                                // held until the release message for the same id sends the empty
                                // commit.
                                keyboard.press(30);
                                keyboard.commit();
                                break;
                            case 6:
                                keyboard.press(31);
                                keyboard.commit();
                                break;
                            case 7:
                                keyboard.press(32);
                                keyboard.commit();
                                break;
                            case 8:
                                keyboard.press(33);
                                keyboard.commit();
                                break;
                            case 9:
                                keyboard.press(34);
                                keyboard.commit();
                                break;
                            case 10:
                                keyboard.press(35);
                                keyboard.commit();
                                break;
                            case 11:
                                keyboard.press(8);
                                keyboard.commit();
                                break;
                            case 12:
                                keyboard.press(20);
                                keyboard.commit();
                                break;
                        }
                        break;
                    // button released
                    case 257:
                        switch (msg.arg1) {
                            case 2:
                                mouse.setAll(false, false, false, (byte) 0, (byte) 0, (byte) 0);
                                mouse.send();
                                break;
                            case 3:
                                aimMode = false;
                                // Releasing func ends aimMode, and the accelerometer callback only
                                // releases the held tilt key while in aimMode, so without this
                                // empty commit the key would stay down.
                                if (tiltPressLatched) {
                                    tiltPressLatched = false;
                                    keyboard.commit();
                                }
                                break;
                            case 4:
                                altAimMode = false;
                                break;//pos
                            // A commit with no pressed keys releases whichever of these keys is
                            // held; it would also drop any other key held in the same report.
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                keyboard.commit();
                                break;
                        }
                        break;
                    // joystick direction changed
                    case 1:
                        // arg1 and arg2 are two directions from 0 to 3, mapped to the same four
                        // keys, so a diagonal presses two keys at once. A value outside 0 to 3
                        // presses nothing, and the commit then sends only the double-tap key or an
                        // empty report, releasing earlier directions.
                        if (msg.arg1 == 0)
                            keyboard.press(4);
                        if (msg.arg1 == 1)
                            keyboard.press(7);
                        if (msg.arg1 == 2)
                            keyboard.press(26);
                        if (msg.arg1 == 3)
                            keyboard.press(22);
                        if (msg.arg2 == 0)
                            keyboard.press(4);
                        if (msg.arg2 == 1)
                            keyboard.press(7);
                        if (msg.arg2 == 2)
                            keyboard.press(26);
                        if (msg.arg2 == 3)
                            keyboard.press(22);
                        // Each joystick commit replaces the whole key set, so the double-tap key
                        // must be pressed again here or moving the joystick would release it.
                        if (doubleTapPending) keyboard.press(225);
                        keyboard.commit();
                        break;
                }
                super.handleMessage(msg);
            }
        };


        /**
         * The first constructor argument is the id the widget reports in arg1; the weapon buttons
         * are numbered out of declaration order (weapon1 is 5, weapon6 is 10, E is 11, Q is 12),
         * so renumbering means changing the handler switch too.
         */
        private JoystickWidget joystick = new JoystickWidget(1, messageHandler, true);
        private ButtonSprite triggerButton = new ButtonSprite(2, messageHandler);
        private ButtonSprite funcButton = new ButtonSprite(3, messageHandler);
        private ButtonSprite posButton = new ButtonSprite(4, messageHandler);
        private ButtonSprite weapon6Button = new ButtonSprite(10, messageHandler);
        private ButtonSprite weapon5Button = new ButtonSprite(9, messageHandler);
        private ButtonSprite weapon4Button = new ButtonSprite(8, messageHandler);
        private ButtonSprite weapon3Button = new ButtonSprite(7, messageHandler);
        private ButtonSprite weapon2Button = new ButtonSprite(6, messageHandler);
        private ButtonSprite weapon1Button = new ButtonSprite(5, messageHandler);
        private ButtonSprite weaponQButton = new ButtonSprite(12, messageHandler);
        private ButtonSprite weaponEButton = new ButtonSprite(11, messageHandler);

        /**
         * Filled in surfaceCreated; its order is both the hit-test order and the draw order, so
         * later widgets are painted over earlier ones.
         */
        private List<Sprite> widgets = new ArrayList<Sprite>();


        /**
         * Maps the back buffer onto the surface; rebuilt in surfaceChanged and read by the render
         * thread for every frame.
         */
        Matrix matrix = new Matrix();

        private DisplayMetrics displayMetrics;

        /**
         * Surface size divided by display size, 1 until the first surfaceChanged; touch
         * coordinates are divided by it to reach back-buffer pixels.
         */
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        /**
         * Clamps first and then casts, so the byte never wraps: 150 becomes 127, -300 becomes
         * -128, and 2.7 becomes 2 because the cast drops the fraction.
         */
        private byte clampDelta(float value) {
            return (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, value));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every action pushes one frame request so a pressed or released widget is redrawn,
            // and returning true keeps the rest of each gesture coming to this view.
            int pointerCount = event.getPointerCount();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    int pointerIndex = event.getActionIndex();
                    // The guard skips an action index that is not among the current pointers.
                    if (pointerIndex < pointerCount) {
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        boolean pressed = false;
                        // Every unpressed widget under the point takes the pointer, and state
                        // stores that pointer id so later moves and releases can be matched to it.
                        // Example: with scaleX 0.5, a touch at surface x 480 is tested at buffer x
                        // 960.
                        for (int i = 0; i < widgets.size(); i++)
                            if (!widgets.get(i).pressed) {
                                if (widgets.get(i).hitTest(x / scaleX, y / scaleY)) {
                                    widgets.get(i).state = event.getPointerId(pointerIndex);
                                    widgets.get(i).onTouchDown(event, pointerIndex);
                                    pressed = true;
                                }
                            }
                        // Only one look pointer exists at a time; a touch that misses every widget
                        // while one is active is ignored for looking.
                        if (!lookActive && !pressed) {
                            lookActive = true;
                            lastX = x;
                            lastY = y;
                            activePointerId = event.getPointerId(pointerIndex);


                            // A new look touch within 20 px on each axis and under 200 ms of the
                            // previous one counts as a double tap. Example: a down at (100,100) at
                            // 1000 ms, then one at (110,95) at 1150 ms, holds key 225 until this
                            // pointer lifts.
                            if (Math.abs(x - downX) < 20 && Math.abs(y - downY) < 20 && event.getEventTime() - downTime < 200) {
                                doubleTapPending = true;
                                keyboard.press(225);
                                keyboard.commit();
                            }
                            // Stored for every look touch, even one that was itself a double tap.
                            downTime = event.getEventTime();
                            downX = x;
                            downY = y;
                        }
                    }
                    // pendingDraws is changed on the UI thread and read on the render thread
                    // under the lock. The notify only wakes a render thread that is blocked in
                    // wait.
                    synchronized (drawLock) {
                        pendingDraws++;
                        drawLock.notify();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    pointerIndex = event.getActionIndex();
                    if (pointerIndex < pointerCount) {
                        // Only pressed widgets owned by the lifting pointer get onTouchUp, so
                        // another finger's button stays pressed.
                        for (int i = 0; i < widgets.size(); i++)
                            if (widgets.get(i).pressed)
                                if (widgets.get(i).state == event.getPointerId(pointerIndex)) {
                                    widgets.get(i).onTouchUp(event, pointerIndex);
                                }
                        // Lifting the look pointer frees the slot for the next unmatched touch,
                        // and the empty commit releases the double-tap key held since the down.
                        if (lookActive && event.getPointerId(pointerIndex) == activePointerId) {
                            lookActive = false;
                            if (doubleTapPending) {
                                doubleTapPending = false;
                                keyboard.commit();
                            }
                        }
                    }
                    synchronized (drawLock) {
                        pendingDraws++;
                        drawLock.notify();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // MOVE reports all pointers at once, so each is checked against the joystick's
                    // owner and the look pointer.
                    for (int pointerIndex1 = 0; pointerIndex1 < pointerCount; pointerIndex1++) {
                        if (joystick.pressed && event.getPointerId(pointerIndex1) == joystick.state)
                            joystick.onMove(event, pointerIndex1);
                        if (lookActive && event.getPointerId(pointerIndex1) == activePointerId) {
                            // Touch movement is scaled by 5 into a mouse delta. Example: a 10 px
                            // move sends 50. Larger moves are held at the byte limits.
                            mouse.setDelta(clampDelta((event.getX(pointerIndex1) - lastX) * 5),
                                    clampDelta((event.getY(pointerIndex1) - lastY) * 5));
                            mouse.send();
                            // Updating after each send makes the next delta relative to this
                            // event, not to the touch-down point.
                            lastX = event.getX(pointerIndex1);
                            lastY = event.getY(pointerIndex1);
                        }
                    }


                    synchronized (drawLock) {
                        pendingDraws++;
                        drawLock.notify();
                    }
                    break;
            }
            return true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                                   int width, int height) {

            matrix.reset();
            // Example: a 960 by 600 surface on a 1920 by 1200 display gives 0.5 on both axes, so
            // the buffer is drawn at half size and touches are doubled before hit-testing.
            // displayMetrics comes from surfaceCreated, which the holder calls before this.
            scaleX = (float) width / displayMetrics.widthPixels;
            scaleY = (float) height / displayMetrics.heightPixels;
            matrix.postScale(scaleX, scaleY);
            synchronized (drawLock) {
                pendingDraws++;
                drawLock.notify();
            }
        }

        /**
         * Rebuilds everything the render thread uses and then starts a new thread, so it must
         * finish all setup before the start call.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.e("ds", "surfaceCreated: ");
            // Cleared before the thread starts so the new thread does not exit at once after an
            // earlier surfaceDestroyed set it.
            destroyed = false;
            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            backBuffer = Bitmap.createBitmap(
                    displayMetrics.widthPixels, displayMetrics.heightPixels,
                    Bitmap.Config.ARGB_8888);
            backCanvas = new Canvas(backBuffer);

            // scales the 960x600 design-size bitmaps to the screen
            Matrix matrix = new Matrix();
            // This local matrix hides the field of the same name, which stays the surface mapping.
            // Example: a 1920 by 1200 display scales the design bitmaps by 2.0 on each axis.
            matrix.reset();
            matrix.postScale((float) displayMetrics.widthPixels / 960, (float) displayMetrics.heightPixels / 600);

            // Each asset is loaded, copied through the scaling matrix, and the source bitmap
            // recycled straight away, so at most a couple of unscaled images are held at once.
            Bitmap base = Sprite.loadBitmap(getContext(), R.drawable.joystick_bottom);
            joystick.bitmap = Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), matrix, true);
            base.recycle();
            System.gc();
            // The dead zone is 0.38268 of the joystick base's radius. Example: a base 200 px wide
            // gives 100 times 0.38268, about 38.3 px.
            joystick.deadZone = (float) (joystick.bitmap.getWidth() * 0.38268 / 2);

            Bitmap headdown = Sprite.loadBitmap(getContext(), R.drawable.joystick_head_down);
            joystick.normalBitmap = Bitmap.createBitmap(headdown, 0, 0, headdown.getWidth(), headdown.getHeight(), matrix, true);
            joystick.pressedBitmap = Bitmap.createBitmap(headdown, 0, 0, headdown.getWidth(), headdown.getHeight(), matrix, true);
            // Positions are fractions of the display, so the layout keeps its shape on any screen.
            // Example: a 1920 px wide display places the joystick at x 117.12.
            joystick.x = displayMetrics.widthPixels * (0.0610f);
            joystick.y = displayMetrics.heightPixels * (0.326f);
            // The center is the top-left corner plus half the base size; getWidth returns an int,
            // so an odd width loses half a pixel in the division.
            joystick.centerX = joystick.x + joystick.bitmap.getWidth() / 2;
            joystick.centerY = joystick.y + joystick.bitmap.getHeight() / 2;
            // Called after the center is set, as the head is placed relative to it.
            joystick.resetPosition();

            headdown.recycle();
            headdown.recycle();
            System.gc();

            Bitmap triggerNormal = Sprite.loadBitmap(getContext(), R.drawable.triger_normal);
            Bitmap triggerDown = Sprite.loadBitmap(getContext(), R.drawable.triger_down);
            triggerButton.bitmap = Bitmap.createBitmap(triggerNormal, 0, 0, triggerNormal.getWidth(), triggerNormal.getHeight(), matrix, true);
            triggerButton.pressedBitmap = Bitmap.createBitmap(triggerDown, 0, 0, triggerDown.getWidth(), triggerDown.getHeight(), matrix, true);
            // Example: on 1920 by 1200 the trigger sits at (1393.92, 770.4).
            triggerButton.x = displayMetrics.widthPixels * (0.726f);
            triggerButton.y = displayMetrics.heightPixels * (0.642f);
            triggerNormal.recycle();
            triggerDown.recycle();
            System.gc();

            Bitmap funcNormal = Sprite.loadBitmap(getContext(), R.drawable.func_normal);
            Bitmap funcDown = Sprite.loadBitmap(getContext(), R.drawable.func_down);
            funcButton.bitmap = Bitmap.createBitmap(funcNormal, 0, 0, funcNormal.getWidth(), funcNormal.getHeight(), matrix, true);
            funcButton.pressedBitmap = Bitmap.createBitmap(funcDown, 0, 0, funcDown.getWidth(), funcDown.getHeight(), matrix, true);
            funcButton.x = displayMetrics.widthPixels * (0.801f);
            funcButton.y = displayMetrics.heightPixels * (0.3033f);
            funcNormal.recycle();
            funcDown.recycle();
            System.gc();

            Bitmap posNormal = Sprite.loadBitmap(getContext(), R.drawable.pos_nor);
            Bitmap posDown = Sprite.loadBitmap(getContext(), R.drawable.pos_down);
            posButton.bitmap = Bitmap.createBitmap(posNormal, 0, 0, posNormal.getWidth(), posNormal.getHeight(), matrix, true);
            posButton.pressedBitmap = Bitmap.createBitmap(posDown, 0, 0, posDown.getWidth(), posDown.getHeight(), matrix, true);
            posButton.x = displayMetrics.widthPixels * (0.592f);
            posButton.y = displayMetrics.heightPixels * (0.2034f);
            posNormal.recycle();
            posDown.recycle();
            System.gc();

            Bitmap w6Normal = Sprite.loadBitmap(getContext(), R.drawable.sm_6_nor);
            Bitmap w6Down = Sprite.loadBitmap(getContext(), R.drawable.sm_6_down);
            weapon6Button.bitmap = Bitmap.createBitmap(w6Normal, 0, 0, w6Normal.getWidth(), w6Normal.getHeight(), matrix, true);
            weapon6Button.pressedBitmap = Bitmap.createBitmap(w6Down, 0, 0, w6Down.getWidth(), w6Down.getHeight(), matrix, true);
            // The eight small buttons share y 0.022 and form a row along the top, placed right to
            // left from weapon6 down to Q.
            weapon6Button.x = displayMetrics.widthPixels * (0.8854f);
            weapon6Button.y = displayMetrics.heightPixels * (0.022f);
            w6Normal.recycle();
            w6Down.recycle();
            System.gc();

            Bitmap w5Normal = Sprite.loadBitmap(getContext(), R.drawable.sm_5_nor);
            Bitmap w5Down = Sprite.loadBitmap(getContext(), R.drawable.sm_5_down);
            weapon5Button.bitmap = Bitmap.createBitmap(w5Normal, 0, 0, w5Normal.getWidth(), w5Normal.getHeight(), matrix, true);
            weapon5Button.pressedBitmap = Bitmap.createBitmap(w5Down, 0, 0, w5Down.getWidth(), w5Down.getHeight(), matrix, true);
            weapon5Button.x = displayMetrics.widthPixels * (0.772f);
            weapon5Button.y = displayMetrics.heightPixels * (0.022f);
            w5Normal.recycle();
            w5Down.recycle();
            System.gc();

            Bitmap w4Normal = Sprite.loadBitmap(getContext(), R.drawable.sm_4_nor);
            Bitmap w4Down = Sprite.loadBitmap(getContext(), R.drawable.sm_4_down);
            weapon4Button.bitmap = Bitmap.createBitmap(w4Normal, 0, 0, w4Normal.getWidth(), w4Normal.getHeight(), matrix, true);
            weapon4Button.pressedBitmap = Bitmap.createBitmap(w4Down, 0, 0, w4Down.getWidth(), w4Down.getHeight(), matrix, true);
            weapon4Button.x = displayMetrics.widthPixels * (0.6586f);
            weapon4Button.y = displayMetrics.heightPixels * (0.022f);
            w4Normal.recycle();
            w4Down.recycle();
            System.gc();

            Bitmap w3Normal = Sprite.loadBitmap(getContext(), R.drawable.sm_3_nor);
            Bitmap w3Down = Sprite.loadBitmap(getContext(), R.drawable.sm_3_down);
            weapon3Button.bitmap = Bitmap.createBitmap(w3Normal, 0, 0, w3Normal.getWidth(), w3Normal.getHeight(), matrix, true);
            weapon3Button.pressedBitmap = Bitmap.createBitmap(w3Down, 0, 0, w3Down.getWidth(), w3Down.getHeight(), matrix, true);
            weapon3Button.x = displayMetrics.widthPixels * (0.5452f);
            weapon3Button.y = displayMetrics.heightPixels * (0.022f);
            w3Normal.recycle();
            w3Down.recycle();
            System.gc();

            Bitmap w2Normal = Sprite.loadBitmap(getContext(), R.drawable.sm_2_nor);
            Bitmap w2Down = Sprite.loadBitmap(getContext(), R.drawable.sm_2_down);
            weapon2Button.bitmap = Bitmap.createBitmap(w2Normal, 0, 0, w2Normal.getWidth(), w2Normal.getHeight(), matrix, true);
            weapon2Button.pressedBitmap = Bitmap.createBitmap(w2Down, 0, 0, w2Down.getWidth(), w2Down.getHeight(), matrix, true);
            weapon2Button.x = displayMetrics.widthPixels * (0.4318f);
            weapon2Button.y = displayMetrics.heightPixels * (0.022f);
            w2Normal.recycle();
            w2Down.recycle();
            System.gc();

            Bitmap w1Normal = Sprite.loadBitmap(getContext(), R.drawable.sm_1_nor);
            Bitmap w1Down = Sprite.loadBitmap(getContext(), R.drawable.sm_1_down);
            weapon1Button.bitmap = Bitmap.createBitmap(w1Normal, 0, 0, w1Normal.getWidth(), w1Normal.getHeight(), matrix, true);
            weapon1Button.pressedBitmap = Bitmap.createBitmap(w1Down, 0, 0, w1Down.getWidth(), w1Down.getHeight(), matrix, true);
            weapon1Button.x = displayMetrics.widthPixels * (0.3184f);
            weapon1Button.y = displayMetrics.heightPixels * (0.022f);
            w1Normal.recycle();
            w1Down.recycle();
            System.gc();

            Bitmap weaponQNormal = Sprite.loadBitmap(getContext(), R.drawable.sm_q_nor);
            Bitmap weaponQDown = Sprite.loadBitmap(getContext(), R.drawable.sm_q_down);
            weaponQButton.bitmap = Bitmap.createBitmap(weaponQNormal, 0, 0, weaponQNormal.getWidth(), weaponQNormal.getHeight(), matrix, true);
            weaponQButton.pressedBitmap = Bitmap.createBitmap(weaponQDown, 0, 0, weaponQDown.getWidth(), weaponQDown.getHeight(), matrix, true);
            weaponQButton.x = displayMetrics.widthPixels * (0.0916f);
            weaponQButton.y = displayMetrics.heightPixels * (0.022f);
            weaponQNormal.recycle();
            weaponQDown.recycle();
            System.gc();

            Bitmap weaponENormal = Sprite.loadBitmap(getContext(), R.drawable.sm_e_nor);
            Bitmap weaponEDown = Sprite.loadBitmap(getContext(), R.drawable.sm_e_down);
            weaponEButton.bitmap = Bitmap.createBitmap(weaponENormal, 0, 0, weaponENormal.getWidth(), weaponENormal.getHeight(), matrix, true);
            weaponEButton.pressedBitmap = Bitmap.createBitmap(weaponEDown, 0, 0, weaponEDown.getWidth(), weaponEDown.getHeight(), matrix, true);
            weaponEButton.x = displayMetrics.widthPixels * (0.205f);
            weaponEButton.y = displayMetrics.heightPixels * (0.022f);
            weaponENormal.recycle();
            weaponEDown.recycle();
            System.gc();

            // Clearing first keeps a second surfaceCreated from adding every widget twice.
            widgets.clear();

            // The joystick is first, so it is hit-tested and drawn before the buttons.
            widgets.add(joystick);
            widgets.add(triggerButton);
            widgets.add(funcButton);
            widgets.add(posButton);
            widgets.add(weapon6Button);
            widgets.add(weapon5Button);
            widgets.add(weapon4Button);
            widgets.add(weapon3Button);
            widgets.add(weapon2Button);
            widgets.add(weapon1Button);
            widgets.add(weaponQButton);
            widgets.add(weaponEButton);

            // The thread has not started yet, so this unguarded increment is seen by it; it
            // guarantees a first frame without any touch.
            pendingDraws++;
            renderThread = new RenderThread();
            renderThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.e("ds", "surfaceDestroyed: ");
            // The flag is set before notifying so that a render thread woken from wait sees it
            // after the current pass. The thread is then joined, so it has stopped drawing before
            // the bitmaps below are recycled.
            destroyed = true;
            synchronized (drawLock) {
                drawLock.notify();
            }
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reset after join so the next surface starts from its own single initial frame rather
            // than leftover requests.
            pendingDraws = 0;

            // The widgets' bitmaps are freed here and rebuilt by the next surfaceCreated, so the
            // view cannot draw between the two.
            backBuffer.recycle();
            for (int i = 0; i < widgets.size(); i++) {
                widgets.get(i).recycle();
            }
            renderThread = null;
            System.gc();
        }

        /**
         * Volatile because the render thread reads it outside drawLock, at the top of its loop,
         * while the UI thread writes it.
         */
        volatile boolean destroyed = false;
        private Thread renderThread;

        /**
         * True from a double-tap down until the look pointer lifts; while set, key 225 is added to
         * every joystick commit.
         */
        private boolean doubleTapPending = false;

        /**
         * Draws one frame per pending request and waits on drawLock when none are left.
         */
        class RenderThread extends Thread {
            @Override
            public void run() {
                super.run();
                while (!destroyed) {
                    synchronized (drawLock) {
                        // The loop re-checks after each wake, so a notify with nothing pending, or
                        // a spurious wake, puts the thread back to sleep.
                        while (pendingDraws == 0 && !destroyed) {
                            try {
                                drawLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Leaves the loop without drawing once the surface is gone, letting
                        // surfaceDestroyed's join return.
                        if (destroyed) break;
                    }
                    lockedCanvas = surfaceHolder.lockCanvas();
                    // A null canvas means the surface cannot be drawn now; the count is left as
                    // is, so the frame is tried again on the next pass.
                    if (lockedCanvas != null) {

                        // The whole buffer is cleared each frame, so every widget is redrawn from
                        // scratch.
                        backCanvas.drawColor(Color.BLACK);
                        for (int j = 0; j < widgets.size(); j++)
                            widgets.get(j).draw(backCanvas);

                        synchronized (drawLock) {
                            // Decremented before posting, so a touch arriving during the copy
                            // still adds a further frame.
                            pendingDraws--;
                        }
                        // The matrix scales the display-sized buffer to the surface size set in
                        // surfaceChanged.
                        lockedCanvas.drawBitmap(backBuffer, matrix, null);
                        surfaceHolder.unlockCanvasAndPost(lockedCanvas);
                    }
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Releasing the sensors stops both callbacks while the activity is not visible; onResume
        // creates fresh sensor objects.
        SensorBase.releaseAll();
        accelerometer = null;
        gyroscope = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both sensors are rebuilt on every resume, pairing with the release in onPause.
        accelerometer = new AccelerometerSensor(this, accelerometerCallback);
        gyroscope = new GyroscopeSensor(this, gyroCallback);
        accelerometer.register();
        // Only the gyroscope result is checked; without it the user is told by a toast, and mouse
        // motion from rotation will not happen.
        boolean ret = gyroscope.register();
        if (!ret) {
            Toast.makeText(getApplicationContext(),
                    getText(R.string.sensor_not_available), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * True while a touch that missed every widget is down; it blocks gyroscope mouse motion so the
     * two do not fight.
     */
    private boolean lookActive = false;

    private AccelerometerSensor accelerometer;
    private GyroscopeSensor gyroscope;

    private KeyboardReport keyboard = new KeyboardReport();
    private MouseReport mouse = new MouseReport();

    /**
     * Each latch makes a threshold fire once per crossing; the thresholds at 6 and 5 leave a gap
     * so small jitter does not re-trigger.
     */
    private boolean mouseButtonLatched = false;
    private boolean tiltPressLatched = false;
    private boolean leftTiltLatched = false;
    private boolean altLeftTiltLatched = false;
    private boolean aimMode = false;
    private boolean altAimMode = false;
    private boolean altMouseLatched = false;
    private boolean altTiltLatched = false;

    /**
     * Last accelerometer x and y, written only while aimMode or altAimMode is set.
     */
    private float tiltX, tiltY;
    private SensorCallback accelerometerCallback = new SensorCallback() {
        @Override
        public void onRegistered() {

        }

        @Override
        public void onUnregistered() {

        }

        // aimMode wins if both modes are set, since altAimMode is only checked in the else branch.
        @Override
        public void onSensorEvent(SensorEvent event) {
            if (aimMode) {
                tiltX = event.values[0];
                tiltY = event.values[1];
                // At or above 8 the key is tapped again on every sensor event, so it repeats while
                // the phone stays tilted; the latch only limits vibration to the first event.
                if (tiltX >= 8.0f) {
                    keyboard.press(21);
                    keyboard.commit();
                    keyboard.commit();
                    if (!leftTiltLatched) {
                        leftTiltLatched = true;
                        Sprite.vibrate();
                    }
                } else {
                    leftTiltLatched = false;
                }

                // Example: tiltY -6.2 clicks once; -5.5 does not click again; -4.8 re-arms the
                // next click.
                if (!mouseButtonLatched) {
                    if (tiltY <= -6.0f) {
                        // The right button is pressed and released in one burst, so each crossing
                        // sends a single click and never a held button; the click moves nothing.
                        mouse.setDelta((byte) 0, (byte) 0);
                        mouse.setRightButton(true);
                        mouse.send();
                        mouse.setRightButton(false);
                        mouse.send();
                        mouseButtonLatched = true;
                        Sprite.vibrate();
                    }
                } else if (tiltY > -5.0f) {
                    mouseButtonLatched = false;
                }

                // Here the key stays held while tiltY is at or above 6. It is released by an empty
                // commit once tiltY drops below 5 or func is let go.
                if (tiltPressLatched) {
                    if (tiltY < 5.0f) {
                        keyboard.commit();
                        tiltPressLatched = false;
                    }
                } else {
                    // Unlike the other tilt actions, key 9 is held rather than tapped, and
                    // tiltPressLatched tells the func release handler that it must be let go.
                    if (tiltY >= 6.0f) {
                        keyboard.press(9);
                        keyboard.commit();
                        tiltPressLatched = true;
                        Sprite.vibrate();
                    }
                }
            } else if (altAimMode) {
                tiltX = event.values[0];
                tiltY = event.values[1];
                // The same tilt rules as aimMode but with other keys, and every action here is a
                // tap: the second commit sends an empty report.
                if (tiltX >= 8.0f) {
                    keyboard.press(44);
                    keyboard.commit();
                    keyboard.commit();

                    if (!altLeftTiltLatched) {
                        altLeftTiltLatched = true;
                        Sprite.vibrate();
                    }
                } else {
                    altLeftTiltLatched = false;
                }

                // Example: tiltY -6.5 taps key 6 once; it fires again only after tiltY rises above
                // -5 and falls back to -6 or below.
                if (!altMouseLatched) {
                    if (tiltY <= -6.0f) {
                        keyboard.press(6);
                        keyboard.commit();
                        keyboard.commit();

                        altMouseLatched = true;
                        Sprite.vibrate();
                    }
                } else if (tiltY > -5.0f) {
                    altMouseLatched = false;
                }

                // Key 224 is tapped once per crossing of 6; tiltY must drop below 5 before it can
                // fire again.
                if (altTiltLatched) {
                    if (tiltY < 5.0f) {
                        altTiltLatched = false;
                    }
                } else {
                    if (tiltY >= 6.0f) {
                        keyboard.press(224);
                        keyboard.commit();
                        keyboard.commit();
                        altTiltLatched = true;
                        Sprite.vibrate();
                    }
                }
            }
        }
    };


    private boolean rollRightLatched = false;
    private boolean rollLeftLatched = false;
    /**
     * Seconds between the last two gyroscope events.
     */
    private float deltaTime;
    /**
     * Rotation summed while aimMode is set; pressing func resets it to zero.
     */
    private float rollAngle = 0;
    /**
     * Zero means no event has been seen yet, so the first event only records its timestamp.
     */
    private long lastTimestamp;
    private SensorCallback gyroCallback = new SensorCallback() {
        @Override
        public void onRegistered() {

        }

        @Override
        public void onUnregistered() {

        }

        @Override
        public void onSensorEvent(SensorEvent event) {

            // Without a previous timestamp no interval exists, so the first event moves nothing.
            if (lastTimestamp != 0) {
                // Timestamps are in nanoseconds; example: events 20,000,000 ns apart give 0.02 s.
                deltaTime = (float) (event.timestamp - lastTimestamp) * 1e-9f;

                // Rotation moves the mouse only outside both aim modes and while no look pointer
                // is down; in altAimMode or while looking the event is ignored apart from its
                // timestamp.
                if (!aimMode && !altAimMode && !lookActive) {
                    // Each axis is reading times interval times 800, with x negated. Example:
                    // readings 1.5 and -0.5 over 0.02 s give deltas -24 and -8.
                    mouse.setDelta((byte) (-event.values[0]
                                    * (deltaTime) * 800),
                            (byte) (event.values[1] * (deltaTime) * 800));
                    mouse.send();
                } else if (aimMode) {
                    // Example: a reading of 2.5 every 0.02 s adds 0.05 per event, so after 19
                    // events the angle reaches 0.95 and key 25 starts repeating.
                    rollAngle += event.values[2] * deltaTime;
                    // Past either limit the key is tapped on every event until the angle comes
                    // back inside, with vibration only on entry.
                    if (rollAngle > 0.9) {
                        keyboard.press(25);
                        keyboard.commit();
                        keyboard.commit();
                        if (!rollRightLatched) {
                            rollRightLatched = true;
                            Sprite.vibrate();
                        }
                    } else if (rollAngle < -0.9) {
                        keyboard.press(10);
                        keyboard.commit();
                        keyboard.commit();
                        if (!rollLeftLatched) {
                            rollLeftLatched = true;
                            Sprite.vibrate();
                        }
                    } else {
                        // Back inside the limits both latches clear, so the next crossing vibrates
                        // again.
                        rollLeftLatched = false;
                        rollRightLatched = false;
                    }
                }

            }

            // Recorded on every event, so the interval stays short even while the reading is
            // ignored.
            lastTimestamp = event.timestamp;
        }
    };


}
