/*
 * Serves a local video to a remote projector: it starts an embedded FTP server on port 28456 with
 * a user file copied from resources, then sends a play command carrying the file's FTP URL over
 * ConnectionMaintainService's stream. Two background threads then listen. One reads UDP status
 * packets and rebroadcasts the playback position and duration. The other waits for a single byte
 * on the stream; on 0x04 it broadcasts the end of the session, stops the service and shows a toast
 * through the handler. SetVideoFilePath must run before the service starts, since onStartCommand
 * encodes that path.
 */
package com.zenrimex.vipportable;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class VideoProjectorService extends Service {
	static final byte PROJECTOR_VIDEO_PLAY = 0;
	static final byte PROJECTOR_VIDEO_SEEK = 1;
	static final byte PROJECTOR_VIDEO_PAUSE = 2;
	static final byte PROJECTOR_VIDEO_RESIZE = 3;
	public static String m_ftpvideofilepath;
	private static Drawable m_videopreview;
	static WifiNetwork_UDP m_udpnetwork = null;
	private static String m_ftpConfigDir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/zenrimex/ftpConfig/";
	private static FtpServer m_server = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The directory must exist before the copy below writes into it.
		File f = new File(VideoProjectorService.m_ftpConfigDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		// The resource is copied again on every start, so the user manager below always reads the
		// packaged user list.
		HelperClass.copyResourceFile(ZenrimexApp.getAppContext(),
				R.raw.users, VideoProjectorService.m_ftpConfigDir
						+ "users.properties");

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory factory = new ListenerFactory();
		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		String filename = VideoProjectorService.m_ftpConfigDir
				+ "users.properties";
		File files = new File(filename);
		userManagerFactory.setFile(files);
		serverFactory.setUserManager(userManagerFactory.createUserManager());

		// This port must match the one that SetVideoFilePath puts in the URL.
		factory.setPort(28456);
		serverFactory.addListener("default", factory.createListener());
		m_server = serverFactory.createServer();
		try {
			// A failed start is only printed, and the play command is still sent.
			m_server.start();
		} catch (FtpException e1) {
			e1.printStackTrace();
		}
		try {
			// Message layout: one command byte, then the path length from intToByteArray, then the
			// UTF-16 bytes; Java's UTF-16 encoder adds a two-byte order mark, so a 10-character
			// path gives 22 bytes.
			byte[] bypath = m_ftpvideofilepath.getBytes("UTF-16");
			byte[] bylen = HelperClass.intToByteArray(bypath.length);
			byte[] byplaycomm = new byte[1];
			byplaycomm[0] = VideoProjectorService.PROJECTOR_VIDEO_PLAY;
			try {
				ConnectionMaintainService.m_inet_stream.send(byplaycomm);
				ConnectionMaintainService.m_inet_stream.send(bylen);
				ConnectionMaintainService.m_inet_stream.send(bypath);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			m_udpnetwork = new WifiNetwork_UDP(ZenrimexApp.getAppContext(), 28454);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// The new UDP socket takes the peer address of ConnectionMaintainService's UDP link.
		m_udpnetwork.m_addr = ConnectionMaintainService.m_wifi_udp.m_addr;

		m_udpnetwork.setRecvTimeout(0);
		new Thread() {
			@Override
			public void run() {
				byte[] bycommand = new byte[1024];
				Intent broadintent = new Intent("com.zenrimex.Videoprojector");
				try {
					// The loop only ends when recv throws an IOException.
					while (true) {						
						m_udpnetwork.recv(bycommand);
						// Only pause packets are handled: byte 0 is the command, bytes 1 to 4 are
						// the float position and bytes 5 to 8 are the int duration. The same
						// intent is reused, so its extras are overwritten on each packet.
						switch (bycommand[0]) {
						case VideoProjectorService.PROJECTOR_VIDEO_PAUSE: {
							float fpts = HelperClass.byte2float(bycommand, 1);
							broadintent.putExtra("UpdatePTS", fpts);
							int iduration = HelperClass.byteArrayToInt(
									bycommand, 5);
							broadintent.putExtra("UpdateDuration", iduration);
							sendBroadcast(broadintent);
							break;
						}
						default:
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				byte[] comm = new byte[1];
				Intent broadintent = new Intent("com.zenrimex.Videoprojector");
				try {
					// Only one byte is read, once, so this thread ends after the first command
					// whatever its value.
					ConnectionMaintainService.m_inet_stream.recv(comm);
					switch (comm[0]) {
					case (byte) 0x04:
						broadintent.putExtra("SessionFinished", 0);
						sendBroadcast(broadintent);
						stopSelf();
						{
							// The toast is posted through the handler, which was created with the
							// service on the main thread, so it is not shown from this worker
							// thread.
							Message msg = new Message();
							msg.what = 0; 
							m_Handler.sendMessage(msg);
						}						
						break;
					default:
						break;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Not restarted after its process is killed: the link it needs is gone with the process.
		return START_NOT_STICKY;
	}

	/**
	 * The path is appended as it is, so a value such as /Movies/a.mp4 must start with a slash to
	 * form a valid URL.
	 */
	public static void SetVideoFilePath(Context context, String szfilepath) {
		m_ftpvideofilepath = "ftp://admin:admin@"
				+ HelperClass.GetLocalIP(context) + ":28456" + szfilepath;
	}

	public static void SetVideoPreview(Drawable draw) {
		m_videopreview = draw;
	}

	public static Drawable GetVideoPreview() {
		return m_videopreview;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.monectportable)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.videoproject_notify));
		Intent resultIntent = new Intent(this, VideoProjectActivity.class);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, 0);

		mBuilder.setContentIntent(resultPendingIntent);

		// Notification id 1988 keeps the service in the foreground, and tapping it opens
		// VideoProjectActivity.
		startForeground(1988, mBuilder.build());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The TCP link is cleaned up and the shared stream cleared only when the connection type
		// is 1 and the link exists.
		if (ConnectionMaintainService.m_itype == 1
				&& ConnectionMaintainService.m_wifi_tcp != null) {
			ConnectionMaintainService.m_wifi_tcp.CleanUp();
			ConnectionMaintainService.m_inet_stream = null;
		}
		if (m_server != null)
		m_server.stop();
	}
 
	/**
	 * Shows the projector-finished toast for message 0 and ignores every other message.
	 */
	static class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			{
				Toast.makeText(ZenrimexApp.getAppContext() , R.string.projector_finished,
						Toast.LENGTH_LONG).show();
			}
				break;

			default:
				break;
			}
		}

	}
	MyHandler m_Handler = new MyHandler();
}
