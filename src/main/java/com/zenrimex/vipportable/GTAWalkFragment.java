/*
 * Builds a touch gamepad screen for walking and aiming. While the lock-on button is checked, it
 * also turns gyroscope rotation into right-stick values. sensorListener integrates angular rate
 * over time into two clamped angles, writes them to the shared MControl.gamePad and sends an
 * update; touching the view joystick pauses that integration and clears its baseline. The sensor
 * runs only while the page is both resumed and marked visible, and it is removed with a gamepad
 * reset in onPause or when hidden. shootModeBtn and viewJoystick are set in onCreateView and read
 * by the listener, so the view must exist before the first event.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.controls.MButton;
import com.zenrimex.controls.MCheckButton;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MJoystick;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.devices.GamepadInput;
import com.zenrimex.devices.Input;

import java.util.ArrayList;
import java.util.List;

public class GTAWalkFragment extends Fragment {

    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Largest accumulated rotation in degrees on either axis; reaching it gives a full stick value
     * of ±32767.
     */
    private float gyroscopeMaxAngle = 50;

    //joystick of changing looking direction
    MJoystick viewJoystick;

    MCheckButton shootModeBtn;

    SensorEventListener sensorListener = new SensorEventListener() {
        // Time of the previous integrated event; 0 means no baseline, so the next integrated event
        // restarts from zero angles.
        private long timestamp = 0;
        // SensorEvent timestamps are in nanoseconds; this factor turns their difference into
        // seconds.
        private static final float NS2S = 1.0f / 1000000000.0f;
        // About 180 / π, turning the gyroscope's radians into degrees.
        private static final float RADIAN2ANGLE = 57.295784f;

        // Rotation in degrees accumulated since the start of the current lock-on session, each
        // held within ±gyroscopeMaxAngle.
        float yAngle = 0;
        float zAngle = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Integrates only while lock-on is checked and the view joystick is not active, so
            // touch aiming overrides the gyroscope.
            if (shootModeBtn.isChecked() && !viewJoystick.isActive()) {
                // First event of a session: using its own time as the baseline makes deltaT 0, so
                // this event sends a centred stick.
                if (timestamp == 0) {
                    timestamp = event.timestamp;
                    yAngle = 0;
                    zAngle = 0;
                }

                // Example: 20 ms between events is 20,000,000 ns * NS2S = 0.02 s, and a rate of
                // 0.5 rad/s on values[0] then adds 0.5 * 0.02 * 57.3, about 0.573 degrees, to
                // yAngle.
                float deltaT = (event.timestamp - timestamp) * NS2S;

                yAngle += event.values[0] * deltaT * RADIAN2ANGLE;
                zAngle += event.values[1] * deltaT * RADIAN2ANGLE;

                // The accumulator itself is clamped, not only the output, so after turning past 50
                // degrees a turn back moves the stick at once instead of first unwinding the
                // excess.
                if (yAngle > gyroscopeMaxAngle) {
                    yAngle = gyroscopeMaxAngle;
                }
                else if (yAngle < -gyroscopeMaxAngle) {
                    yAngle = -gyroscopeMaxAngle;
                }

                if (zAngle > gyroscopeMaxAngle) {
                    zAngle = gyroscopeMaxAngle;
                }
                else if (zAngle < -gyroscopeMaxAngle) {
                    zAngle = -gyroscopeMaxAngle;
                }

                // X is negated and Y is not. Example: yAngle 25 gives -25 / 50 * 32767 = -16383.5,
                // cast toward zero to -16383; zAngle -50 gives -32767.
                MControl.gamePad.RightJoystickXChange((short) (- yAngle / gyroscopeMaxAngle * 32767));
                MControl.gamePad.RightJoystickYChange((short) (zAngle / gyroscopeMaxAngle * 32767));

                MControl.gamePad.SendData();

                // Advanced only after integrating, so the next deltaT covers just the gap between
                // consecutive integrated events.
                timestamp = event.timestamp;
            }
            else {
                // Leaving lock-on or touching the view joystick clears the baseline; otherwise the
                // next session would integrate the whole idle time as one large step.
                if (timestamp != 0) {
                    timestamp = 0;
                }
            }


        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public static GTAWalkFragment newInstance() {
        GTAWalkFragment fragment = new GTAWalkFragment();
        return fragment;
    }

    public GTAWalkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All controls go into this single layout. shootModeBtn and viewJoystick are kept in
        // fields because the listener reads them, while the move joystick stays local.
        MRatioLayout controllerView = new MRatioLayout(getActivity());

        //up
        MButton povup = new MButton(getActivity(), null, 0.28125f, 0.601f, 0.047916666f, 0.13703704f, new GamepadInput(0, 1), new GamepadInput(0, 0));
        povup.setBackgroundResource(R.drawable.default_pov_up);
        // All four direction buttons share input 0, each with its own value, and every one sets
        // input 0 back to 0 as its second input.
        controllerView.addView(povup);

        //down
        MButton povdown = new MButton(getActivity(), null, 0.28125f, 0.825f, 0.047916666f, 0.13703704f, new GamepadInput(0, 129), new GamepadInput(0, 0));
        povdown.setBackgroundResource(R.drawable.default_pov_down);
        controllerView.addView(povdown);

        //left
        MButton povleft = new MButton(getActivity(), null, 0.1997f, 0.726f, 0.076f, 0.085185185f, new GamepadInput(0, 193), new GamepadInput(0, 0));
        povleft.setBackgroundResource(R.drawable.default_pov_left);
        controllerView.addView(povleft);

        //right
        MButton povright = new MButton(getActivity(), null, 0.3435f, 0.726f, 0.076f, 0.085185185f, new GamepadInput(0, 65), new GamepadInput(0, 0));
        povright.setBackgroundResource(R.drawable.default_pov_right);
        controllerView.addView(povright);

        //move
        MJoystick moveJoystick = new MJoystick(getActivity(), R.drawable.joystick_bottom, R.drawable.joystick_head_down, 0.03f, 0.295f, 0.25f, 0.4f);
        // Movement uses axes 4 and 5, and the view joystick below uses 6 and 7.
        moveJoystick.setXAxis(4);
        moveJoystick.setYAxis(5);
        controllerView.addView(moveJoystick);

        //shoot mode
        List<Input> shootDown = new ArrayList<>();
        // The down list sends input 2 with 1. The up list returns input 2 to -128 and also sets
        // inputs 6 and 7, the view joystick's axes, to 0.
        shootDown.add(new GamepadInput(2, 1));
        List<Input> shootUp = new ArrayList<>();
        shootUp.add(new GamepadInput(2, -128));
        shootUp.add(new GamepadInput(6, 0));
        shootUp.add(new GamepadInput(7, 0));
        shootModeBtn = new MCheckButton(getActivity(), getString(R.string.gta_lockon), 0.03f, 0.01f, 0.13f, 0.21f, shootDown, shootUp);
        // Stored in the field here because the sensor listener calls shootModeBtn.isChecked() on
        // every event, so no event may arrive before this runs.
        shootModeBtn.setBackgroundResource(R.drawable.default_round_btn);
        controllerView.addView(shootModeBtn);

        //view joystick
        viewJoystick = new MJoystick(getActivity(), R.drawable.joystick_bottom, R.drawable.joystick_head_down, 0.42f, 0.58f, 0.25f, 0.4f);
        // Kept in a field so the listener can call isActive() and hold off gyroscope aiming while
        // this joystick is in use.
        viewJoystick.setXAxis(6);
        viewJoystick.setYAxis(7);
        controllerView.addView(viewJoystick);

        //back
        MButton back = new MButton(getActivity(), getString(R.string.gta_back), 0.33f, 0.38f, 0.1f, 0.13f, new GamepadInput(1, 0, 8), new GamepadInput(1, 1, 8));
        back.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(back);

        //pause
        MButton start = new MButton(getActivity(), getString(R.string.gta_pause), 0.46f, 0.38f, 0.1f, 0.13f, new GamepadInput(1, 0, 9), new GamepadInput(1, 1, 9));
        start.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(start);

        //fire
        MButton fire = new MButton(getActivity(), getString(R.string.gta_fire), 0.85f, 0.73f, 0.13f, 0.21f, new GamepadInput(3, 1), new GamepadInput(3, -128));
        fire.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(fire);

        //cover
        MButton cover = new MButton(getActivity(), getString(R.string.gta_takecover), 0.68f, 0.73f, 0.13f, 0.21f, new GamepadInput(1, 0, 5), new GamepadInput(1, 1, 5));
        cover.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(cover);

        //run
        MButton run = new MButton(getActivity(), getString(R.string.gta_run), 0.7342188f, 0.42775f, 0.13f, 0.21f, new GamepadInput(1, 0, 2), new GamepadInput(1, 1, 2));
        run.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(run);

        //jump
        MButton jump = new MButton(getActivity(), getString(R.string.gta_climb), 0.6225f, 0.24525f, 0.13f, 0.21f, new GamepadInput(1, 0, 3), new GamepadInput(1, 1, 3));
        jump.setBackgroundResource(R.drawable.blue_round_btn);
        controllerView.addView(jump);

        //enter
        MButton enter = new MButton(getActivity(), getString(R.string.gta_entervehicle), 0.7342188f, 0.05f, 0.12f, 0.18f, new GamepadInput(1, 0, 0), new GamepadInput(1, 1, 0));
        enter.setBackgroundResource(R.drawable.yellow_round_btn);
        controllerView.addView(enter);

        //hangup
        MButton hang = new MButton(getActivity(), getString(R.string.gta_hangupphone), 0.8365625f, 0.24525f, 0.12f, 0.18f, new GamepadInput(1, 0, 1), new GamepadInput(1, 1, 1));
        hang.setBackgroundResource(R.drawable.red_round_btn);
        controllerView.addView(hang);

        //weapon
        MButton weapon = new MButton(getActivity(), getString(R.string.gta_weaponwheel), 0.23f, 0.02f, 0.1f, 0.13f, new GamepadInput(1, 0, 4), new GamepadInput(1, 1, 4));
        weapon.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(weapon);

        //ability
        List<Input> abilityDown = new ArrayList<>();
        abilityDown.add(new GamepadInput(1, 0, 10));
        // Ability sends inputs 10 and 11 together in its down list and releases both in its up
        // list.
        abilityDown.add(new GamepadInput(1, 0, 11));
        List<Input> abilityUp = new ArrayList<>();
        abilityUp.add(new GamepadInput(1, 1, 10));
        abilityUp.add(new GamepadInput(1, 1, 11));
        MButton ability = new MButton(getActivity(), getString(R.string.gta_alility), 0.51f, 0.02f, 0.1f, 0.13f, abilityDown, abilityUp);
        ability.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(ability);

        //stelth
        MButton steals = new MButton(getActivity(), getString(R.string.gta_stealth), 0.37f, 0.02f, 0.1f, 0.13f, new GamepadInput(1, 0, 10), new GamepadInput(1, 1, 10));
        // Stealth sends input 10 alone, which the ability button also sends along with 11.
        steals.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(steals);


        return controllerView;

    }

    /**
     * Passing true fetches the sensor manager and the default gyroscope once, keeping them for
     * later calls, and registers at game rate. Passing false unregisters, then resets the gamepad
     * and sends it. Enabling calls getActivity(), so it needs the fragment attached.
     */
    protected void switchSensor(boolean flag) {
        if (flag) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            }
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }

        } else {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener, sensor);
            }
            MControl.gamePad.Reset();
            MControl.gamePad.SendData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible page starts the gyroscope; a resumed page kept off-screen waits for
        // setUserVisibleHint(true).
        if (isVisibleToUser) {
            switchSensor(true);
        }
        // A screen-view hit is sent on every resume, whether or not the page is visible.
        ZenrimexApp application = (ZenrimexApp) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Mode~gta_walk");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops unconditionally. If the sensor was never started, this still resets the gamepad
        // and sends it.
        switchSensor(false);


    }

    /**
     * Holds the last value passed to setUserVisibleHint. It is false until then, so onResume alone
     * never starts the gyroscope.
     */
    boolean isVisibleToUser = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stored first, so a later onResume sees the current visibility when the attached branch
        // below is skipped.
        this.isVisibleToUser = isVisibleToUser;
        // The pager can mark a page visible before it is attached; onResume starts the sensor then.
        if (isVisibleToUser && getActivity() != null) {
            switchSensor(true);
        } else if (!isVisibleToUser) {
            switchSensor(false);
        }
    }

}
