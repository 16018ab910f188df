/*
 * Turns the screen into a remote mouse and control panel. onCreateView builds a full-area touch
 * pad, a scroll bar, three mouse buttons and three optional button groups (media, browser and ppt)
 * on a ratio layout, and each button carries the inputs it sends on press and release. A saved
 * "mode" preference picks which group is shown. SetMode rearranges the scroll bar into the space
 * left over and stores the choice, and onPrepareOptionsMenu reads it back to tick the matching
 * menu item. The options menu also drives a gyroscope mouse, a full-screen toggle held by the home
 * fragment, and a sensitivity dialog that saves the shared sensitivity field for VIP users and
 * applies it to the touch pad.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.controls.MButton;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MScrollBar;
import com.zenrimex.controls.MTouchPad;
import com.zenrimex.devices.ConsumerDeviceInput;
import com.zenrimex.devices.HelperDeviceInput;
import com.zenrimex.devices.Input;
import com.zenrimex.devices.KeyboardInput;
import com.zenrimex.devices.ZenrimexTrackPad;
import com.zenrimex.devices.TrackpadInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TouchPadFragment extends Fragment {

	Menu optionsMenu;

	/**
	 * Factor that converts sensor timestamps in nanoseconds to seconds; 1,000,000,000 ns times
	 * NS2S gives 1.0 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;

	MScrollBar scrollBar;

	/**
	 * Buttons are grouped by mode so SetMode can show or hide a whole group at once. The browser
	 * and ppt groups reuse the same positions, so only one group may be visible at a time.
	 */
	List<MButton> mediaControls = new ArrayList<>();
	List<MButton> browserControls = new ArrayList<>();
	List<MButton> pptControls = new ArrayList<>();
	MTouchPad touchPad;
	/**
	 * Timestamp of the last gyroscope event in nanoseconds; 0 means no event has been seen yet, so
	 * no delta can be formed.
	 */
	private long timestamp;
	private GyroscopeSensor m_gyroSensor;
	/**
	 * Set by onPause only when the gyroscope was listening, so onResume re-registers just the
	 * listener that was stopped, not one the user had turned off.
	 */
	private boolean m_gyroPaused;

	/**
	 * Slider range for touch pad sensitivity. The default of 1.2 sits 35% of the way along the 0.5
	 * to 2.5 span.
	 */
	public static final float MIN_SENSITIVITY = 0.5f;
	public static final float MAX_SENSITIVITY = 2.5f;
	public static final float DEFAULT_SENSITIVITY = 1.2f;

	/**
	 * Its m_mouse is the channel that the gyroscope callback uses for relative mouse moves and
	 * sends.
	 */
	private ZenrimexTrackPad m_trackpad = new ZenrimexTrackPad();

	/**
	 * Callbacks passed to GyroscopeSensor; only onSensorChanged does any work.
	 */
	private SensorCallbacks m_gyrosensorcallbacks = new SensorCallbacks() {
		@Override
		public void onUnregisterListener() {

		}

		@Override
		public void onRegisterListener() {

		}

		@Override
		public void onSensorChanged(SensorEvent e) {
			// The first event after start only records its time, because a delta against 0 would
			// be meaningless.
			if (timestamp != 0) {
				// event.timestamp gives time in nanoseconds
				final float dT = (e.timestamp - timestamp) * NS2S;

				// Rate times elapsed seconds times 600 gives a count of mouse steps. The Android
				// gyroscope reports rad/s, so values[2] = 1 with dT = 0.02 gives -12 horizontally.
				// Axis 2 drives x, axis 0 drives y, and both are negated. The byte cast keeps only
				// the low 8 bits, so a result of 200 would arrive as -56.
				m_trackpad.m_mouse.MouseMove((byte) (int) (-e.values[2] * dT * 600), (byte) (int) (-e.values[0] * dT * 600));
				m_trackpad.m_mouse.SendData();
			}
			// Stored after each event, so each later delta spans exactly one sensor interval.
			timestamp = e.timestamp;
		}
	};

	/**
	 * Shared by onCreateView, the sensitivity dialog's slider listener and its
	 * onDetachedFromWindow. The dialog writes it, and only the detach step saves and applies it.
	 */
	private float sensitivity = DEFAULT_SENSITIVITY;

	public TouchPadFragment() {
		// Required empty public constructor
	}

	/**
	 * Arguments are an empty Bundle; nothing is read back from it.
	 */
	public static TouchPadFragment newInstance() {

		TouchPadFragment fragment = new TouchPadFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Built here and not in onCreateView, so onPause and onResume can reach it across view
		// rebuilds.
		m_gyroSensor = new GyroscopeSensor(getActivity(), m_gyrosensorcallbacks);

		// The cast requires the host activity to be an AppCompatActivity; the title is set only
		// when an action bar exists.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.mouse_keys);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		ZenrimexApp app = ((ZenrimexApp) getActivity().getApplication());
		Tracker tracker = app.getDefaultTracker();
		tracker.setScreenName("Mode~touch_pad");
		// Reports a screen view through the application's default analytics tracker each time the
		// fragment resumes.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		if (m_gyroPaused) {
			m_gyroPaused = false;
			m_gyroSensor.RegisterListener();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering on pause stops sensor events while the fragment is not in front; the flag
		// records that onResume must restart them.
		if (m_gyroSensor.IsActive()) {
			m_gyroSensor.UnregisterListener();
			m_gyroPaused = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.touchpad_fragment,
				container, false);

		// Children are placed with fractional x, y, width and height. The scroll bar's y and
		// height fields, changed in SetMode, show this order.
		MRatioLayout controllerView = (MRatioLayout) rootView.findViewById(R.id.touch_pad);

		// Covers the whole layout (0, 0, 1, 1). It is added first, so later children are laid over
		// it.
		touchPad = new MTouchPad(getActivity(), 0, 0, 1f, 1f);
		touchPad.setTouchEnabled(true);
		controllerView.addView(touchPad);

		// Right-edge strip 0.07 wide from y 0 to 0.9. It stops where the mouse button row begins
		// at y 0.90.
		scrollBar = new MScrollBar(getActivity(), 0.93f, 0f, 0.07f, 0.9f);
		controllerView.addView(scrollBar);

		// Each mouse button pairs a press input, with only its own flag true, and a release input
		// with all flags false. The widths 0.41 + 0.16 + 0.41 plus two 0.01 gaps fill the full
		// width.
		MButton btnL = new MButton(getActivity(),
				getText(R.string.touchpad_left).toString(), 0.00f, 0.90f, 0.41f,
				0.10f, new TrackpadInput(0, true,
				false, false, (byte) 0, (byte) 0, (byte) 0),
				new TrackpadInput(0, false, false,
						false, (byte) 0, (byte) 0, (byte) 0));
		btnL.setBackgroundResource(R.drawable.keyboard_btn);
		controllerView.addView(btnL);
		MButton btn = new MButton(getActivity(), getText(R.string.touchpad_mid)
				.toString(), 0.42f, 0.90f, 0.16f, 0.10f, new TrackpadInput(
				0, false, true, false, (byte) 0,
				(byte) 0, (byte) 0), new TrackpadInput(
				0, false, false, false, (byte) 0,
				(byte) 0, (byte) 0));
		btn.setBackgroundResource(R.drawable.keyboard_btn);
		controllerView.addView(btn);
		MButton btnR = new MButton(getActivity(),
				getText(R.string.touchpad_right).toString(), 0.59f, 0.90f, 0.41f,
				0.10f, new TrackpadInput(0, false,
				false, true, (byte) 0, (byte) 0, (byte) 0),
				new TrackpadInput(0, false, false,
						false, (byte) 0, (byte) 0, (byte) 0));
		btnR.setBackgroundResource(R.drawable.keyboard_btn);
		controllerView.addView(btnR);


		//region media controls
		MButton SYS = new MButton(getActivity(),
				R.drawable.power,
				0.0146f, 0.0f, 0.15f, 0.1f,
				null,
				new HelperDeviceInput((byte) 2));
		// Media row one has six buttons 0.15 wide, starting at x 0.0146 and stepping by 0.1643, so
		// the last ends at 0.9861. Each passes null in the slot where the mouse buttons pass their
		// press input.
		SYS.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(SYS);
		mediaControls.add(SYS);

		MButton btnPLAY = new MButton(getActivity(),
				R.drawable.pauseplay,
				0.1789f, 0.0f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 8, (byte) 0));
		btnPLAY.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnPLAY);
		mediaControls.add(btnPLAY);

		MButton btnSTOP = new MButton(getActivity(),
				R.drawable.stop,
				0.3432f, 0.0f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 16, (byte) 0));
		btnSTOP.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnSTOP);
		mediaControls.add(btnSTOP);

		MButton btnVOLUP = new MButton(getActivity(),
				R.drawable.vplus,
				0.5075f, 0.0f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 2, (byte) 0));
		btnVOLUP.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnVOLUP);
		mediaControls.add(btnVOLUP);

		MButton btnVOLDOWN = new MButton(getActivity(),
				R.drawable.vminus,
				0.6718f, 0.0f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 4, (byte) 0));
		btnVOLDOWN.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnVOLDOWN);
		mediaControls.add(btnVOLDOWN);

		MButton btnMUTE = new MButton(getActivity(),
				R.drawable.mute,
				0.8361f, 0.0f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 1, (byte) 0));
		btnMUTE.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnMUTE);
		mediaControls.add(btnMUTE);

		// Second media row (y 0.11) holds only previous and next, at the first and last x
		// positions of row one.
		MButton btnPREVIOUS = new MButton(getActivity(),
				R.drawable.playprevious,
				0.0146f, 0.11f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 32, (byte) 0));
		btnPREVIOUS.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnPREVIOUS);
		mediaControls.add(btnPREVIOUS);


		MButton btnNEXT = new MButton(getActivity(),
				R.drawable.playnext,
				0.8361f, 0.11f, 0.15f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 64, (byte) 0));
		btnNEXT.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnNEXT);
		mediaControls.add(btnNEXT);
		//endregion

		//region web browser controls
		MButton btnWebSearch = new MButton(getActivity(),
				R.drawable.search,
				0.0166f, 0.000f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 0, (byte) 2));

		// Browser buttons are 0.18 wide, starting at x 0.0166 and stepping by 0.1966, so the fifth
		// ends at 0.983. These are the same positions the ppt group uses.
		btnWebSearch.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWebSearch);
		browserControls.add(btnWebSearch);


		MButton btnWebRefresh = new MButton(getActivity(),
				R.drawable.refresh,
				0.2132f, 0.0f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 0, (byte) 16));
		btnWebRefresh.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWebRefresh);
		browserControls.add(btnWebRefresh);


		MButton btnWWWStop = new MButton(getActivity(),
				R.drawable.webstop,
				0.4098f, 0.0f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 0, (byte) 32));
		btnWWWStop.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWWWStop);
		browserControls.add(btnWWWStop);


		MButton btnWWWHome = new MButton(getActivity(),
				R.drawable.home,
				0.6064f, 0.0f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 0, (byte) 4));
		btnWWWHome.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWWWHome);
		browserControls.add(btnWWWHome);


		MButton btnWWWFav = new MButton(getActivity(),
				R.drawable.favourite,
				0.8030f, 0.0f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 0, (byte) 8));
		btnWWWFav.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWWWFav);
		browserControls.add(btnWWWFav);


		MButton btnWWWBack = new MButton(getActivity(),
				R.drawable.backward,
				0.0166f, 0.110f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 32, (byte) 0));

		// Back and forward use the same ConsumerDeviceInput values as btnPREVIOUS and btnNEXT in
		// the media group.
		btnWWWBack.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWWWBack);
		browserControls.add(btnWWWBack);


		MButton btnWWWForw = new MButton(getActivity(),
				R.drawable.forward,
				0.8030f, 0.110f, 0.18f, 0.1f,
				null,
				new ConsumerDeviceInput((byte) 64, (byte) 0));

		btnWWWForw.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(btnWWWForw);
		browserControls.add(btnWWWForw);
		//endregion

		//region PPT controls
		MButton pptBACK = new MButton(getActivity(),
				getText(R.string.ppt_back).toString(),
				0.0166f, 0.000f, 0.18f, 0.1f,
				new KeyboardInput(0, 41),
				new KeyboardInput(1, 41));

		// Ppt buttons send KeyboardInput with first argument 0 on press and 1 on release, with the
		// same key code in both.
		pptBACK.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptBACK);
		pptControls.add(pptBACK);

		// Two-key combinations: the down list presses both codes in order, and the up list
		// releases the same pair in the same order.
		List<Input> cursorInputsDown = new ArrayList<>();
		cursorInputsDown.add(new KeyboardInput(0, 224));
		cursorInputsDown.add(new KeyboardInput(0, 4));

		List<Input> cursorInputsUp = new ArrayList<>();
		cursorInputsUp.add(new KeyboardInput(1, 224));
		cursorInputsUp.add(new KeyboardInput(1, 4));
		MButton pptCURSOR = new MButton(getActivity(),
				getText(R.string.ppt_cursor).toString(),
				0.2132f, 0.00f, 0.18f, 0.1f,
				cursorInputsDown,
				cursorInputsUp);

		pptCURSOR.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptCURSOR);
		pptControls.add(pptCURSOR);


		List<Input> penInputsDown = new ArrayList<>();
		penInputsDown.add(new KeyboardInput(0, 224));
		penInputsDown.add(new KeyboardInput(0, 19));

		List<Input> penInputsUp = new ArrayList<>();
		penInputsUp.add(new KeyboardInput(1, 224));
		penInputsUp.add(new KeyboardInput(1, 19));
		MButton pptPEN = new MButton(getActivity(),
				getText(R.string.ppt_pen).toString(),
				0.4098f, 0.00f, 0.18f, 0.1f,
				penInputsDown,
				penInputsUp);

		pptPEN.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptPEN);
		pptControls.add(pptPEN);


		List<Input> eraseInputsDown = new ArrayList<>();
		eraseInputsDown.add(new KeyboardInput(0, 224));
		eraseInputsDown.add(new KeyboardInput(0, 8));

		List<Input> eraseInputsUp = new ArrayList<>();
		eraseInputsUp.add(new KeyboardInput(1, 224));
		eraseInputsUp.add(new KeyboardInput(1, 8));
		MButton pptERASER = new MButton(getActivity(),
				getText(R.string.ppt_eraser).toString(),
				0.6064f, 0.000f, 0.18f, 0.1f,
				eraseInputsDown,
				eraseInputsUp);

		pptERASER.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptERASER);
		pptControls.add(pptERASER);


		List<Input> cleanInputsDown = new ArrayList<>();
		cleanInputsDown.add(new KeyboardInput(0, 8));

		List<Input> cleanInputsUp = new ArrayList<>();
		cleanInputsUp.add(new KeyboardInput(1, 8));

		MButton pptClear = new MButton(getActivity(),
				getText(R.string.ppt_clean).toString(),
				0.8030f, 0.000f, 0.18f, 0.1f,
				cleanInputsDown,
				cleanInputsUp);

		pptClear.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptClear);
		pptControls.add(pptClear);


		MButton pptPLAY = new MButton(getActivity(),
				getText(R.string.ppt_play).toString(),
				0.0166f, 0.110f, 0.18f, 0.1f,
				new KeyboardInput(0, 62),
				new KeyboardInput(1, 62));

		pptPLAY.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptPLAY);
		pptControls.add(pptPLAY);


		List<Input> playHereInputsDown = new ArrayList<>();
		playHereInputsDown.add(new KeyboardInput(0, 225));
		playHereInputsDown.add(new KeyboardInput(0, 62));

		List<Input> playHereInputsUp = new ArrayList<>();
		playHereInputsUp.add(new KeyboardInput(1, 225));
		playHereInputsUp.add(new KeyboardInput(1, 62));

		MButton pptPlayHere = new MButton(getActivity(),
				getText(R.string.ppt_playhere).toString(),
				0.8030f, 0.11f, 0.18f, 0.1f,
				playHereInputsDown,
				playHereInputsUp);

		pptPlayHere.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptPlayHere);
		pptControls.add(pptPlayHere);


		// Ppt rows sit at y 0, 0.11, 0.22 and 0.33, each 0.1 tall, so the group ends at 0.43, just
		// above the scroll bar's mode 1 top of 0.438.
		MButton pptBegin = new MButton(getActivity(),
				getText(R.string.ppt_begin).toString(),
				0.0166f, 0.220f, 0.18f, 0.1f,
				new KeyboardInput(0, 74),
				new KeyboardInput(1, 74));

		pptBegin.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptBegin);
		pptControls.add(pptBegin);


		List<Input> endInputsDown = new ArrayList<>();
		endInputsDown.add(new KeyboardInput(0, 77));

		List<Input> endInputsUp = new ArrayList<>();
		endInputsUp.add(new KeyboardInput(1, 77));

		MButton pptEnd = new MButton(getActivity(),
				getText(R.string.ppt_end).toString(),
				0.8030f, 0.220f, 0.18f, 0.1f,
				endInputsDown,
				endInputsUp);

		pptEnd.setBackgroundResource(R.drawable.keyboard_special);
		controllerView.addView(pptEnd);
		pptControls.add(pptEnd);


		MButton pptPREVIOUS = new MButton(getActivity(),
				"",
				0.0166f, 0.330f, 0.18f, 0.1f,
				new KeyboardInput(0, 80),
				new KeyboardInput(1, 80));


		// These two buttons carry no label text; their look comes from this background drawable.
		pptPREVIOUS.setBackgroundResource(R.drawable.ppt_previous_nor);
		controllerView.addView(pptPREVIOUS);
		pptControls.add(pptPREVIOUS);


		MButton pptNEXT = new MButton(getActivity(),
				"",
				0.8030f, 0.330f, 0.18f, 0.1f,
				new KeyboardInput(0, 79),
				new KeyboardInput(1, 79));

		pptNEXT.setBackgroundResource(R.drawable.ppt_next_nor);
		controllerView.addView(pptNEXT);
		pptControls.add(pptNEXT);
		//endregion


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The mode is restored before the view is returned; the default 0 hides every optional
		// group.
		int modeID = prefs.getInt("mode", 0);

		SetMode(modeID);

		// Vibration feedback for all controls follows the "key_vibrate" preference, on by default.
		MControl.setVibrator(getActivity(), prefs.getBoolean("key_vibrate", true));

		// A saved sensitivity takes effect only while VIP is valid; otherwise the default applies,
		// whatever is stored.
		if (HelperClass.isVIPValid(getActivity()))
			sensitivity = prefs.getFloat("Track pad Sensitivity", DEFAULT_SENSITIVITY);
		else
			sensitivity = DEFAULT_SENSITIVITY;

		touchPad.setSensitivity(sensitivity);
		// The toolbar is made focusable. Its window token is the one text_transfer passes when
		// toggling the soft keyboard.
		getActivity().findViewById(R.id.toolbar).setFocusable(true);
		getActivity().findViewById(R.id.toolbar).setFocusableInTouchMode(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		inflater.inflate(R.menu.menu_touchpad, menu);

		// Kept for quitImmersiveIfExit, which has no menu parameter of its own.
		optionsMenu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		Activity activity = getActivity();
		if (activity != null) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Mode 0 clears all three ticks; 1, 2 and 3 tick ppt, media and browser, matching
			// SetMode's numbering. Any other value leaves the ticks as they were.
			int modeID = prefs.getInt("mode", 0);

			switch (modeID) {
				case 0:
					menu.findItem(R.id.mode_browser).setChecked(false);
					menu.findItem(R.id.mode_media).setChecked(false);
					menu.findItem(R.id.mode_ppt).setChecked(false);
					break;
				case 1:
					menu.findItem(R.id.mode_browser).setChecked(false);
					menu.findItem(R.id.mode_media).setChecked(false);
					menu.findItem(R.id.mode_ppt).setChecked(true);
					break;
				case 2:
					menu.findItem(R.id.mode_browser).setChecked(false);
					menu.findItem(R.id.mode_ppt).setChecked(false);
					menu.findItem(R.id.mode_media).setChecked(true);
					break;
				case 3:
					menu.findItem(R.id.mode_media).setChecked(false);
					menu.findItem(R.id.mode_ppt).setChecked(false);
					menu.findItem(R.id.mode_browser).setChecked(true);
					break;
			}

			// Each menu preparation leaves full screen if it was on.
			quitImmersiveIfExit();
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When zoom is checked, this routes through onOptionsItemSelected, which flips the check off,
	 * restores the icon and calls toggleHideBar on the home fragment. It needs optionsMenu, so
	 * onCreateOptionsMenu must have run first.
	 */
	void quitImmersiveIfExit() {
		MenuItem zoomChk = optionsMenu.findItem(R.id.zoom);

		if (zoomChk.isChecked()) {
			onOptionsItemSelected(zoomChk);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The check is flipped before the switch, so every branch below reads the new state, not
		// the one shown when tapped.
		if (item.isCheckable())
			item.setChecked(!item.isChecked());
		switch (item.getItemId()) {
			case R.id.sensitive_adjust:
                // The dialog works on the fragment's sensitivity field; the value is saved only
                // when the dialog leaves the window.
                SensitivityDlg dlg = new SensitivityDlg(getActivity());
				dlg.show();
				break;
			case R.id.text_transfer:
				InputMethodManager m = (InputMethodManager)
						getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard against the toolbar's window, with no show or hide
				// flags.
				m.toggleSoftInputFromWindow(getActivity().findViewById(R.id.toolbar).getWindowToken(), 0, 0);
				break;
			case R.id.sensor_mouse:
				if (item.isChecked()) {
					item.getIcon().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
					if (!m_gyroSensor.IsActive()) {
						// On success, the orientation is fixed to what
						// HelperClass.getScreenOrientation returns, so turning the device to steer
						// the cursor does not rotate the screen.
						if (m_gyroSensor.RegisterListener()) {
							getActivity().setRequestedOrientation(HelperClass.getScreenOrientation(getActivity()));
						} else {
							Toast.makeText(getActivity().getApplicationContext(), getText(R.string.sensor_not_available), Toast.LENGTH_LONG).show();
							// Registration failed, so the check is undone to match the sensor
							// state.
							item.setChecked(false);
						}
					}
				} else {
					item.getIcon().clearColorFilter();
					// The orientation lock is released only if the sensor was actually listening.
					if (m_gyroSensor.IsActive()) {
						m_gyroSensor.UnregisterListener();
						getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				}
				break;
			// The icon switches between exit and enter full-screen forms to match the new check
			// state. The bar itself is toggled by the home fragment.
			case R.id.zoom:
				if (item.isChecked()) {
					item.setIcon(R.drawable.ic_fullscreen_exit_white_24dp);
					item.getIcon().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
				} else {
					item.setIcon(R.drawable.ic_fullscreen_white_24dp);
					item.getIcon().clearColorFilter();
				}

				// The lookup is by tag; if no home fragment is attached, only the icon changes.
				HomeFragment homeFrag = (HomeFragment) getFragmentManager().findFragmentByTag("fragment_home");

				if (homeFrag != null) {
					homeFrag.toggleHideBar();
				}
				break;
			// Ticking a mode item selects that group (browser 3, media 2, ppt 1). Unticking
			// returns to mode 0. The other items' ticks are brought back in line by
			// onPrepareOptionsMenu from the saved mode.
			case R.id.mode_browser:
				if (item.isChecked())
					SetMode(3);
				else
					SetMode(0);
				break;
			case R.id.mode_media:
				if (item.isChecked())
					SetMode(2);
				else
					SetMode(0);
				break;
			case R.id.mode_ppt:
				if (item.isChecked())
					SetMode(1);
				else
					SetMode(0);
				break;
			case R.id.kb_type_writer:
				Intent intent0 = new Intent(getActivity(), TypewriterKeyboard.class);
				startActivity(intent0);
				break;
			case R.id.kb_function:
				Intent intent1 = new Intent(getActivity(), FunctionKeys.class);
				startActivity(intent1);
				break;
			case R.id.kb_numeric:
				Intent intent2 = new Intent(getActivity(), NumericKeypad.class);
				startActivity(intent2);
				break;
		}
		// The base Fragment implementation returns false, so handled items are still not reported
		// as consumed.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Mode ids: 0 shows no group, 1 ppt, 2 media and 3 browser. Each case sets the scroll bar's
	 * vertical extent and the visibility of all three lists, then the id is saved.
	 */
	void SetMode(int modeID) {
		switch (modeID) {
			case 0:
				// In every mode, y plus height equals 0.9, so the scroll bar's bottom stays on the
				// mouse button row. Here it is 0.0 + 0.9.
				scrollBar.y = 0.0f;
				scrollBar.height = 0.9f;
				for (MButton mButton : mediaControls) {
					mButton.setVisibility(View.GONE);
				}
				for (MButton mButton : browserControls) {
					mButton.setVisibility(View.GONE);
				}
				for (MButton mButton : pptControls) {
					mButton.setVisibility(View.GONE);
				}
				break;
			case 1:
				// 0.438 + 0.462 = 0.9; the top clears the ppt rows that end at 0.43.
				scrollBar.y = 0.438f;
				scrollBar.height = 0.462f;
				for (MButton mButton : mediaControls) {
					mButton.setVisibility(View.GONE);
				}
				for (MButton mButton : browserControls) {
					mButton.setVisibility(View.GONE);
				}
				for (MButton mButton : pptControls) {
					mButton.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				// 0.218 + 0.682 = 0.9; the top clears the two button rows that end at 0.21. The
				// same extent serves mode 3.
				scrollBar.y = 0.218f;
				scrollBar.height = 0.682f;
				for (MButton mButton : mediaControls) {
					mButton.setVisibility(View.VISIBLE);
				}
				for (MButton mButton : browserControls) {
					mButton.setVisibility(View.GONE);
				}
				for (MButton mButton : pptControls) {
					mButton.setVisibility(View.GONE);
				}
				break;
			case 3:
				scrollBar.y = 0.218f;
				scrollBar.height = 0.682f;
				for (MButton mButton : mediaControls) {
					mButton.setVisibility(View.GONE);
				}
				for (MButton mButton : browserControls) {
					mButton.setVisibility(View.VISIBLE);
				}
				for (MButton mButton : pptControls) {
					mButton.setVisibility(View.GONE);
				}
				break;
		}

		// commit() writes synchronously. An id outside 0 to 3 changes no view but is still saved.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("mode", modeID);
		edit.commit();
	}

	/**
	 * Dialog with a text field whose clear button empties it and whose send button passes the text
	 * on as bytes.
	 */
	class TextTransferDlg extends Dialog {

		EditText content;

		public TextTransferDlg(Context context) {
			super(context, R.style.AppTheme_Dialog);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.text_transfer, null);

			content = (EditText) layout.findViewById(R.id.content);
			// Forces the soft keyboard to stay visible once the text field gains focus.
			content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});


			layout.findViewById(R.id.clear).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							content.setText("");

						}
					});
			layout.findViewById(R.id.send).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            try {
                                // Empty text is skipped. Java's "UTF-16" encoder writes big-endian
                                // with a leading byte-order mark, so "A" becomes four bytes.
                                if(!content.getText().toString().equals(""))
                                    HelperClass.pastTxt(content.getText().toString().getBytes("UTF-16"));
                            } catch (IOException e) {
                                // getBytes can throw UnsupportedEncodingException, an IOException;
                                // the catch also covers any IOException from pastTxt. Failures are
                                // only printed.
                                e.printStackTrace();
                            }

						}
					});
			addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Slider dialog for touch pad sensitivity. Without a valid VIP it disables the slider and
	 * turns the button into a link to the purchase page.
	 */
	class SensitivityDlg extends Dialog {
		public SensitivityDlg(Context context) {
			super(context, R.style.AppTheme_Dialog);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.sensitivity_adjust_dlg, null);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			SeekBar seekbar = (SeekBar) layout.findViewById(R.id.sensitivity);
			Button okBtn = (Button) layout.findViewById(R.id.ok);
			TextView title = (TextView) layout.findViewById(R.id.title);

			if (HelperClass.isVIPValid(getActivity())) {
				// Starts from the saved value so the slider opens where the user last left it.
				sensitivity = prefs.getFloat("Track pad Sensitivity", DEFAULT_SENSITIVITY);
				seekbar.setEnabled(true);
				seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Maps progress linearly onto the sensitivity range; progress 35 gives 35
						// / 100 × 2.0 + 0.5 = 1.2.
						sensitivity = progress / 100f * (MAX_SENSITIVITY - MIN_SENSITIVITY) + MIN_SENSITIVITY;
					}
				});
				okBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SensitivityDlg.this.dismiss();
							}
						});

				title.setText(R.string.rm_sensadjust_vip);

			} else {
				okBtn.setText(R.string.ca_channel_buy);

				okBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HelperClass.gotoBuyVIPPage(getContext());
							}
						});
				// Non-VIP users see the default on a disabled slider; this also overwrites the
				// fragment's field.
				sensitivity = DEFAULT_SENSITIVITY;
				seekbar.setEnabled(false);
				title.setTextColor(Color.RED);
			}


			// Inverse of the listener's mapping: (1.2 − 0.5) / 2.0 × 100 = 35. The int cast
			// truncates, so values between steps round down.
			seekbar.setProgress((int) ((sensitivity - MIN_SENSITIVITY)/ (MAX_SENSITIVITY - MIN_SENSITIVITY) * 100));


			addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Runs however the dialog closes. For VIP users, it saves the last slider value and pushes
		 * it to the live touch pad; the pad is skipped if no view has been built.
		 */
		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();

			if (HelperClass.isVIPValid(getContext())) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat("Track pad Sensitivity", sensitivity);
				edit.commit();

				if (touchPad != null)
					touchPad.setSensitivity(sensitivity);
			}
		}
	}

}
