/*
 * Runs screen sharing as a foreground service. onCreate posts a notification and sets the static
 * running flag. Each start command registers a receiver for configuration changes and launches the
 * native screen share on port 28452, toward the address of the server the UDP link is connected
 * to. Whenever the configuration changes, the receiver reads the display rotation and writes it to
 * the current connection as a two-byte message led by the byte 22. onDestroy clears the flag,
 * unregisters the receiver and disposes the native library.
 */
package com.zenrimex.utilitytools;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.WindowManager;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.vipportable.NativeLib;

import java.io.IOException;

public class ScreenProjectorService extends Service
{
	/**
	 * Static so it can be read without an instance; it is true from onCreate until onDestroy, and
	 * both isRunning and Companion.isRunning return it.
	 */
	private static boolean running;
	protected boolean m_bquit = false;
	protected OrientationReceiver m_orienreceiver;

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		m_orienreceiver = new OrientationReceiver(this);
		m_orienreceiver.RegisterAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Needs the UDP link of ConnectionMaintainService already connected; a null link or address
		// throws here. The receiver is created anew on every start command.
		NativeLib.ScreenShareLaunch(28452, ConnectionMaintainService.Companion.getUdpNetwork().getConnectedServer().getInetAddress().getAddress());
		// Not restarted after its process is killed: the UDP link it needs is gone with the process.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		final NotificationCompat.Builder mBuilder =   
		        new NotificationCompat.Builder(this, ConnectionStatusActivity.Companion.createChannelId(this))
		        .setSmallIcon(R.drawable.monectportable)
		        .setContentTitle(getText(R.string.app_name))
		        .setContentText(getText(R.string.ss_notify));
		
		Intent resultIntent = new Intent(this, MultiProjectorActivity.class);
		
		PendingIntent resultPendingIntent = 
		    PendingIntent.getActivity(
		    this,
		    0,
		    resultIntent,
		    0
		);

		mBuilder.setContentIntent(resultPendingIntent);
		int mNotificationId = 2013;
		// Foreground status with a fixed notification id keeps the service running while sharing;
		// tapping the notification opens MultiProjectorActivity.
		startForeground(mNotificationId, mBuilder.build());//将服务至于前台(服务开启状态)
		running = true;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		m_bquit = true;
		running = false;
		unregisterReceiver(m_orienreceiver);
        NativeLib.Dispose();
	}

	/**
	 * Display.getRotation returns one of the Surface.ROTATION_ constants, 0 to 3, so the value
	 * fits in the single byte that onReceive sends.
	 */
	protected int GetCurrenTOrientation()
    {
	    WindowManager windowManager =
	    		(WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    return  display.getRotation();
    }

    public class OrientationReceiver extends BroadcastReceiver
    {
    	Context m_context = null;
    	OrientationReceiver m_receiver;
    	
    	public OrientationReceiver(Context context)
    	{
    		m_context = context;
    		// Keeps a reference to itself so RegisterAction can hand this receiver to
    		// registerReceiver on the stored context.
    		m_receiver = this;
    	}
    	
		public void RegisterAction(String acttion)
    	{
    		// Each call registers the receiver once more, with a filter holding just the given
    		// action.
    		IntentFilter intentFilter = new IntentFilter();  
    		intentFilter.addAction(acttion);
    		m_context.registerReceiver(m_receiver, intentFilter);//注册
    	}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		    // Runs on every configuration change, not only on rotation, so the same rotation may
		    // be sent more than once; a failed write is only printed and that update is dropped.
		    int icurorien = GetCurrenTOrientation();
		    byte byrotate[] = new byte[2];
		    byrotate[0] = 22;
		    byrotate[1] = (byte)icurorien;
			try {
				ConnectionMaintainService.Companion.getCurrentConnection().write(byrotate);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	public static boolean isRunning() {
		return running;
	}

	public static final Companion Companion = new Companion();

	public static final class Companion {
		private Companion() {
		}

		public final boolean isRunning() {
			return running;
		}
	}
}
