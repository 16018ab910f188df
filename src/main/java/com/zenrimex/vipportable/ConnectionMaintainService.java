/*
 * Foreground service that keeps the connection alive, using static connection objects that other
 * code sets before starting it. onCreate prefers UDP Wi-Fi over Bluetooth, storing the choice in
 * m_itype (1 or 2) and m_inet. It then shows a notification, with id 1986, that opens
 * MainActivity. onDestroy releases both transports through Reset and cancels all the app's
 * notifications.
 */
package com.zenrimex.vipportable;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;

public class ConnectionMaintainService extends Service {

	public static WifiNetwork_UDP m_wifi_udp = null;
	public static WifiNetwork_TCP m_wifi_tcp = null;
	public static BTHNetwork m_bth = null;
    public static INetwork m_inet=null;
    public static INetwork m_inet_stream=null;
    public static byte m_itype = 1;
    public static ArrayList<HostInfo> m_hostList;

    /**
     * Counts only the UDP and Bluetooth objects; m_wifi_tcp is not checked.
     */
    public static boolean isConnectionAvailable()
    {
        if ((m_wifi_udp!=null)||(m_bth!=null))
            return true;
        else
            return false;
    }
    /**
     * Each transport is cleaned up before its field is cleared, and the shared interface fields
     * are dropped too.
     */
    public void Reset()
    {
        if (m_bth!=null)
        {
            m_bth.CleanUp();
            m_bth = null;
        }
        if (m_wifi_udp!=null)
        {
            m_wifi_udp.CleanUp();
            m_wifi_udp = null;
        }
        m_inet = null;
        m_inet_stream = null;
    }
	@Override
	public void onCreate() {
		super.onCreate();

		// If neither transport is set, sznotify stays null and the notification shows no text
		// while m_inet keeps its previous value.
		String sznotify = null;
		if (m_wifi_udp != null) {
			m_itype = 1;
			m_inet = m_wifi_udp;
			m_wifi_udp.setRecvTimeout(0);
			sznotify = getText(R.string.main_connect_notify_establish_wifi)+
          			  m_wifi_udp.GetHostInfo();
		}else if(m_bth!=null){
			m_itype = 2;
			m_inet = m_bth;
			sznotify = getText(R.string.main_connect_notify_establish_bth)+
          			  m_bth.GetCurDeviceString();
		}
  		//显示在notification bar    标题  内容   1986
  			NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
  				    .setSmallIcon(R.drawable.monectportable)
  				    .setContentTitle(getText(R.string.app_name))
  				    .setContentText(sznotify);
  			//指定intent
  			Intent resultIntent = new Intent(this, MainActivity.class);
  			PendingIntent resultPendingIntent =PendingIntent.getActivity(this,0,resultIntent, 0);
  			mBuilder.setContentIntent(resultPendingIntent);
  			startForeground(1986, mBuilder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Reset();
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again against whatever the static fields then hold.
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
