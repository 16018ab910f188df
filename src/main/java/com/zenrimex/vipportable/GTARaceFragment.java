/*
 * Builds a touch gamepad screen for driving. It turns accelerometer tilt into the left stick's X
 * value and, while the lock-on button is checked, into the two trigger values. gSensorListener
 * writes into the shared MControl.gamePad and sends one update per sensor event, and the buttons
 * built in onCreateView feed the same gamepad. The listener runs only while the page is both
 * resumed and marked visible (onResume, setUserVisibleHint), and it is removed with a gamepad
 * reset in onPause or when the page is hidden. onCreateView must run before the first sensor
 * event, because the listener reads shootModeBtn.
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

public class GTARaceFragment extends Fragment {

    /**
     * Fetched lazily by switchSensor on first enable, then reused for every later register and
     * unregister.
     */
    private SensorManager sensorManager;
    private Sensor sensor;

    //index of the accelerometer axis used for steering
    private int m_isteering_sensor_axis = 1;

    //sign applied to the steering axis reading
    private int m_isteering_sensor_axis_value = 1;

    /**
     * Tilt limits in degrees: steering saturates at ±50 and lock-on trigger tilt at ±30, so full
     * deflection comes well before 90 degrees.
     */
    float max_y_rotate_angle = 50;
    float max_z_rotate_angle = 30;

    /**
     * Converts an accelerometer reading in m/s² to degrees as 90 / 9.81, so 9.81 (gravity fully
     * along the axis) becomes 90 and 4.905 becomes 45; the mapping is linear in the reading.
     */
    float anglePerGravity = 9.174312f;

    MCheckButton shootModeBtn;

    SensorEventListener gSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Reads the steering axis chosen in onCreate: Y as is on phones, X negated on tablets.
            float grarvity = event.values[m_isteering_sensor_axis] * m_isteering_sensor_axis_value;

            float actualAngle = grarvity * anglePerGravity;
            // Clamping before scaling keeps the result within ±32767. Unclamped, a reading of 7
            // (about 64.2 degrees) would scale to about 42086, which the short cast would wrap to
            // -23450.
            if (actualAngle > max_y_rotate_angle) {
                actualAngle = max_y_rotate_angle;
            } else if (actualAngle < -max_y_rotate_angle) {
                actualAngle = -max_y_rotate_angle;
            }

            // Example: a reading of 3.0 gives about 27.52 degrees, and 27.52 / 50 * 32767 is about
            // 18036.9, truncated to 18036.
            MControl.gamePad.LeftJoystickXChange((short) (actualAngle / max_y_rotate_angle * 32767));

            // In lock-on mode, tilt on the Z axis (values[2]) also drives the triggers; when
            // unchecked, the listener leaves the triggers untouched.
            if (shootModeBtn.isChecked()) {
                grarvity = event.values[2];
                actualAngle = grarvity * anglePerGravity;

                // Clamped to ±30 so the trigger formulas below stay between 0 and 255 before the
                // byte cast.
                if (actualAngle > max_z_rotate_angle) {
                    actualAngle = max_z_rotate_angle;
                } else if (actualAngle < -max_z_rotate_angle) {
                    actualAngle = -max_z_rotate_angle;
                }

                // Only one trigger is driven at a time, and the other gets -128, the value brake,
                // gas and the lock-on release send for inputs 2 and 3. Positive angle: right = (1
                // - a/30) * 255, so 30 gives 0 and 15 gives 127. Zero or negative angle: left =
                // (a/30 + 1) * 255, so 0 gives 255 and -30 gives 0. The byte cast keeps the low 8
                // bits, so 255 is stored as -1.
                if (actualAngle > 0) {
                    MControl.gamePad.RightTriggerChange((byte) ((1 - actualAngle / max_z_rotate_angle) * 255));
                    MControl.gamePad.LeftTriggerChange((byte) (-128));
                }
                else {
                    MControl.gamePad.LeftTriggerChange((byte) ((actualAngle / max_z_rotate_angle + 1) * 255));
                    MControl.gamePad.RightTriggerChange((byte) (-128));
                }

            }

            // One send per event, after steering and any trigger change, so both go out in the
            // same update.
            MControl.gamePad.SendData();

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public static GTARaceFragment newInstance() {
        GTARaceFragment fragment = new GTARaceFragment();
        return fragment;
    }

    public GTARaceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets steer from the X axis with its sign flipped instead of the Y axis. This runs in
        // onCreate, before any path that registers the listener, so the first event already uses
        // the right axis.
        if (HelperClass.isTablet(getActivity())) {
            m_isteering_sensor_axis = 0;
            m_isteering_sensor_axis_value = -1;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every control below is added to this single layout, which is returned as the fragment's
        // whole view.
        MRatioLayout controllerView = new MRatioLayout(getActivity());

        //break
        MButton breakBtn = new MButton(getActivity(), getString(R.string.gta_break), 0.01f, 0.4f, 0.18f, 0.3f, new GamepadInput(2, 1), new GamepadInput(2, -128));
        // Brake and gas use inputs 2 and 3 with 1 and -128, the same indices the lock-on listener
        // writes as triggers and the lock-on up list resets.
        breakBtn.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(breakBtn);

        //gas
        MButton gasBtn = new MButton(getActivity(), getString(R.string.gta_accelerate), 0.81f, 0.4f, 0.18f, 0.3f, new GamepadInput(3, 1), new GamepadInput(3, -128));
        gasBtn.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(gasBtn);

        //up
        MButton povup = new MButton(getActivity(), null, 0.47604167f, 0.6287037f, 0.047916666f, 0.13703704f, new GamepadInput(0, 1), new GamepadInput(0, 0));
        povup.setBackgroundResource(R.drawable.default_pov_up);
        // All four direction buttons share input 0, each with its own value, and every one of them
        // sets input 0 back to 0 as its second input.
        controllerView.addView(povup);

        //down
        MButton povdown = new MButton(getActivity(), null, 0.47604167f, 0.8425926f, 0.047916666f, 0.13703704f, new GamepadInput(0, 129), new GamepadInput(0, 0));
        povdown.setBackgroundResource(R.drawable.default_pov_down);
        controllerView.addView(povdown);

        //left
        MButton povleft = new MButton(getActivity(), null, 0.4f, 0.77f, 0.076f, 0.085185185f, new GamepadInput(0, 193), new GamepadInput(0, 0));
        povleft.setBackgroundResource(R.drawable.default_pov_left);
        controllerView.addView(povleft);

        //right
        MButton povright = new MButton(getActivity(), null, 0.525f, 0.77f, 0.076f, 0.085185185f, new GamepadInput(0, 65), new GamepadInput(0, 0));
        povright.setBackgroundResource(R.drawable.default_pov_right);
        controllerView.addView(povright);

        //aim
        MJoystick aimJoystick = new MJoystick(getActivity(), R.drawable.joystick_bottom, R.drawable.joystick_head_down, 0.17f, 0.57f, 0.2f, 0.4f);
        // The aim joystick writes axes 6 and 7.
        aimJoystick.setXAxis(6);
        aimJoystick.setYAxis(7);
        controllerView.addView(aimJoystick);

        //shoot mode
        List<Input> shootmodeDown = new ArrayList<>();
        // The up list does more than undo the down entry: it also sets inputs 2 and 3 to -128, the
        // brake and gas release values, so trigger values left by the tilt listener are put back.
        shootmodeDown.add(new GamepadInput(1, 0, 4));
        List<Input> shootmodeUp = new ArrayList<>();
        shootmodeUp.add(new GamepadInput(1, 1, 4));
        shootmodeUp.add(new GamepadInput(2, -128));
        shootmodeUp.add(new GamepadInput(3, -128));
        shootModeBtn = new MCheckButton(getActivity(), getString(R.string.gta_lockon), 0.43f, 0.30f, 0.14f, 0.22f, shootmodeDown, shootmodeUp);
        shootModeBtn.setBackgroundResource(R.drawable.red_round_btn);
        // Stored in the field before the view is returned, because the sensor listener calls
        // shootModeBtn.isChecked() on every event.
        controllerView.addView(shootModeBtn);

        //drift
        MButton drift = new MButton(getActivity(), getString(R.string.gta_drift), 0f, 0.01f, 0.16f, 0.26f, new GamepadInput(1, 0, 5), new GamepadInput(1, 1, 5));
        // Drift sends the same input (1 with 5) as the fire button below, so both controls send
        // identical values.
        drift.setBackgroundResource(R.drawable.yellow_round_btn);
        controllerView.addView(drift);

        //ability
        List<Input> abilityDown = new ArrayList<>();
        // Ability sends inputs 10 and 11 together in its down list and releases both in its up
        // list.
        abilityDown.add(new GamepadInput(1, 0, 10));
        abilityDown.add(new GamepadInput(1, 0, 11));
        List<Input> abilityUp = new ArrayList<>();
        abilityUp.add(new GamepadInput(1, 1, 10));
        abilityUp.add(new GamepadInput(1, 1, 11));
        MButton ability = new MButton(getActivity(), getString(R.string.gta_alility), 0.84f, 0.01f, 0.16f, 0.26f, abilityDown, abilityUp);
        ability.setBackgroundResource(R.drawable.yellow_round_btn);
        controllerView.addView(ability);

        //fire
        MButton fire = new MButton(getActivity(), getString(R.string.gta_fire), 0.65f, 0.62f, 0.16f, 0.26f, new GamepadInput(1, 0, 5), new GamepadInput(1, 1, 5));
        fire.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(fire);

        //back
        MButton back = new MButton(getActivity(), getString(R.string.gta_back), 0.26f, 0.32f, 0.12f, 0.18f, new GamepadInput(1, 0, 8), new GamepadInput(1, 1, 8));
        back.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(back);

        //start
        MButton start = new MButton(getActivity(), getString(R.string.gta_pause), 0.62f, 0.32f, 0.12f, 0.18f, new GamepadInput(1, 0, 9), new GamepadInput(1, 1, 9));
        start.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(start);

        //change weapon
        MButton changeWeapon = new MButton(getActivity(), getString(R.string.gta_weaponwheel), 0.20f, 0.02f, 0.12f, 0.18f, new GamepadInput(1, 0, 3), new GamepadInput(1, 1, 3));
        changeWeapon.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(changeWeapon);

        //hangup phone
        MButton hang = new MButton(getActivity(), getString(R.string.gta_hangupphone), 0.36f, 0.02f, 0.12f, 0.18f, new GamepadInput(1, 0, 1), new GamepadInput(1, 1, 1));
        hang.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(hang);

        //answer the call
        MButton answer = new MButton(getActivity(), getString(R.string.gta_answer), 0.52f, 0.02f, 0.12f, 0.18f, new GamepadInput(1, 0, 2), new GamepadInput(1, 1, 2));
        answer.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(answer);

        //exit vehicle
        MButton exit = new MButton(getActivity(), getString(R.string.gta_exitvehicle), 0.68f, 0.02f, 0.12f, 0.18f, new GamepadInput(1, 0, 0), new GamepadInput(1, 1, 0));
        exit.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(exit);


        return controllerView;

    }

    /**
     * Passing true looks up the sensor manager and accelerometer once and registers at game rate.
     * Passing false unregisters, then resets the gamepad and sends it. Enabling calls
     * getActivity(), so it may only run while the fragment is attached.
     */
    protected void switchSensor(boolean flag) {
        if (flag) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensorManager != null) {
                sensorManager.registerListener(gSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }

        } else {
            if (sensorManager != null) {
                sensorManager.unregisterListener(gSensorListener, sensor);
            }
            // The reset and send happen even when nothing was registered, for example when the
            // page is hidden before its first resume.
            MControl.gamePad.Reset();
            MControl.gamePad.SendData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible page starts steering; a resumed page kept off-screen stays silent until
        // setUserVisibleHint(true).
        if (isVisibleToUser) {
            switchSensor(true);
        }
        // A screen-view hit is sent on every resume, whether or not the page is visible.
        ZenrimexApp application = (ZenrimexApp) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Mode~gta_race");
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
     * never starts the sensor.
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
