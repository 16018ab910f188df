/*
 * Builds an on-screen flight control pad from positioned buttons and a joystick, and uses the
 * accelerometer as a tilt stick. Each sensor event is turned into left-stick X/Y values on the
 * shared ControlView axis state, and send() is called on it. onCreateView builds the views,
 * chooses which accelerometer axes map to stick X and Y according to the rotated-layout setting,
 * and fetches the SensorManager. Sensor listening follows the fragment's visibility hint and
 * resume/pause. Turning it off resets the shared axis state and sends it, so the stick returns to
 * neutral.
 */
package com.zenrimex.layout;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrimex.controls.ButtonControl;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.JoystickControl;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.core.R;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.util.AppUtils;

/**
 * Tilt-driven stick values go into state shared through ControlView's companion, so other controls
 * that use that state see them as well.
 */
public class FlyControlsFragment extends Fragment {
    /**
     * Indexes into SensorEvent.values and a sign; onCreateView overwrites these according to the
     * rotated-layout setting before any listener is registered from there.
     */
    private int xAxisIndex = 1;
    private int xSign = 1;
    private int yAxisIndex = 0;
    /**
     * Clamp limit for the scaled tilt values. The X range is ±maxAngle and the Y range is
     * ±(maxAngle − 1), that is ±14 and ±13.
     */
    private float maxAngle = 14.0f;
    private SensorManager sensorManager;
    private Sensor sensor;

    public static FlyControlsFragment newInstance() {
        FlyControlsFragment fragment = new FlyControlsFragment();
        return fragment;
    }

    /**
     * Disabling always resets and sends the axis state, even when no sensor was ever registered.
     * So pausing before onCreateView still pushes a neutral stick.
     */
    private void switchSensor(boolean enable) {
        Log.e("fly", "switchSensor: " + enable);
        if (enable) {
            // If setUserVisibleHint(true) arrives before onCreateView has set sensorManager,
            // nothing registers here; onResume later retries when the hint is true.
            if (sensor == null && sensorManager != null)
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (sensorManager != null && sensor != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (sensorManager != null && sensor != null)
                sensorManager.unregisterListener(sensorListener, sensor);
            // Reset happens after unregistering, so a late sensor event cannot overwrite the
            // neutral values that send() then pushes.
            ControlView.Companion.getAxisState().reset();
            ControlView.Companion.getAxisState().send();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every control below is added to this one layout, with its placement given as four
        // fractional values, for example 0.0625f and 0.165f.
        MRatioLayout flyLayout = new MRatioLayout(getActivity());

        // The throttle buttons pass GamePadInput(3, …) and GamePadInput(2, …) pairs, unlike the
        // (1, 0|1, n) pairs the other buttons use.
        ButtonControl throttleUp = new ButtonControl(getActivity(), getString(R.string.gta_fly_throttle_up),
                0.0625f,
                0.165f,
                0.18f,
                0.3f,
                new GamePadInput(3, 1),
                new GamePadInput(3, -128));
        throttleUp.setBackgroundResource(R.drawable.green_round_btn);
        flyLayout.addView(throttleUp);

        ButtonControl throttleDown = new ButtonControl(getActivity(), getString(R.string.gta_fly_throttle_down),
                0.0625f,
                0.548750f,
                0.18f,
                0.3f,
                new GamePadInput(2, 1),
                new GamePadInput(2, -128));
        throttleDown.setBackgroundResource(R.drawable.green_round_btn);
        flyLayout.addView(throttleDown);

        // The remaining buttons pair GamePadInput(1, 0, n) with GamePadInput(1, 1, n), each using
        // a different n from 0 to 10.
        ButtonControl yawLeft = new ButtonControl(getActivity(), getString(R.string.gta_fly_yaw_left),
                0.68f,
                0.73f,
                0.13f,
                0.21f,
                new GamePadInput(1, 0, 4),
                new GamePadInput(1, 1, 4)
        );
        yawLeft.setBackgroundResource(R.drawable.default_rect_btn);
        flyLayout.addView(yawLeft);


        ButtonControl yawRight = new ButtonControl(getActivity(), getString(R.string.gta_fly_yaw_right),
                0.85f,
                0.73f,
                0.13f,
                0.21f,
                new GamePadInput(1, 0, 5),
                new GamePadInput(1, 1, 5)
        );
        yawRight.setBackgroundResource(R.drawable.default_rect_btn);
        flyLayout.addView(yawRight);

        ButtonControl back = new ButtonControl(getActivity(), getString(R.string.gta_back),
                0.33f,
                0.13f,
                0.1f,
                0.13f,
                new GamePadInput(1, 0, 8),
                new GamePadInput(1, 1, 8)
        );
        back.setBackgroundResource(R.drawable.default_rect_btn);
        flyLayout.addView(back);

        ButtonControl pause = new ButtonControl(getActivity(), getString(R.string.gta_pause),
                0.46f,
                0.13f,
                0.1f,
                0.13f,
                new GamePadInput(1, 0, 9),
                new GamePadInput(1, 1, 9)
        );
        pause.setBackgroundResource(R.drawable.default_rect_btn);
        flyLayout.addView(pause);

        ButtonControl fire = new ButtonControl(getActivity(), getString(R.string.gta_fly_fire),
                0.7342188f,
                0.42775f,
                0.13f,
                0.21f,
                new GamePadInput(1, 0, 2),
                new GamePadInput(1, 1, 2)
        );
        fire.setBackgroundResource(R.drawable.green_round_btn);
        flyLayout.addView(fire);

        ButtonControl changeWeapons = new ButtonControl(getActivity(), getString(R.string.gta_fly_change_weapons),
                0.6225f,
                0.24525f,
                0.13f,
                0.21f,
                new GamePadInput(1, 0, 3),
                new GamePadInput(1, 1, 3)
        );
        changeWeapons.setBackgroundResource(R.drawable.blue_round_btn);
        flyLayout.addView(changeWeapons);

        ButtonControl jump = new ButtonControl(getActivity(), getString(R.string.gta_fly_jump),
                0.7342188f,
                0.05f,
                0.12f,
                0.18f,
                new GamePadInput(1, 0, 0),
                new GamePadInput(1, 1, 0)
        );
        jump.setBackgroundResource(R.drawable.yellow_round_btn);
        flyLayout.addView(jump);

        ButtonControl cameraMode = new ButtonControl(getActivity(), getString(R.string.gta_fly_cinematic_camera),
                0.8365625f,
                0.24525f,
                0.12f,
                0.18f,
                new GamePadInput(1, 0, 1),
                new GamePadInput(1, 1, 1)
        );
        cameraMode.setBackgroundResource(R.drawable.red_round_btn);
        flyLayout.addView(cameraMode);

        // The joystick is placed like the buttons, but it reports through the axis types set below
        // instead of GamePadInput pairs.
        JoystickControl joystickControlView = new JoystickControl(getActivity(), R.drawable.joystick_bottom, R.drawable.joystick_head_down,
                0.45f,
                0.47f,
                0.25f,
                0.4f);
        // Axis types 6 and 7 are taken by the joystick, while tilt writes the left stick directly
        // through setLeftStickX and setLeftStickY.
        joystickControlView.setXAxisType(6);
        joystickControlView.setYAxisType(7);
        flyLayout.addView(joystickControlView);

        ButtonControl lgControl = new ButtonControl(getActivity(), getString(R.string.gta_fly_landing_gear),
                0.33f,
                0.58f,
                0.12f,
                0.18f,
                new GamePadInput(1, 0, 10),
                new GamePadInput(1, 1, 10)
        );
        lgControl.setBackgroundResource(R.drawable.default_rect_btn);
        flyLayout.addView(lgControl);

        // Rotated layout: X comes from values[0], negated, and Y from values[1]. Otherwise X comes
        // from values[1] and Y from values[0].
        final boolean isRotatedBySetting = AppUtils.isRotatedLayout(getActivity());

        if (isRotatedBySetting) {
            xAxisIndex = 0;
            xSign = -1;
            yAxisIndex = 1;
        } else {
            xAxisIndex = 1;
            xSign = 1;
            yAxisIndex = 0;
        }

        // Fetched only once per instance. switchSensor depends on it being non-null before it can
        // register.
        if (sensorManager == null)
            sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

        return flyLayout;
    }

    /**
     * Runs on the sensor thread SensorManager delivers to, at SENSOR_DELAY_GAME rate, and calls
     * send() on every event.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // if it is landscape right, the device's y and x is swapped.
            float xValue, yValue;
            // The reading is scaled by 3 and then clamped. For example, 2.0 gives 6.0, which stays
            // inside ±14, and 5.0 gives 15.0, which is clamped to 14.
            xValue = sensorEvent.values[xAxisIndex] * 3.0f * xSign;

            if (xValue > maxAngle)
                xValue = maxAngle;
            else if (xValue < -maxAngle)
                xValue = -maxAngle;

            // A reading of 6 is neutral. For example, 8 gives 2, then −9.2, which stays inside
            // ±13; 3 gives −3, then 13.8, which is clamped to 13.
            yValue = sensorEvent.values[yAxisIndex] - 6.0f;
            yValue = -yValue * 4.6f;
            if (yValue > (maxAngle - 1.0f)) {
                yValue = maxAngle - 1.0f;
            } else if (yValue < -(maxAngle - 1.0f)) {
                yValue = -(maxAngle - 1.0f);
            }
            // Maps ±14 to ±32767 with the cast truncating. For example, 6.0 × 32767 / 14 is 14043
            // exactly.
            ControlView.Companion.getAxisState().setLeftStickX((short) (xValue * 32767 / maxAngle));
            // Dividing by −13 flips the sign. For example, −9.2 gives about 23188.95, truncated to
            // 23188, and 13 gives −32767.
            ControlView.Companion.getAxisState().setLeftStickY((short) (yValue * 32767 / -(maxAngle- 1.0f)));
            ControlView.Companion.getAxisState().send();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint alone can start or stop the sensor, independent of resume. A hidden
        // fragment therefore also resets and sends the neutral axis state.
        switchSensor(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tilt is re-registered here only when getUserVisibleHint() holds, so a resume does not start the sensor on
        // its own.
        if (getUserVisibleHint())
            switchSensor(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters and sends a neutral stick on every pause, whether or not the fragment was
        // visible.
        switchSensor(false);
    }
}
