/*
 * Control screen for a video being projected. It shows the preview image and file name from
 * VideoProjectorService's static state. A receiver on the action "com.zenrimex.Videoprojector"
 * updates the duration, the current position and the seek bar, and closes the screen when a
 * session-finished extra arrives. Seek, pause and resize send command bytes over
 * ConnectionMaintainService.m_inet_stream, while stop ends the service directly. Mute and volume
 * go through a ZenrimexConsumerDevice. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.zenrimex.vipportable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexConsumerDevice;
import com.zenrimex.ui.MoActivity;

import java.io.IOException;

public class VideoProjectActivity extends MoActivity {
	VideoProjectorReceiver m_VideoProjectorReceiver;
	TextView m_tvduration;
	TextView m_tvpts;
	SeekBar m_vppts;
	int m_iduration = 0;
	/**
	 * Declared as an inner class so onReceive can write the activity's fields and call its finish.
	 */
	public class VideoProjectorReceiver extends BroadcastReceiver {
		
		Context m_context = null;	
		VideoProjectorReceiver m_receiver;
		
		public VideoProjectorReceiver(Context context)
		{
			m_context = context;
			m_receiver = this;
		}
		
		public void RegisterAction(String strAction)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(strAction);
			m_context.registerReceiver(m_receiver, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each extra is optional and -1 marks it as absent, so a single intent may update the
			// duration, the position, the session state, or any mix of them.
			int iduration = intent.getIntExtra("UpdateDuration", -1);
			if (iduration != -1) {
				m_iduration = iduration;
				m_tvduration.setText(HelperClass.FormatTimeSpan(iduration));
			}
			float fpts = intent.getFloatExtra("UpdatePTS", -1);
			if (fpts != -1) {
				 // Progress is a percentage of the last known duration: with m_iduration 200 and
				 // fpts 50, 50/200*100 gives 25. The division is done in float because fpts is a
				 // float.
				 m_vppts.setProgress((int)(fpts / m_iduration * 100));
				 m_tvpts.setText(HelperClass.FormatTimeSpan((int)fpts));
			}
			
			// Any SessionFinished value other than -1 closes the screen.
			int sf = intent.getIntExtra("SessionFinished", -1);
			if (sf != -1)
			{
				finish();
			}
		}
		
	};
	 

	private ZenrimexConsumerDevice m_consumer = new ZenrimexConsumerDevice();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoprojector);
		m_VideoProjectorReceiver = new VideoProjectorReceiver(this);
		// This registration is paired with unregisterReceiver in onDestroy.
		m_VideoProjectorReceiver.RegisterAction("com.zenrimex.Videoprojector");
		m_vppts = (SeekBar)findViewById(R.id.vp_seekbar);
		m_vppts.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Without an open stream, seek bar changes are ignored.
				if (ConnectionMaintainService.m_inet_stream == null)
					return ;
				// Only user drags send a seek. Updates made by the receiver through setProgress
				// arrive with fromUser false, so they are not echoed back.
				if (fromUser)
				{
					// The seek command byte is sent first and the progress bytes second, as two
					// separate sends in that order.
					byte[] byplaycomm = new byte[1];
					byte[] bylen = HelperClass.intToByteArray(progress);
					byplaycomm[0] = VideoProjectorService.PROJECTOR_VIDEO_SEEK;
					try {
						ConnectionMaintainService.m_inet_stream.send(byplaycomm);
						ConnectionMaintainService.m_inet_stream.send(bylen);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		m_tvpts = (TextView)findViewById(R.id.curpts);
		m_tvduration = (TextView)findViewById(R.id.duration);
		ImageView iv = (ImageView)findViewById(R.id.videopreview);
		Drawable draw = VideoProjectorService.GetVideoPreview();
		iv.setImageDrawable(draw);
		TextView tv = (TextView)findViewById(R.id.title);
		// Shows only the text after the last '/'; when the path has no '/', index is -1 and
		// substring(0) keeps the whole path.
		int index = VideoProjectorService.m_ftpvideofilepath.lastIndexOf('/');
		tv.setText(VideoProjectorService.m_ftpvideofilepath.substring(index+1));
		
		Button btn = (Button)findViewById(R.id.pause_play);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ConnectionMaintainService.m_inet_stream == null)
					return ;
				else
				{
					// Each click sends the single PROJECTOR_VIDEO_PAUSE byte, and nothing is sent
					// when the stream is null.
					byte[] byplaycomm = new byte[1];
					byplaycomm[0] = VideoProjectorService.PROJECTOR_VIDEO_PAUSE;
					try {
						ConnectionMaintainService.m_inet_stream.send(byplaycomm);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		});
		btn = (Button)findViewById(R.id.windowed);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ConnectionMaintainService.m_inet_stream == null)
					return ;
				else
				{					
					byte[] byplaycomm = new byte[1];
					byplaycomm[0] = VideoProjectorService.PROJECTOR_VIDEO_RESIZE;
					try {
						ConnectionMaintainService.m_inet_stream.send(byplaycomm);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		btn = (Button)findViewById(R.id.stop);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stop ends VideoProjectorService through the application context and closes this
				// screen; no command is written to the stream here.
				Intent it = new Intent(ZenrimexApp.getAppContext(),
						VideoProjectorService.class);
				ZenrimexApp.getAppContext().stopService(it);
				finish();
			}
		});
		btn = (Button)findViewById(R.id.mute);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_consumer.Mute();
			}
		});
		btn = (Button)findViewById(R.id.volume_up);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every click makes both calls, first with true and then with false.
				m_consumer.VolumeUp(true);
				m_consumer.VolumeUp(false);
			}
		});
		btn = (Button)findViewById(R.id.volume_down);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_consumer.VolumeDown(true);
				m_consumer.VolumeDown(false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZenrimexApp application = (ZenrimexApp) getApplication();
		Tracker tracker = application.getDefaultTracker();

		tracker.setScreenName("Mode~video_projector");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this call the receiver registered in onCreate would outlive the activity and
		// keep writing to its destroyed views.
		unregisterReceiver(m_VideoProjectorReceiver);
	}

	
}
