/*
 * Turns the device into a flight controller. On-screen buttons and a joystick are placed in a
 * ratio layout. While the page is both visible and resumed, accelerometer tilt is converted to
 * left-stick X and Y values on the shared MControl.gamePad and sent on every sensor event.
 * switchSensor adds and removes that listener; onResume, onPause and setUserVisibleHint call it
 * according to visibility and attachment. Turning the sensor off also resets and resends the
 * gamepad state, and onCreateView swaps which accelerometer axes drive each stick axis on tablets.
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
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MJoystick;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.devices.GamepadInput;

public class GTAFlyFragment extends Fragment {

    private Sensor sensor;
    private SensorManager sensorManager;
    // you could use SensorManager.getOrientation();
    private int m_ilr_sensor_axis = 1;
    private int m_ilr_sensor_axis_value = 1;
    private int m_iud_sensor_axis = 0;
    SensorEventListener gSensorListener = new SensorEventListener() {

        // Clamp limit for the left-right value; the up-down value uses one less, 13. Each value is
        // divided by its own limit, so a clamped tilt maps to full stick deflection.
        private float m_fmaxrotate = 14;

        public void onSensorChanged(SensorEvent e) {
            // Scales tilt by 3. A reading of 2 on the chosen axis gives 6, later sent as
            // 32767*6/14 = 14043. Readings beyond about 4.67 in either direction hit the clamp.
            float yrotate = e.values[m_ilr_sensor_axis] * 3 * m_ilr_sensor_axis_value;

            if (yrotate > m_fmaxrotate) {
                yrotate = m_fmaxrotate;

            } else if (yrotate < -m_fmaxrotate) {

                yrotate = -m_fmaxrotate;

            }

            // A reading of 6 on the up-down axis is the neutral point. Each unit away from it
            // moves the value by 4.6 with the sign reversed; for example, 3 gives 13.8, which is
            // clamped to 13.
            float xrotate = -(e.values[m_iud_sensor_axis] - 6) * 4.6f;

            if (xrotate > m_fmaxrotate - 1) {
                xrotate = m_fmaxrotate - 1;

            } else if (xrotate < -(m_fmaxrotate - 1)) {

                xrotate = -(m_fmaxrotate - 1);

            }

            MControl.gamePad.LeftJoystickXChange((short) (32767 * yrotate / m_fmaxrotate));
            // Dividing by -13 flips the sign again, so the clamped 13 from the example above is
            // sent as -32767. Both results fit in a short because each value is at most its own
            // clamp limit.
            MControl.gamePad.LeftJoystickYChange((short) (32767 * xrotate / -(m_fmaxrotate - 1)));
            // Called once per sensor event, after both stick axes have been set.
            MControl.gamePad.SendData();


        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }


    };
    /**
     * Holds the last value from setUserVisibleHint. onResume starts the sensor only when this is
     * true, so a resumed page that is not marked visible leaves tilt control off.
     */
    boolean isVisibleToUser = false;

    public static GTAFlyFragment newInstance() {
        GTAFlyFragment fragment = new GTAFlyFragment();
        return fragment;
    }

    public GTAFlyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MRatioLayout controllerView = new MRatioLayout(getActivity());

        MButton throttle_up = new MButton(getActivity(), getString(R.string.gta_fly_throttle_up), (float) 0.0625, (float) 0.165, (float) 0.18, (float) 0.3,
                new GamepadInput(3, 1), new GamepadInput(3, -128));
        throttle_up.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(throttle_up);

        MButton throttle_down = new MButton(getActivity(), getString(R.string.gta_fly_throttle_down), (float) 0.0625, (float) 0.54875, (float) 0.18, (float) 0.3,
                new GamepadInput(2, 1), new GamepadInput(2, -128));
        throttle_down.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(throttle_down);

        MButton yaw_left = new MButton(getActivity(), getString(R.string.gta_fly_yaw_left), (float) 0.68, (float) 0.73, (float) 0.13, (float) 0.21,
                new GamepadInput(1, 0, 4), new GamepadInput(1, 1, 4));
        yaw_left.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(yaw_left);

        MButton yaw_right = new MButton(getActivity(), getString(R.string.gta_fly_yaw_right), (float) 0.85, (float) 0.73, (float) 0.13, (float) 0.21,
                new GamepadInput(1, 0, 5), new GamepadInput(1, 1, 5));
        yaw_right.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(yaw_right);

        MButton back = new MButton(getActivity(), getString(R.string.gta_back), (float) 0.33, (float) 0.13, (float) 0.1, (float) 0.13,
                new GamepadInput(1, 0, 8), new GamepadInput(1, 1, 8));
        back.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(back);

        MButton start = new MButton(getActivity(), getString(R.string.gta_pause), (float) 0.46, (float) 0.13, (float) 0.1, (float) 0.13,
                new GamepadInput(1, 0, 9), new GamepadInput(1, 1, 9));
        start.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(start);

        // On-screen text comes from the string resource, not the variable name; this button, named
        // run, shows the fire label.
        MButton run = new MButton(getActivity(), getString(R.string.gta_fly_fire), (float) 0.7342188, (float) 0.42775, (float) 0.13, (float) 0.21,
                new GamepadInput(1, 0, 2), new GamepadInput(1, 1, 2));
        run.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(run);

        MButton jump = new MButton(getActivity(), getString(R.string.gta_fly_change_weapons), (float) 0.6225, (float) 0.24525, (float) 0.13, (float) 0.21,
                new GamepadInput(1, 0, 3), new GamepadInput(1, 1, 3));
        jump.setBackgroundResource(R.drawable.blue_round_btn);
        controllerView.addView(jump);

        MButton enter = new MButton(getActivity(), getString(R.string.gta_fly_jump), (float) 0.7342188, (float) 0.05, (float) 0.12, (float) 0.18,
                new GamepadInput(1, 0, 0), new GamepadInput(1, 1, 0));
        enter.setBackgroundResource(R.drawable.yellow_round_btn);
        controllerView.addView(enter);


        MButton hang = new MButton(getActivity(), getString(R.string.gta_fly_cinematic_camera), (float) 0.8365625, (float) 0.24525, (float) 0.12, (float) 0.18,
                new GamepadInput(1, 0, 1), new GamepadInput(1, 1, 1));
        hang.setBackgroundResource(R.drawable.red_round_btn);
        controllerView.addView(hang);

        // Unlike the buttons, the joystick's axes are assigned by number through setXAxis and
        // setYAxis below rather than through GamepadInput objects.
        MJoystick viewJoystick = new MJoystick(getActivity(), R.drawable.joystick_bottom, R.drawable.joystick_head_down, (float) 0.45, (float) 0.47, (float) 0.25, (float) 0.4);
        viewJoystick.setXAxis(6);
        viewJoystick.setYAxis(7);
        controllerView.addView(viewJoystick);

        MButton undercarriage = new MButton(getActivity(), getString(R.string.gta_fly_landing_gear), (float) 0.33, (float) 0.58, (float) 0.12, (float) 0.18,
                new GamepadInput(1, 0, 10), new GamepadInput(1, 1, 10));
        undercarriage.setBackgroundResource(R.drawable.default_rect_btn);
        controllerView.addView(undercarriage);


        // On tablets the left-right value reads axis 0 with its sign flipped and up-down reads
        // axis 1, swapping the phone defaults. The listener reads these fields on every event, so
        // the change applies without re-registering.
        if (HelperClass.isTablet(getActivity())) {
            m_ilr_sensor_axis = 0;
            m_ilr_sensor_axis_value = -1;

            m_iud_sensor_axis = 1;
        }
        return controllerView;
    }

    /**
     * Passing true looks up the SensorManager and accelerometer once, caches them, and registers
     * at game rate. Passing false unregisters first and only then calls Reset and SendData, so the
     * reset is sent after the listener has been removed.
     */
    protected void switchSensor(boolean b) {

        if (b) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            }
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (sensorManager != null) {
                sensorManager.registerListener(gSensorListener, sensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        } else {

            if (sensorManager != null) {
                sensorManager.unregisterListener(gSensorListener, sensor);
            }
            MControl.gamePad.Reset();
            MControl.gamePad.SendData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sensor starts only when the page is marked visible, whereas onPause stops it every
        // time.
        if (isVisibleToUser) {
            switchSensor(true);
        }
        ZenrimexApp application = (ZenrimexApp) getActivity().getApplication();
        Tracker t = application.getDefaultTracker();
        // A screen view is recorded on every resume, whether or not the page is visible.
        t.setScreenName("Mode~gta_fly");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        switchSensor(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // The pager can mark a page visible before it is attached; onResume starts the sensor then.
        if (isVisibleToUser && getActivity() != null) {
            switchSensor(true);
        } else if (!isVisibleToUser) {
            // Hiding always stops the sensor and resets the gamepad, even before attachment; the
            // null check on sensorManager in switchSensor covers that case.
            switchSensor(false);
        }
    }



}
