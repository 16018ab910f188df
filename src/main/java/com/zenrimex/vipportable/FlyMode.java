/*
 * Turns the device into a flight-style gamepad: a full-screen surface shows an aircraft image and
 * a set of touch controls, and touches and tilt are turned into button, trigger and left-joystick
 * states on m_GamePad, each followed by SendData. onTouchEvent hands touches to the controls, and
 * m_handler, which every control receives at construction, maps messages 256 (down) and 257 (up)
 * with the control ID in arg1 to gamepad inputs. While the gravity toggle is on, accelerometer
 * readings tilt the aircraft image through a Camera and drive the joystick axes, clamped by
 * m_fmaxrotate, which a seek bar adjusts when HelperClass.isVIPValid passes. A render thread draws
 * each frame into a display-sized offscreen bitmap and sleeps on m_Lock until a touch, a sensor
 * event or a surface change notifies it. surfaceCreated builds the bitmaps and layout,
 * surfaceChanged rescales, and surfaceDestroyed releases the bitmaps and saves the setting.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexGamePad;

import java.util.ArrayList;
import java.util.List;

public class FlyMode extends Activity {

	/**
	 * One virtual pad for the whole activity; every input path writes into it and calls SendData,
	 * so its state is the merged result of all controls and the sensor.
	 */
	private ZenrimexGamePad m_GamePad = new ZenrimexGamePad();

	/**
	 * Created in onCreate with no callbacks; surfaceCreated attaches m_sensorcallbacks, so tilt
	 * input has no effect until the surface exists.
	 */
	private AccelerometerSensor m_acceSensor;

	private View sensitivity_adjust_view;
	private SeekBar m_seekbar;

	public class FlySurfaceView extends SurfaceView implements Runnable,
			SurfaceHolder.Callback {
		/**
		 * Control IDs passed to each button and read back from Message.arg1 in m_handler; they
		 * must stay distinct, because one switch dispatches on them.
		 */
		private static final int m_id_throttle_up = 1;
		private static final int m_id_throttle_down = 2;
		private static final int m_id_magun = 3;
		private static final int m_id_missile = 4;
		private static final int m_id_flare = 5;
		private static final int m_id_chgweapon = 6;
		private static final int m_id_switchtarget = 7;
		private static final int m_id_changeview = 8;
		private static final int m_id_maneuver = 9;
		private static final int m_id_switchradar = 10;
		private static final int m_id_pause = 11;
		private static final int m_id_up = 12;
		private static final int m_id_right = 13;
		private static final int m_id_down = 14;
		private static final int m_id_left = 15;
		private static final int m_id_gravity = 16;

		/**
		 * Runs this view's run() loop; it is started once, from the first surfaceCreated.
		 */
		private Thread m_thread = new Thread(FlySurfaceView.this);
		/**
		 * Guards the offscreen bitmaps and is also the monitor the render thread waits on, so
		 * every producer of a redraw calls notify on it.
		 */
		private final Object m_Lock = new Object();

		private SurfaceHolder m_holder;
		private Canvas m_canvas, m_canvas_buf;
		private DisplayMetrics m_dm;
		/**
		 * Offscreen frame at full display size; control positions and touch hit-tests use this
		 * coordinate space, and m_scal maps it onto the actual surface.
		 */
		Bitmap m_bufbitmap;

		private Bitmap m_f22;
		private Matrix m_f22matrix = new Matrix();
		private float m_f22x, m_f22y;

		private Camera m_camera = new Camera();

		private List<TransImageButton> m_controls = new ArrayList<TransImageButton>();
		/**
		 * Count of pending redraws: each event that changes the picture increments it and each
		 * drawn frame decrements it, and the render thread only waits when it reaches zero.
		 */
		private int m_iUpdateRef = 0;

		/**
		 * Clamp for the sensor-driven rotation; the seek bar sets it between 4 (progress 0) and 16
		 * (progress 50), and 14 is the default.
		 */
		private float m_fmaxrotate = 14;

		private SensorCallbacks m_sensorcallbacks = new SensorCallbacks() {

			@Override
			public void onSensorChanged(SensorEvent e) {
				// save/restore brackets the rotations, so each reading starts from an untilted
				// Camera instead of accumulating onto the previous one.
				m_camera.save();
				// Example at m_fmaxrotate 14 with a reading of 2 on the left-right axis: 2 * 3 * 1
				// = 6, inside the ±14 clamp. On tablets m_ilr_sensor_axis_value is -1, which flips
				// the sign.
				float yrotate = e.values[m_ilr_sensor_axis]
						* 3.0f
						* m_ilr_sensor_axis_value;
				if (yrotate > m_fmaxrotate)
					yrotate = m_fmaxrotate;
				else if (yrotate < -m_fmaxrotate)
					yrotate = -m_fmaxrotate;
				// A reading of 4 on the up-down axis gives zero pitch. With a reading of 7: -(7 -
				// 4) * 4.6 = -13.8, clamped to -13 because this axis uses m_fmaxrotate - 1.
				float xrotate = -(e.values[m_iud_sensor_axis] - 4) * 4.6f;
				if (xrotate > m_fmaxrotate - 1)
					xrotate = m_fmaxrotate - 1;
				else if (xrotate < -(m_fmaxrotate - 1))
					xrotate = -(m_fmaxrotate - 1);
				// The image is rotated five times the clamped value, so a yaw of 6 shows as 30
				// degrees.
				m_camera.rotateY(yrotate * 5);
				m_camera.rotateX(xrotate * 5);
				// The clamped value is scaled to the full short range: yaw 6 gives 32767 * 6 / 14
				// = 14043. The clamp keeps the result within ±32767, so the cast cannot overflow.
				m_GamePad.LeftJoystickXChange((short) (32767 * yrotate / m_fmaxrotate));
				// Dividing by the negated limit inverts the axis: a pitch of -13 becomes 32767 *
				// -13 / -13 = 32767.
				m_GamePad.LeftJoystickYChange((short) (32767 * xrotate / -(m_fmaxrotate - 1)));
				m_GamePad.SendData();
				m_camera.getMatrix(m_f22matrix);
				m_camera.restore();
				// Moves the pivot of the Camera rotation to the bitmap centre; without the
				// pre/post translate pair the aircraft would swing around its top-left corner.
				m_f22matrix.preTranslate(-m_f22.getWidth() >> 1, -m_f22
						.getHeight() >> 1);
				m_f22matrix.postTranslate(m_f22.getWidth() >> 1, m_f22
						.getHeight() >> 1);
				// Places the rotated image at the slot computed in surfaceCreated.
				m_f22matrix.postTranslate(m_f22x, m_f22y);
				// Wakes the render thread for one frame. m_iUpdateRef is left unchanged, so each
				// sensor event gives exactly one redraw.
				synchronized (m_Lock) {
					m_Lock.notify();
				}

			}

			@Override
			public void onRegisterListener() {

			}

			@Override
			public void onUnregisterListener() {

			}

		};

		/**
		 * Translates control events into gamepad input; what 256 is press and 257 is release, and
		 * arg1 is the control ID.
		 */
		private Handler m_handler = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				case 256: // button down
					switch (message.arg1) {
					case m_id_throttle_up:
						// Throttle press sets the left trigger to 1 (up) or -1 (down); release of
						// either sets it back to -128.
						m_GamePad.LeftTriggerChange((byte) 1);
						m_GamePad.SendData();
						break;
					case m_id_throttle_down:
						m_GamePad.LeftTriggerChange((byte) -1);
						m_GamePad.SendData();
						break;
					case m_id_magun:
						// Each action control maps to a fixed gamepad button index, and the press
						// and release cases must use the same index, or the button stays held.
						m_GamePad.ButtonStateChange(0, true);
						m_GamePad.SendData();
						break;
					case m_id_missile:
						m_GamePad.ButtonStateChange(1, true);
						m_GamePad.SendData();
						break;
					case m_id_flare:
						m_GamePad.ButtonStateChange(5, true);
						m_GamePad.SendData();
						break;
					case m_id_chgweapon:
						m_GamePad.ButtonStateChange(3, true);
						m_GamePad.SendData();
						break;
					case m_id_switchtarget:
						m_GamePad.ButtonStateChange(2, true);
						m_GamePad.SendData();
						break;
					case m_id_changeview:
						m_GamePad.ButtonStateChange(4, true);
						m_GamePad.SendData();
						break;
					case m_id_maneuver:
						m_GamePad.ButtonStateChange(6, true);
						m_GamePad.SendData();
						break;
					case m_id_switchradar:
						m_GamePad.ButtonStateChange(8, true);
						m_GamePad.SendData();
						break;
					case m_id_pause:
						m_GamePad.ButtonStateChange(9, true);
						m_GamePad.SendData();
						break;
					case m_id_up:
						// Arrow buttons push the left stick to a full axis deflection; release
						// sets only that axis back to 0, leaving the other axis as it is.
						m_GamePad.LeftJoystickYChange((short) -32767);
						m_GamePad.SendData();
						break;
					case m_id_down:
						m_GamePad.LeftJoystickYChange((short) 32767);
						m_GamePad.SendData();
						break;
					case m_id_left:
						m_GamePad.LeftJoystickXChange((short) -32767);
						m_GamePad.SendData();
						break;
					case m_id_right:
						m_GamePad.LeftJoystickXChange((short) 32767);
						m_GamePad.SendData();
						break;
					default:
						break;
					}
					break;
				case 257: // button up
					switch (message.arg1) {
					case m_id_throttle_up:
						m_GamePad.LeftTriggerChange((byte) -128);
						m_GamePad.SendData();
						break;
					case m_id_throttle_down:
						m_GamePad.LeftTriggerChange((byte) -128);
						m_GamePad.SendData();
						break;
					case m_id_magun:
						m_GamePad.ButtonStateChange(0, false);
						m_GamePad.SendData();
						break;
					case m_id_missile:
						m_GamePad.ButtonStateChange(1, false);
						m_GamePad.SendData();
						break;
					case m_id_flare:
						m_GamePad.ButtonStateChange(5, false);
						m_GamePad.SendData();
						break;
					case m_id_chgweapon:
						m_GamePad.ButtonStateChange(3, false);
						m_GamePad.SendData();
						break;
					case m_id_switchtarget:
						m_GamePad.ButtonStateChange(2, false);
						m_GamePad.SendData();
						break;
					case m_id_changeview:
						m_GamePad.ButtonStateChange(4, false);
						m_GamePad.SendData();
						break;
					case m_id_maneuver:
						m_GamePad.ButtonStateChange(6, false);
						m_GamePad.SendData();
						break;
					case m_id_switchradar:
						m_GamePad.ButtonStateChange(8, false);
						m_GamePad.SendData();
						break;
					case m_id_pause:
						m_GamePad.ButtonStateChange(9, false);
						m_GamePad.SendData();
						break;
					case m_id_up:
						m_GamePad.LeftJoystickYChange((short) 0);
						m_GamePad.SendData();
						break;
					case m_id_down:
						m_GamePad.LeftJoystickYChange((short) 0);
						m_GamePad.SendData();
						break;
					case m_id_left:
						m_GamePad.LeftJoystickXChange((short) 0);
						m_GamePad.SendData();
						break;
					case m_id_right:
						m_GamePad.LeftJoystickXChange((short) 0);
						m_GamePad.SendData();
						break;
					// The gravity toggle acts only on release. The checked state decides the
					// action: turning off unregisters the sensor, re-centres the aircraft and
					// resets the pad; turning on registers it.
					case m_id_gravity:
						if (m_gravitybtn.IsCheck()) {
							if (m_acceSensor.IsActive()) {
								m_acceSensor.UnregisterListener();
								m_gravitybtn.setChecked(false);
							}
							// Resets the tilt matrix to a plain translation, so the aircraft is
							// drawn level at its slot.
							m_f22matrix.reset();
							m_f22matrix.postTranslate(m_f22x, m_f22y);
							// Resets the pad and sends it, so no tilt-driven stick deflection
							// stays active on the receiving side.
							m_GamePad.Reset();
							m_GamePad.SendData();
						} else {
							if (!m_acceSensor.IsActive()) {
								// If registration fails, a long Toast reports the missing sensor
								// and the toggle stays unchecked, so the checked state only turns
								// on when the sensor is running.
								if (!m_acceSensor.RegisterListener()) {
									Toast.makeText(getApplicationContext(),
											getText(R.string.sensor_not_available), 1).show();
									m_gravitybtn.setChecked(false);
								} else
									m_gravitybtn.setChecked(true);
							}

						}
						// The toggle image and the aircraft may both have changed, so a frame is
						// requested.
						synchronized (m_Lock) {
							m_Lock.notify();
						}
						break;
					default:
						break;
					}
					break;
				}

				super.handleMessage(message);
			}

		};

		/**
		 * Each control gets its ID and m_handler; bitmaps and positions are left unset here and
		 * filled in by surfaceCreated.
		 */
		private StaticButton m_btn_throttle_up = new StaticButton(
				m_id_throttle_up, m_handler, "Y+");
		private StaticButton m_btn_throttle_down = new StaticButton(
				m_id_throttle_down, m_handler, "Y-");
		private StaticButton m_btn_magun = new StaticButton(m_id_magun,
				m_handler, "1");
		private StaticButton m_btn_missile = new StaticButton(m_id_missile,
				m_handler, "2");
		private StaticButton m_btn_flare = new StaticButton(m_id_flare,
				m_handler, "6");
		private StaticButton m_btn_changeweapon = new StaticButton(
				m_id_chgweapon, m_handler, "4");
		private StaticButton m_btn_switchtarget = new StaticButton(
				m_id_switchtarget, m_handler, "3");
		private StaticButton m_btn_changeview = new StaticButton(
				m_id_changeview, m_handler, "5");
		private StaticButton m_btn_maneuver = new StaticButton(m_id_maneuver,
				m_handler, "7");
		private StaticButton m_btn_switchradar = new StaticButton(
				m_id_switchradar, m_handler, "9");
		private StaticButton m_btn_pause = new StaticButton(m_id_pause,
				m_handler, "10");
		/**
		 * The four arrow buttons pass null as the third constructor argument, unlike the numbered
		 * action buttons.
		 */
		private StaticButton m_btn_up = new StaticButton(m_id_up, m_handler,
				null);
		private StaticButton m_btn_right = new StaticButton(m_id_right,
				m_handler, null);
		private StaticButton m_btn_down = new StaticButton(m_id_down,
				m_handler, null);
		private StaticButton m_btn_left = new StaticButton(m_id_left,
				m_handler, null);

		/**
		 * The label is read through getText from the outer activity's resources while the view is
		 * being constructed.
		 */
		private ImageCheckBox m_gravitybtn = new ImageCheckBox(m_id_gravity,
				m_handler, getText(R.string.gsensor).toString());

		/**
		 * Scale from the display-sized offscreen frame to the surface size; identity until
		 * surfaceChanged.
		 */
		Matrix m_scal = new Matrix();
		float m_fxscal = 1.0f;
		float m_fyscal = 1.0f;
		/**
		 * Fractions of the display that place the floating sensitivity panel, scaled again by the
		 * surface ratio in surfaceChanged.
		 */
		float m_ffloatingwnmdx = 0.4015625f;
		float m_ffloatingwnmdy = 0.6875f;

		public FlySurfaceView(Context context) {
			super(context);

			m_holder = getHolder();
			m_holder.addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			m_scal.reset();
			// Ratio of surface to display size. Example: display 1920x1080 and surface 1920x1008
			// give m_fxscal 1.0 and m_fyscal 0.933; touches are divided by these to reach frame
			// coordinates.
			m_fxscal = ((float) width) / (float) m_dm.widthPixels;
			m_fyscal = ((float) height) / (float) m_dm.heightPixels;
			m_scal.postScale(m_fxscal, m_fyscal);

			// Layout changes must run on the UI thread, so the margin update is posted to the
			// panel's view.
			sensitivity_adjust_view.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sensitivity_adjust_view.getLayoutParams();
					// With the example above: leftMargin = 1920 * 0.4015625 * 1.0 = 771 and
					// topMargin = (int) (1080 * 0.6875 * 0.933) = 693.
					layoutParams.leftMargin = (int) (m_dm.widthPixels * m_ffloatingwnmdx * m_fxscal);
					layoutParams.topMargin = (int) (m_dm.heightPixels * m_ffloatingwnmdy * m_fyscal);
					sensitivity_adjust_view.setLayoutParams(layoutParams);
				}
			});

			// Forces a redraw scaled by the new m_scal.
			m_iUpdateRef++;
			synchronized (m_Lock) {
				m_Lock.notify();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The sensor callbacks are attached here, after which accelerometer readings reach
			// onSensorChanged.
			m_acceSensor.SetCallbacks(m_sensorcallbacks);

			// Surface size is not known yet, so all layout is done in full-display pixels and
			// scaled later by m_scal.
			m_dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m_dm);
			m_bufbitmap = Bitmap.createBitmap(m_dm.widthPixels,
					m_dm.heightPixels, Bitmap.Config.ARGB_8888);
			m_canvas_buf = new Canvas(m_bufbitmap);

			Matrix m = new Matrix();
			Bitmap rawbmp, rawbmp_down;
			m.reset();
			// Artwork is sized for a 1280x800 layout; on a 1920x1080 display every bitmap is
			// scaled by 1.5 horizontally and 1.35 vertically.
			m.postScale(m_dm.widthPixels / 1280.0f, m_dm.heightPixels / 800.0f);
			rawbmp = TransImageButton.ReadBitMap(getContext(), R.drawable.f22);
			m_f22 = Bitmap.createBitmap(rawbmp, 0, 0, rawbmp.getWidth(),
					rawbmp.getHeight(), m, true);
			/***** define control's look *****/
			rawbmp = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_throttle_nor);
			m_btn_throttle_up.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			rawbmp_down = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_throttle_down);
			m_btn_throttle_up.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			// Positions are fractions of display width and height, so the layout keeps its
			// proportions on any screen.
			m_btn_throttle_up.m_fposX = m_dm.widthPixels * 0.0625f;
			m_btn_throttle_up.m_fposY = m_dm.heightPixels * 0.1650f;

			// Controls with the same look share one pair of bitmaps, so each shared pair is
			// created once and assigned to several buttons.
			m_btn_throttle_down.m_bmp = m_btn_throttle_up.m_bmp;
			m_btn_throttle_down.m_downbmp = m_btn_throttle_up.m_downbmp;
			m_btn_throttle_down.m_fposX = m_dm.widthPixels * 0.0625f;
			m_btn_throttle_down.m_fposY = m_dm.heightPixels * 0.54875f;
			rawbmp = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_btn_nor);
			m_btn_magun.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			rawbmp_down = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_btn_down);
			m_btn_magun.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			m_btn_magun.m_fposX = m_dm.widthPixels * 0.7414f;
			m_btn_magun.m_fposY = m_dm.heightPixels * 0.71125f;

			m_btn_missile.m_bmp = m_btn_magun.m_bmp;
			m_btn_missile.m_downbmp = m_btn_magun.m_downbmp;
			m_btn_missile.m_fposX = m_dm.widthPixels * 0.8531250f;
			m_btn_missile.m_fposY = m_dm.heightPixels * 0.44750f;
			m_btn_flare.m_bmp = m_btn_magun.m_bmp;
			m_btn_flare.m_downbmp = m_btn_magun.m_downbmp;
			m_btn_flare.m_fposX = m_dm.widthPixels * 0.6242f;
			m_btn_flare.m_fposY = m_dm.heightPixels * 0.44750f;
			m_btn_changeweapon.m_bmp = m_btn_magun.m_bmp;
			m_btn_changeweapon.m_downbmp = m_btn_magun.m_downbmp;
			m_btn_changeweapon.m_fposX = m_dm.widthPixels * 0.6437500f;
			m_btn_changeweapon.m_fposY = m_dm.heightPixels * 0.005f;
			m_btn_switchtarget.m_bmp = m_btn_magun.m_bmp;
			m_btn_switchtarget.m_downbmp = m_btn_magun.m_downbmp;
			m_btn_switchtarget.m_fposX = m_dm.widthPixels * 0.8476500f;
			m_btn_switchtarget.m_fposY = m_dm.heightPixels * 0.005f;
			m_btn_maneuver.m_bmp = m_btn_magun.m_bmp;
			m_btn_maneuver.m_downbmp = m_btn_magun.m_downbmp;
			m_btn_maneuver.m_fposX = m_dm.widthPixels * 0.7414f;
			m_btn_maneuver.m_fposY = m_dm.heightPixels * 0.21750f;

			rawbmp = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_sbtn_nor);
			m_btn_changeview.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			rawbmp_down = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_sbtn_down);
			m_btn_changeview.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			m_btn_changeview.m_fposX = m_dm.widthPixels * 0.2695f;
			m_btn_changeview.m_fposY = m_dm.heightPixels * 0.8375f;

			m_btn_switchradar.m_bmp = m_btn_changeview.m_bmp;
			m_btn_switchradar.m_downbmp = m_btn_changeview.m_downbmp;
			m_btn_switchradar.m_fposX = m_dm.widthPixels * 0.4133f;
			m_btn_switchradar.m_fposY = m_dm.heightPixels * 0.8375f;

			m_btn_pause.m_bmp = m_btn_changeview.m_bmp;
			m_btn_pause.m_downbmp = m_btn_changeview.m_downbmp;
			m_btn_pause.m_fposX = m_dm.widthPixels * 0.5578f;
			m_btn_pause.m_fposY = m_dm.heightPixels * 0.8375f;

			// gravity button
			rawbmp = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_gravity_nor);
			m_gravitybtn.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			rawbmp_down = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_gravity_down);
			m_gravitybtn.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			m_gravitybtn.m_fposX = m_dm.widthPixels * 0.2625f;
			m_gravitybtn.m_fposY = m_dm.heightPixels * 0.6875f;

			// direction button
			rawbmp = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_up_nor);
			m_btn_up.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			rawbmp_down = TransImageButton.ReadBitMap(getContext(),
					R.drawable.flymode_up_down);
			m_btn_up.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			m_btn_up.m_fposX = m_dm.widthPixels * 0.30468f;
			m_btn_up.m_fposY = m_dm.heightPixels * 0.021250f;

			// Rotations accumulate on m after the scale, so right gets 90 degrees, down 180 and
			// left 270, all from the single up-arrow artwork.
			m.postRotate(90.0f);
			m_btn_right.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			m_btn_right.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);

			m_btn_right.m_fposX = m_dm.widthPixels * 0.575f;
			m_btn_right.m_fposY = m_dm.heightPixels * 0.1150f;
			m.postRotate(90.0f);

			m_btn_down.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			m_btn_down.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			m_btn_down.m_fposX = m_dm.widthPixels * 0.30468f;
			m_btn_down.m_fposY = m_dm.heightPixels * 0.553750f;
			m.postRotate(90.0f);

			m_btn_left.m_bmp = Bitmap.createBitmap(rawbmp, 0, 0,
					rawbmp.getWidth(), rawbmp.getHeight(), m, true);
			m_btn_left.m_downbmp = Bitmap.createBitmap(rawbmp_down, 0, 0,
					rawbmp_down.getWidth(), rawbmp_down.getHeight(), m, true);
			m_btn_left.m_fposX = m_dm.widthPixels * 0.2515600f;
			m_btn_left.m_fposY = m_dm.heightPixels * 0.11500f;

			// Centres the aircraft horizontally between the right edge of the left arrow and the
			// left edge of the right arrow, and vertically between the bottom of the up arrow and
			// the top of the down arrow.
			m_f22x = (m_btn_left.m_fposX + m_btn_left.m_downbmp.getWidth() + m_btn_right.m_fposX - m_f22
					.getWidth()) / 2;
			m_f22y = (m_btn_up.m_fposY + m_btn_up.m_downbmp.getHeight() + m_btn_down.m_fposY - m_f22
					.getHeight()) / 2;
			m_f22matrix.reset();
			m_f22matrix.postTranslate(m_f22x, m_f22y);

			// Cleared first, so a second surfaceCreated does not add the controls twice; list
			// order is the draw order and the hit-test order.
			m_controls.clear();
			m_controls.add(m_btn_throttle_up);
			m_controls.add(m_btn_throttle_down);
			m_controls.add(m_btn_magun);
			m_controls.add(m_btn_missile);
			m_controls.add(m_btn_flare);
			m_controls.add(m_btn_changeweapon);
			m_controls.add(m_btn_switchtarget);
			m_controls.add(m_btn_changeview);
			m_controls.add(m_btn_maneuver);
			m_controls.add(m_btn_switchradar);
			m_controls.add(m_btn_pause);
			m_controls.add(m_btn_up);
			m_controls.add(m_btn_right);
			m_controls.add(m_btn_down);
			m_controls.add(m_btn_left);
			m_controls.add(m_gravitybtn);
			
			// Only when HelperClass.isVIPValid passes is the saved limit loaded and the seek bar
			// wired up; otherwise the limit is fixed at 14.
			if(HelperClass.isVIPValid(FlyMode.this))
			{
				SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(FlyMode.this);
				m_fmaxrotate = sharedPref
                        .getFloat("fly mode max rotate", 14);
				m_seekbar.setEnabled(true);
				m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Maps progress 0..50 linearly to 4..16; for example 25 gives 4 + 12 / 50
						// * 25 = 10.
						m_fmaxrotate = 4f + 12f / 50f * progress;
					}
				});
			}
			else m_fmaxrotate = 14;
			// Inverse of the listener mapping, so the bar shows the current limit: 14 gives (int)
			// (50 * 10 / 12) = 41.
			m_seekbar.setProgress((int) (50f * (m_fmaxrotate-4) /12f));
			// Requests the first frame with the new bitmaps.
			m_iUpdateRef++;

			// A Thread can be started only once, so later surface recreations reuse the running
			// loop.
			if (!m_thread.isAlive()) {
				m_thread.start();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clearing the count lets the render thread go back to waiting instead of drawing
			// frames for a surface that is gone.
			m_iUpdateRef = 0;
			Zenrimex_Sensor.CleanUp();
			m_f22matrix.reset();
			m_f22matrix.postTranslate(m_f22x, m_f22y);
			// Sends a neutral pad state so no button, trigger or stick stays held after the
			// surface is gone.
			m_GamePad.Reset();
			m_GamePad.SendData();
			// The render thread draws under m_Lock, so the bitmaps are not released mid-frame.
			synchronized (m_Lock) {
				m_bufbitmap.recycle();
				m_f22.recycle();
				for (int i = 0; i < m_controls.size(); i++)
					m_controls.get(i).ResRelease();
			}
			System.gc();
			// The limit is saved under the same key and condition used to load it in
			// surfaceCreated, so it only persists while HelperClass.isVIPValid passes.
			if(HelperClass.isVIPValid(FlyMode.this))
			{
				SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(FlyMode.this);
				SharedPreferences.Editor editor = sharedPref.edit();		
				editor.putFloat("fly mode max rotate",m_fmaxrotate);
				editor.commit();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int ipointercount = event.getPointerCount();
			// Masking with ACTION_MASK strips the pointer index, so multi-touch
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP are handled like the first finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: {
				int ptindex = event.getActionIndex();
				// Hit-tests are done in offscreen-frame coordinates by dividing by the scale, and
				// only controls not already held may claim the new pointer.
				if (ptindex < ipointercount) {
					for (int i = 0; i < m_controls.size(); i++)
						if (!m_controls.get(i).m_bActive
								&& m_controls.get(i).IsPtIn(
										event.getX(ptindex) / m_fxscal,
										event.getY(ptindex) / m_fyscal)) {
							// The pointer ID, not the index, is stored because indices shift as
							// other fingers lift; release is matched on this ID.
							m_controls.get(i).m_iPointerIndex = event
									.getPointerId(ptindex);
							m_controls.get(i).OnButtonDown(event, ptindex);
						}
				}
				m_iUpdateRef++;
				synchronized (m_Lock) {
					m_Lock.notify();
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP: {
				int ptindex = event.getActionIndex();
				if (ptindex < ipointercount) {
					// Only the control that claimed this pointer ID gets OnButtonUp, so lifting
					// one finger does not release controls held by others.
					for (int i = 0; i < m_controls.size(); i++)
						if (m_controls.get(i).m_bActive
								&& (m_controls.get(i).m_iPointerIndex == event
										.getPointerId(ptindex)))
							m_controls.get(i).OnButtonUp(event, ptindex);
				}

				m_iUpdateRef++;
				synchronized (m_Lock) {
					m_Lock.notify();
				}
				break;
			}

			}
			// Always consuming the event keeps later moves and ups of the gesture coming to this
			// view.
			return true;
		}

		@Override
		public void run() {
			while (true) {
				// lockCanvas can return null while the surface is not ready, in which case nothing
				// is drawn for that pass.
				m_canvas = m_holder.lockCanvas();
				if (m_canvas != null) {
					// Once surfaceDestroyed has released the bitmaps, the frame is skipped.
					synchronized (m_Lock) {
						if (!m_bufbitmap.isRecycled()) {
							// Each frame is redrawn fully on black: aircraft first, then the
							// controls on top.
							m_canvas_buf.drawColor(0xff000000);
							m_canvas_buf.drawBitmap(m_f22, m_f22matrix, null);
							for (int i = 0; i < m_controls.size(); i++)
								m_controls.get(i).UpdateView(m_canvas_buf);

							// Never goes below zero, so extra wakeups from sensor notifies do not
							// leave later redraw requests short.
							if (m_iUpdateRef > 0)
								m_iUpdateRef--;
							// The finished frame is scaled onto the surface in one draw, which
							// keeps the surface and offscreen coordinates consistent with the
							// touch mapping.
							m_canvas.drawBitmap(m_bufbitmap, m_scal, null);
						}
					}
					m_holder.unlockCanvasAndPost(m_canvas);
				}
				// Sleeps only when no redraws are pending; a notify sent while frames are still
				// due is not needed, because the loop keeps drawing until the count reaches zero.
				if (m_iUpdateRef == 0) {
					try {
						synchronized (m_Lock) {
							m_Lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Accelerometer axis indices and sign used by the sensor callback; the defaults are for
	 * phones, and onCreate swaps the axes and negates left-right on tablets.
	 */
	private int m_ilr_sensor_axis = 1;
	private int m_ilr_sensor_axis_value = 1;
	private int m_iud_sensor_axis = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// KeepScreen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Callbacks start as null and are attached in surfaceCreated, once the view that handles
		// the readings exists.
		m_acceSensor = new AccelerometerSensor(this,
				(SensorCallbacks) null);

		setContentView(R.layout.flymode);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// All three button classes read the same vibration preference, which defaults to on.
		MTTextButton.SetVibrator(this,
				sharedPref.getBoolean("key_vibrate", true));
		MTImageButton.SetVibrator(this,
				sharedPref.getBoolean("key_vibrate", true));
		TransImageButton.SetVibrator(this,
				sharedPref.getBoolean("key_vibrate", true));

		ViewGroup viewgroup = (ViewGroup) findViewById(R.id.surfaceview);
		// Index 0 puts the surface first among the container's children, so views added after it
		// draw on top.
		viewgroup.addView(new FlySurfaceView(this), 0);

		// These views are looked up after the surface view is added; its surface callbacks, which
		// use them, only run later.
		sensitivity_adjust_view = findViewById(R.id.sensitive_adjust);
		m_seekbar = (SeekBar) findViewById(R.id.sensitive_adjust_seekBar);
		TextView tchint = (TextView) findViewById(R.id.sensitive_adjust_hint);
		// Without a valid VIP state the bar is disabled and a red hint is shown; surfaceCreated
		// checks the same condition again before adding the listener.
		if(HelperClass.isVIPValid(this))
		{
			m_seekbar.setEnabled(true);
			tchint.setTextColor(0xff00ffff);
			tchint.setText(R.string.rm_sensadjust_vip);
		}
		else 
		{
			m_seekbar.setEnabled(false);
			tchint.setTextColor(0xffff0000);
			tchint.setText(R.string.rm_sensadjust);
		}
			
		// Tablets use swapped accelerometer axes and an inverted left-right sign, matching their
		// different natural orientation.
		if (HelperClass.isTablet(this)) {
			m_ilr_sensor_axis = 0;
			m_ilr_sensor_axis_value = -1;
			m_iud_sensor_axis = 1;
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports a screen view named "Mode~fly" through the application's analytics tracker each
		// time the activity resumes.
		ZenrimexApp monectapp = (ZenrimexApp)this.getApplication();
		Tracker tracker = monectapp.getDefaultTracker();
		tracker.setScreenName("Mode~fly");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());	
	}

	@Override
	public void onPause() {
		// No extra work here; sensor and pad cleanup happen in surfaceDestroyed when the surface
		// goes away.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Nothing is released here; bitmaps and the pad are handled in surfaceDestroyed.
		super.onDestroy();
	}

}
