/*
 * Shows an on-screen driving pad and turns accelerometer tilt into steering, and, while the
 * lock-on control is held, into the two trigger values. onCreateView builds the buttons and
 * joystick and fetches the SensorManager; until then switchSensor cannot register anything.
 * setUserVisibleHint, onResume and onPause decide when the listener runs. Each sensor sample
 * writes into the AxisState shared through ControlView.Companion and then sends it. Turning the
 * sensor off clears and resends that shared state, so no tilt value stays applied.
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
import com.zenrimex.controls.PressableControl;
import com.zenrimex.core.R;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CarControlFragment extends Fragment {
	
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * Index into the accelerometer values array used for steering; onCreate switches it to 0 for
	 * rotated layouts.
	 */
	private int steerAxis = 1;
    /**
     * Multiplies the steering reading; it is -1 with the rotated axis so that tilting the same way
     * still steers the same way.
     */
    private int steerSign = 1;
    /**
     * Clamp for the scaled steering reading, and the value that maps to full stick deflection.
     */
    private float maxSteer = 50;
    /**
     * Clamp for the scaled forward/back reading, and the value that maps to the trigger extremes.
     */
    private float maxPitch = 30;
    /**
     * Held in a field because the sensor listener polls isPressed on every sample.
     */
    private PressableControl lockOnButton;
    /**
     * Factor applied to raw accelerometer readings before they are compared with maxSteer and
     * maxPitch.
     */
    private float sensitivity = 9.174312f;
    
    /**
     * Registers or unregisters the accelerometer listener. Both paths do nothing to the sensor
     * while sensorManager is still null, which is the case before onCreateView runs.
     */
    private void switchSensor(boolean on)
    {
    	Log.e("race", "switchSensor: " + on);
    	if(on)
    	{
    		// The sensor is looked up once and then reused. If the device has no accelerometer it
    		// stays null and nothing is registered.
    		if(accelerometer == null && sensorManager != null)
        	{
        		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	}
        	if(sensorManager != null && accelerometer != null)
        		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        	
    	}
    	else
    	{
    		if(sensorManager != null && accelerometer != null)
    		{
    			sensorManager.unregisterListener(sensorListener, accelerometer);
    		}
    		// Clearing and resending the shared axis state after unregistering stops the last
    		// steering or trigger value from staying applied.
    		ControlView.Companion.getAxisState().reset();
    		ControlView.Companion.getAxisState().send();
    	}
    }
    
    // Tilting steers; while lock-on is held, the forward/back tilt drives the triggers.
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        	
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
        	// For example, a reading of 3 gives about 27.5, which is inside the clamp and maps to
        	// 27.5/50*32767, about 18021. A reading of 6 gives 55, which is clamped to 50 and maps
        	// to 32767.
        	float steer = event.values[steerAxis] * steerSign*sensitivity;
        	if(steer > maxSteer)
        		steer = maxSteer;
        	else if(steer < -maxSteer)
        		steer = -maxSteer;
        	
        	ControlView.Companion.getAxisState().setLeftStickX((short)(steer/maxSteer*Short.MAX_VALUE));
        	
        	
        	// Triggers are written only while lock-on is held. Otherwise the stored trigger values
        	// stay as they are, and steering is still sent.
        	if(lockOnButton.isPressed())
        	{
        		float accelerate = event.values[2]*sensitivity;
        		if(accelerate > maxPitch)
            		accelerate = maxPitch;
            	else if(accelerate < -maxPitch)
            		accelerate = -maxPitch;
        		// A positive value drives the left trigger and pins the right one at -128. A zero
        		// or negative value does the reverse.
        		if(accelerate > 0)
        		{
        			// The fraction still left before maxPitch is scaled to a step from 0 to 255
        			// and added to Short.MIN_VALUE before narrowing to a byte. For example,
        			// accelerate 15 gives (1-0.5)*255 = 127.
        			byte brake_byte = (byte)((int)Short.MIN_VALUE + (int)((1f - accelerate/maxPitch)*255));
        			ControlView.Companion.getAxisState().setLeftTrigger(brake_byte);
                	ControlView.Companion.getAxisState().setRightTrigger((byte)(-128));
        		}
        		else
        		{
        			// Mirrors the brake case: the step is (accelerate/maxPitch + 1)*255, so -30
        			// gives 0 and -15 gives 127.
        			byte accelerate_byte = (byte)((int)Short.MIN_VALUE + (int)((accelerate/maxPitch + 1f)*255));
        			ControlView.Companion.getAxisState().setRightTrigger(accelerate_byte);
                	ControlView.Companion.getAxisState().setLeftTrigger((byte)(-128));
        		}
        		
        	}
        	// Sent once per sample, after steering and any trigger values have been set.
        	ControlView.Companion.getAxisState().send();
        }
    };
    
    public static CarControlFragment newInstance() {
    	CarControlFragment fragment = new CarControlFragment();
		return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        
        // Every control below gets a label (null for image-only arrows), four fractional numbers,
        // and the inputs to send on press and on release.
        MRatioLayout layout = new MRatioLayout(getActivity());
        
    	ButtonControl button = new ButtonControl(getActivity(), getString(R.string.gta_break),
    		0.01f, 0.4f, 0.18f, 0.3f, new GamePadInput(2,1), new GamePadInput(2,-128));
    	button.setBackgroundResource(R.drawable.green_round_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_accelerate),
    		0.81f, 0.4f, 0.18f, 0.3f, new GamePadInput(3,1), new GamePadInput(3,-128));
    	button.setBackgroundResource(R.drawable.green_round_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), null,
    		0.476041666f, 0.628703704f, 0.047916666f, 0.137037037f, new GamePadInput(0,1), new GamePadInput(0,0));
    	button.setBackgroundResource(R.drawable.default_pov_up);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), null,
    		0.476041666f, 0.842592593f, 0.047916666f, 0.137037037f, new GamePadInput(0,129), new GamePadInput(0,0));
    	button.setBackgroundResource(R.drawable.default_pov_down);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), null,
    		0.400f, 0.770f, 0.076f, 0.085185185f, new GamePadInput(0,193), new GamePadInput(0,0));
    	button.setBackgroundResource(R.drawable.default_pov_left);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), null,
    		0.525f, 0.770f, 0.076f, 0.085185185f, new GamePadInput(0,65), new GamePadInput(0,0));
    	button.setBackgroundResource(R.drawable.default_pov_right);
    	layout.addView(button);
    	

    	// This stick uses axis types 6 and 7; the tilt code writes the left stick X and the
    	// triggers separately.
    	JoystickControl joystick = new JoystickControl(getActivity(), R.drawable.joystick_bottom,
    		R.drawable.joystick_head_down, 0.17f, 0.57f, 0.2f, 0.4f);
    	joystick.setXAxisType(6);
    	joystick.setYAxisType(7);
    	layout.addView(joystick);
    	
    	// Pressing lock-on sends one input. Releasing it sends three, so the two trigger inputs
    	// are also set to -128 when tilt control of the triggers stops.
    	List<DeviceInput> onEvents = new ArrayList<DeviceInput>();
    	onEvents.add(new GamePadInput(1, 0, 4));
    	
    	List<DeviceInput> offEvents = new ArrayList<DeviceInput>();
    	offEvents.add(new GamePadInput(1, 1, 4));
    	offEvents.add(new GamePadInput(2, -128));
    	offEvents.add(new GamePadInput(3, -128));
    	
    	lockOnButton = new PressableControl(getActivity(), getString(R.string.gta_lockon),
    		0.43f, 0.30f, 0.14f, 0.22f, onEvents, offEvents);
    	lockOnButton.setBackgroundResource(R.drawable.red_round_btn);
    	layout.addView(lockOnButton);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_drift),
        		0f, 0.01f, 0.16f, 0.26f, new GamePadInput(1, 0, 5), new GamePadInput(1, 1, 5));
        button.setBackgroundResource(R.drawable.yellow_round_btn);
    	layout.addView(button);
	    
	    // The ability button sends both inputs in each list together on press and on release.
	    List<DeviceInput> onEvents2 = new ArrayList<DeviceInput>();
    	onEvents2.add(new GamePadInput(1, 0, 10));
    	onEvents2.add(new GamePadInput(1, 0, 11));
    	
    	List<DeviceInput> offEvents2 = new ArrayList<DeviceInput>();
    	offEvents2.add(new GamePadInput(1, 1, 10));
    	offEvents2.add(new GamePadInput(1, 1, 11));
	    
	    button = new ButtonControl(getActivity(), getString(R.string.gta_alility),
        		0.84f, 0.01f, 0.16f, 0.26f, onEvents2, offEvents2);
        button.setBackgroundResource(R.drawable.yellow_round_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_fire),
        		0.65f, 0.62f, 0.16f, 0.26f, new GamePadInput(1, 0, 5), new GamePadInput(1, 1, 5));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_back),
        		0.26f, 0.32f, 0.12f, 0.18f, new GamePadInput(1, 0, 8), new GamePadInput(1, 1, 8));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_pause),
        		0.62f, 0.32f, 0.12f, 0.18f, new GamePadInput(1, 0, 9), new GamePadInput(1, 1, 9));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
	    
	    button = new ButtonControl(getActivity(), getString(R.string.gta_weaponwheel),
        		0.20f, 0.02f, 0.12f, 0.18f, new GamePadInput(1, 0, 3), new GamePadInput(1, 1, 3));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
	    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_hangupphone),
        		0.36f, 0.02f, 0.12f, 0.18f, new GamePadInput(1, 0, 1), new GamePadInput(1, 1, 1));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
	    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_answer),
        		0.52f, 0.02f, 0.12f, 0.18f, new GamePadInput(1, 0, 2), new GamePadInput(1, 1, 2));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
	    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_exitvehicle),
        		0.68f, 0.02f, 0.12f, 0.18f, new GamePadInput(1, 0, 0), new GamePadInput(1, 1, 0));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
     
        // Keeps any manager already obtained; once this is set, switchSensor can register the
        // listener.
        if(sensorManager == null)
        	sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        return layout;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In a rotated layout steering reads the first axis with its sign inverted.
        if (AppUtils.isRotatedLayout(getActivity())) {
            steerAxis = 0;
            steerSign = -1;
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
    	super.setUserVisibleHint(isVisibleToUser);
    	// Visibility drives the sensor directly, so a hidden page stops sending tilt and clears
    	// its axes.
    	switchSensor(isVisibleToUser);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Resuming restarts the sensor only if the page is visible, which matches the check in
		// setUserVisibleHint.
		if(getUserVisibleHint())
		{
			switchSensor(true);
		}
	}
    
    @Override
	public void onPause() {
		super.onPause();
		// Always turns the sensor off, whatever the visibility, so axes are cleared whenever the
		// fragment pauses.
		switchSensor(false);
	}
}
