/*
 * Shows an on-foot control pad and, while the lock-on control is held and the aim stick is not
 * touched, turns gyroscope rotation into right-stick aim. The listener integrates angular velocity
 * over time into pitch and roll angles. It clamps them, scales them to stick values, and sends
 * them through the AxisState shared by ControlView.Companion. onCreateView builds the controls and
 * fetches the SensorManager, and switchSensor cannot register anything before that. Visibility and
 * the pause/resume lifecycle register or unregister the listener. Turning it off clears and
 * resends the shared axes.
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

import java.util.ArrayList;
import java.util.List;

public class OnFootControlFragment extends Fragment {
	
	private SensorManager sensorManager;
	private Sensor gyroscope;
    /**
     * Largest angle in degrees that either accumulated axis may reach; it maps to full stick
     * deflection.
     */
    private float maxAngle = 50;
    private PressableControl lockOnButton;
    /**
     * Kept in a field so the gyro listener can stop integrating while this stick is being touched.
     */
    private JoystickControl aimJoystick;
    
    private void switchSensor(boolean on)
    {
    	Log.e("walk", "switchSensor: " + on);
    	if(on)
    	{
    		// The gyroscope is looked up once and reused. It stays null on devices without one,
    		// and then nothing is registered.
    		if(gyroscope == null && sensorManager != null)
        	{
    			gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        	}
        	if(sensorManager != null && gyroscope != null)
        		sensorManager.registerListener(gyroListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        	
    	}
    	else
    	{
    		if(sensorManager != null && gyroscope != null)
    		{
    			sensorManager.unregisterListener(gyroListener, gyroscope);
    		}
    		// Clearing and resending after unregistering stops the last aim value from staying
    		// applied.
    		ControlView.Companion.getAxisState().reset();
    		ControlView.Companion.getAxisState().send();
    	}
    }
    
    private SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        	
        }
        
        // Accumulated angles in degrees, plus the timestamp of the previous integrated sample. A
        // timestamp of 0 means integration is not running.
        float pitch = 0f , roll = 0f;
        private long lastTimestamp = 0;
        @Override
        public void onSensorChanged(SensorEvent event) {
        	// Aim integrates only while lock-on is held and the aim joystick is untouched, so the
        	// two never write the right stick at the same time.
        	if(lockOnButton.isPressed() && !aimJoystick.isTouching())
        	{
        		// On the first sample after engaging, dT becomes 0 and the angles restart from
        		// zero. Each press therefore aims relative to the phone's pose at that moment.
        		if(lastTimestamp == 0)
        		{
        			lastTimestamp = event.timestamp;
        			pitch = 0.0f; roll = 0.0f;
        		}
        		// Sensor timestamps are in nanoseconds, so this factor converts the gap to
        		// seconds.
        		final float dT = (event.timestamp - lastTimestamp)*0.000000001f;
        		// integrate angular velocity (rad/s) over the elapsed time into degrees
        		pitch += event.values[0] * dT* 57.29577951f ;
        		roll += event.values[1] * dT * 57.29577951f;
        		// Clamping the accumulated value, not just the output, means turning back starts
        		// reducing aim immediately and does not first have to undo overshoot.
        		if(pitch > maxAngle)
            		pitch = maxAngle;
            	else if(pitch < -maxAngle)
            		pitch = -maxAngle;
        		if(roll > maxAngle)
            		roll = maxAngle;
            	else if(roll < -maxAngle)
            		roll = -maxAngle;
        	
            	// For example, pitch 25 sends -25/50*32767 = -16383 on X, and roll -50 sends
            	// -32767 on Y. Pitch is negated so that its direction maps to the opposite stick
            	// direction.
            	ControlView.Companion.getAxisState().setRightStickX((short)(-pitch/maxAngle*Short.MAX_VALUE));
            	ControlView.Companion.getAxisState().setRightStickY((short)(roll/maxAngle*Short.MAX_VALUE));
            	ControlView.Companion.getAxisState().send();
    		
    			// Updated only after integrating, so the next dT covers exactly the time since
    			// this sample.
    			lastTimestamp = event.timestamp;
        	}
        	else
        	{
        		// Resetting the timestamp makes the next engagement start from zero angles.
        		// Nothing is sent here, so the right stick keeps its last value.
        		if(lastTimestamp != 0)
        		{
        			lastTimestamp = 0;
        		}
        	}
        }
    };
    
    public static OnFootControlFragment newInstance() {
    	OnFootControlFragment fragment = new OnFootControlFragment();
		return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
        // Each control gets a label (null for arrow images), four fractional numbers, and the
        // inputs for press and for release.
        MRatioLayout layout = new MRatioLayout(getActivity());
        
        ButtonControl button = new ButtonControl(getActivity(), null,
        		0.28125f, 0.601f, 0.047916666f, 0.137037037f, new GamePadInput(0,1), new GamePadInput(0,0));
        button.setBackgroundResource(R.drawable.default_pov_up);
        layout.addView(button);
        
        button = new ButtonControl(getActivity(), null,
        		0.28125f, 0.825f, 0.047916666f, 0.137037037f, new GamePadInput(0,129), new GamePadInput(0,0));
        button.setBackgroundResource(R.drawable.default_pov_down);
        layout.addView(button);
        
        button = new ButtonControl(getActivity(), null,
        		0.19970f, 0.726f, 0.076f, 0.085185185f, new GamePadInput(0,193), new GamePadInput(0,0));
        button.setBackgroundResource(R.drawable.default_pov_left);
        layout.addView(button);
        
        button = new ButtonControl(getActivity(), null,
        		0.34350f, 0.726f, 0.076f, 0.085185185f, new GamePadInput(0,65), new GamePadInput(0,0));
        button.setBackgroundResource(R.drawable.default_pov_right);
        layout.addView(button);
       
        // The movement stick uses axis types 4 and 5; the aim stick further down uses 6 and 7.
        JoystickControl joystick = new JoystickControl(getActivity(), R.drawable.joystick_bottom,
        		R.drawable.joystick_head_down, 0.03f, 0.295f, 0.25f, 0.4f);
    	joystick.setXAxisType(4);
    	joystick.setYAxisType(5);
    	layout.addView(joystick);
        
        // Pressing lock-on sends one input. Releasing it sends three, including two zero-valued
        // inputs.
        List<DeviceInput> onEvents = new ArrayList<DeviceInput>();
    	onEvents.add(new GamePadInput(2, 1));
    	
    	List<DeviceInput> offEvents = new ArrayList<DeviceInput>();
    	offEvents.add(new GamePadInput(2, -128));
    	offEvents.add(new GamePadInput(6, 0));
    	offEvents.add(new GamePadInput(7, 0));
    	
    	// Stored in a field because the gyro listener polls isPressed on every sample.
    	lockOnButton = new PressableControl(getActivity(), getString(R.string.gta_lockon),
    		0.03f, 0.01f, 0.13f, 0.21f, onEvents, offEvents);
    	lockOnButton.setBackgroundResource(R.drawable.default_round_btn);
    	layout.addView(lockOnButton);
        
        aimJoystick = new JoystickControl(getActivity(), R.drawable.joystick_bottom,
        		R.drawable.joystick_head_down, 0.42f, 0.58f, 0.25f, 0.4f);
    	aimJoystick.setXAxisType(6);
    	aimJoystick.setYAxisType(7);
    	layout.addView(aimJoystick);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_back),
        		0.33f, 0.38f, 0.10f, 0.13f, new GamePadInput(1, 0, 8), new GamePadInput(1, 1, 8));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_pause),
        		0.46f, 0.38f, 0.10f, 0.13f, new GamePadInput(1, 0, 9), new GamePadInput(1, 1, 9));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
	    
	    button = new ButtonControl(getActivity(), getString(R.string.gta_fire),
        		0.85f, 0.73f, 0.13f, 0.21f, new GamePadInput(3, 1), new GamePadInput(3, -128));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_takecover),
        		0.68f, 0.73f, 0.13f, 0.21f, new GamePadInput(1, 0, 5), new GamePadInput(1, 1, 5));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
	    
    	button = new ButtonControl(getActivity(), getString(R.string.gta_run),
        		0.73421875f, 0.427750f, 0.13f, 0.21f, new GamePadInput(1, 0, 2), new GamePadInput(1, 1, 2));
        button.setBackgroundResource(R.drawable.green_round_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_climb),
        		0.6225f, 0.24525f, 0.13f, 0.21f, new GamePadInput(1, 0, 3), new GamePadInput(1, 1, 3));
        button.setBackgroundResource(R.drawable.blue_round_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_entervehicle),
        		0.73421875f, 0.05f, 0.12f, 0.18f, new GamePadInput(1, 0, 0), new GamePadInput(1, 1, 0));
        button.setBackgroundResource(R.drawable.yellow_round_btn);
    	layout.addView(button);
	    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_hangupphone),
        		0.8365625f, 0.24525f, 0.12f, 0.18f, new GamePadInput(1, 0, 1), new GamePadInput(1, 1, 1));
        button.setBackgroundResource(R.drawable.red_round_btn);
    	layout.addView(button);
	    
	    button = new ButtonControl(getActivity(), getString(R.string.gta_weaponwheel),
        		0.23f, 0.02f, 0.10f, 0.13f, new GamePadInput(1, 0, 4), new GamePadInput(1, 1, 4));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	
    	// The ability button sends both inputs together on press and on release.
    	List<DeviceInput> onEvents2 = new ArrayList<DeviceInput>();
    	onEvents2.add(new GamePadInput(1, 0, 10));
    	onEvents2.add(new GamePadInput(1, 0, 11));
    	
    	List<DeviceInput> offEvents2 = new ArrayList<DeviceInput>();
    	offEvents2.add(new GamePadInput(1, 1, 10));
    	offEvents2.add(new GamePadInput(1, 1, 11));
	    
    	button = new ButtonControl(getActivity(), getString(R.string.gta_alility),
        		0.51f, 0.02f, 0.10f, 0.13f, onEvents2, offEvents2);
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	button = new ButtonControl(getActivity(), getString(R.string.gta_stealth),
        		0.37f, 0.02f, 0.10f, 0.13f, new GamePadInput(1, 0, 10), new GamePadInput(1, 1, 10));
        button.setBackgroundResource(R.drawable.default_rect_btn);
    	layout.addView(button);
    	
    	
		// Once this is set, switchSensor can register the gyroscope listener.
		if(sensorManager == null)
        	sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        return layout;
    }
    
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
    	super.setUserVisibleHint(isVisibleToUser);
    	// Visibility drives the sensor directly, so switching away stops aim input and clears the
    	// axes.
    	switchSensor(isVisibleToUser);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Resuming restarts the gyroscope only for the visible page.
		if(getUserVisibleHint())
		{
			switchSensor(true);
		}
	}
    
    @Override
	public void onPause() {
		super.onPause();
		// Always turns the sensor off when pausing, whatever the visibility, which also clears the
		// shared axes.
		switchSensor(false);
	}
}
