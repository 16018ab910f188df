/*
 * Carries the app's byte protocol over a Bluetooth RFCOMM socket behind INetwork. The constructor
 * turns ANDROID_ID into an 8-byte identifier. FindHost only starts discovery. ConnectToHost opens
 * the socket through Connect when none is held, sends a registration command and broadcasts the
 * host's status bytes. ConfirmConnection then sends model, manufacturer and OS frames that must
 * each be acknowledged. send and recv use streams that only a successful Connect assigns, and
 * CleanUp closes them and the socket.
 */
package com.zenrimex.vipportable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BTHNetwork implements INetwork {
	private BluetoothAdapter m_Adapter = null;
	private BluetoothSocket m_bthsocket = null;
	private InputStream m_ipstream = null;
	private OutputStream m_opstream = null;
	private BluetoothDevice m_bthdevice = null;
	/**
	 * Filled by the constructor and copied into bytes 2 to 9 of the ConnectToHost command.
	 */
	byte[] m_byandroidid = new byte[8];

	public BTHNetwork(Context context) {
		m_Adapter = BluetoothAdapter.getDefaultAdapter();
		String android_id_temp = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The id is left-padded with zeros to 16 characters, cut to 16 and split into two
		// 8-character halves parsed as hex. Bytes 4 to 7 of each half's longToByteArray result
		// fill m_byandroidid. For example, "1a2b" pads to "0000000000001a2b", giving halves 0 and
		// 0x1a2b. A half that is not hex makes parseLong throw NumberFormatException out of the
		// constructor.
		int idlen = android_id_temp.length();
		for (int i = 0; i < 16 - idlen; i++) {
			android_id_temp = "0" + android_id_temp;
		}
		byte[] idbytes1;

		android_id_temp = android_id_temp.substring(0, 16);
		String android_id_temp1 = android_id_temp.substring(0, 8);
		long android_idl = Long.parseLong(android_id_temp1, 16);
		String android_id_temp2 = android_id_temp.substring(8, 16);
		long android_id2 = Long.parseLong(android_id_temp2, 16);
		idbytes1 = HelperClass.longToByteArray(android_idl);
		byte[] idbytes2 = HelperClass.longToByteArray(android_id2);
		for (int i = 0; i < 4; i++) {
			m_byandroidid[i] = idbytes1[i + 4];
			m_byandroidid[i + 4] = idbytes2[i + 4];
		}
	}

	/**
	 * Returns 1 when discovery started and 2 otherwise. The system reports found devices through
	 * broadcasts, not through this value. enable() only begins switching the adapter on, so
	 * discovery requested right after it can fail and yield 2.
	 */
	public int FindHost(Context context) {

		// 开始扫描蓝牙设备
		if (m_Adapter.isEnabled() == false) {
			// Turn on bluetooth
			m_Adapter.enable();
		}
		if (m_Adapter.startDiscovery())
			return 1;    //start scan success!!

		return 2;		//start scan fail
	}

	public boolean ConnectToHost(Context contect, BluetoothDevice bthdevice,
			String szportablename, String szpsw) {
		boolean bret = false;
		// An existing socket is reused as is, so bthdevice is ignored and the handshake repeats on
		// the current connection.
		if (m_bthsocket == null)
			bret = Connect(bthdevice);
		else
			bret = true;
		if (bret) {
			int i = 0;
			// 发送密码+portable名称
			byte[] byname = null;
			byte[] byappver = { 0 };
			int itotalnamelength = 0;
			try {
				// Java's UTF-16 encoder writes a two-byte byte-order mark and then two bytes per
				// character, so the name "PC" becomes 6 bytes.
				byname = szportablename.getBytes("UTF-16");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			PackageManager pm = contect.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo("com.zenrimex.vipportable", 0);
				// If the lookup fails, byappver keeps its single zero byte, so the version field
				// is still sent, with length 1.
				byappver = pi.versionName.getBytes("US-ASCII");
			} catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			byte[] os_info = new byte[8 + Build.VERSION.RELEASE.getBytes().length];
			os_info[0] = 'A';
			os_info[1] = 'n';
			os_info[2] = 'd';
			os_info[3] = 'r';
			os_info[4] = 'o';
			os_info[5] = 'i';
			os_info[6] = 'd';
			os_info[7] = '_';
			for (int scan = 8; scan <= 7 + Build.VERSION.RELEASE.getBytes().length; ++scan) {
				os_info[scan] = Build.VERSION.RELEASE.getBytes()[scan - 8];
			}
			// The layout is a type byte, the byte 2, the 8 id bytes, then the name, app version
			// and OS string, each prefixed by its length. A length-prefixed ASCII password follows
			// when one is given. Lengths are cast to byte, so values above 127 are stored
			// negative. With a 6-byte name, version "1.0" and OS "Android_7.0", the array is 33
			// bytes. With a password it is 34 plus the password length, and the password length
			// byte sits at index 33.
			byte[] bycommand;
			if (szpsw != null) {
				bycommand = new byte[1 + 8 + 1 + byname.length + 1
						+ byappver.length + 1 + os_info.length + 1
						+ szpsw.length() + 1];
				bycommand[0] = 0x11;		//with password
				bycommand[1 + 8 + 1 + byname.length + 1 + byappver.length + 1
						+ os_info.length + 1] = (byte) szpsw.length();
				try {
					byte[] bypsw = szpsw.getBytes("US-ASCII");
					for (int j = 0; j < szpsw.length(); j++) {
						bycommand[j + 1 + 8 + 1 + byname.length + 1
								+ byappver.length + 1 + os_info.length + 2] = bypsw[j];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				bycommand = new byte[1 + 8 + 1 + byname.length + 1
						+ byappver.length + 1 + os_info.length + 1];
				bycommand[0] = 0x12;		//without password
			}
			bycommand[1] = 2;
			bycommand[2] = m_byandroidid[0];
			bycommand[3] = m_byandroidid[1];
			bycommand[4] = m_byandroidid[2];
			bycommand[5] = m_byandroidid[3];
			bycommand[6] = m_byandroidid[4];
			bycommand[7] = m_byandroidid[5];
			bycommand[8] = m_byandroidid[6];
			bycommand[9] = m_byandroidid[7];
			// itotalnamelength is reused as the index of each length byte: 10 for the name, then
			// the slots after the name and after the version.
			itotalnamelength = 1 + 8 + 1;
			bycommand[itotalnamelength] = (byte) byname.length;
			for (i = 0; i < byname.length; i++) {
				bycommand[i + itotalnamelength + 1] = byname[i];
			}
			itotalnamelength = 1 + 8 + 1 + byname.length + 1;
			bycommand[itotalnamelength] = (byte) byappver.length;
			for (i = 0; i < byappver.length; i++) {
				bycommand[i + itotalnamelength + 1] = byappver[i];
			}
			itotalnamelength = 1 + 8 + 1 + byname.length + 1 + byappver.length
					+ 1;
			bycommand[itotalnamelength] = (byte) os_info.length;
			for (i = 0; i < os_info.length; i++) {
				bycommand[i + itotalnamelength + 1] = os_info[i];
			}

			try {
				send(bycommand);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// 得到返回值
			byte[] byret = new byte[1];
			try {
				// At end of stream read returns -1 and leaves byret[0] unchanged, which on this
				// first read means 0.
				recv(byret);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			Intent it = new Intent("com.zenrimex.UpdateHost");
			it.putExtra("connect_status", byret[0]);
			// A copy is broadcast because local broadcasts are delivered later, and the putExtra
			// below must not alter the status the first one carries.
			LocalBroadcastManager.getInstance(contect).sendBroadcast(new Intent(it));
			if (byret[0] == 10 || byret[0] == 9) {
				// 再读一次返回值
				try {
					recv(byret);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				it.putExtra("connect_status", byret[0]);
				LocalBroadcastManager.getInstance(contect).sendBroadcast(it);
			}
			// true only means the status bytes were read. Their value reaches listeners solely
			// through the com.zenrimex.UpdateHost broadcast.
			return true;
		}
		return false;
	}

	public boolean Connect(BluetoothDevice bthdevice) {
		// 连接到host
		int itries = 0;
		boolean bconnected = false;
		Method createRfcommSocket;
		// createRfcommSocket(int) is found by reflection and invoked with channel 1. Any
		// reflection error returns false at once.
		try {
			createRfcommSocket = bthdevice.getClass().getMethod(
					"createRfcommSocket", new Class[] { int.class });
		} catch (SecurityException e2) {
			e2.printStackTrace();
			return false;
		} catch (NoSuchMethodException e2) {
			e2.printStackTrace();
			return false;
		}
		// Each failed connect closes and drops the socket, waits one second and builds a new one.
		// Five failures take about five seconds before returning false.
		while ((!bconnected) && itries < 5) {
			try {
				m_bthsocket = (BluetoothSocket) createRfcommSocket.invoke(
						bthdevice, new Object[] { 1 });
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				return false;
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				return false;
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
				return false;
			}
			try {
				if (m_bthsocket != null) {
					m_bthsocket.connect();
					bconnected = true;
				}
			} catch (IOException e) {
				itries++;

				e.printStackTrace();
				try {
					m_bthsocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				m_bthsocket = null;
				// 等1s
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();

				}
			}
		}
		if (bconnected == false)
			return false;
		try {
			m_ipstream = m_bthsocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			m_opstream = m_bthsocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// m_bthdevice is recorded only after both streams are obtained. ReConnect and
		// GetCurDeviceString rely on it.
		m_bthdevice = bthdevice;
		return true;
	}

	public String GetCurDeviceString() {
		return m_bthdevice.getName() + "(" + m_bthdevice.getAddress() + ")";
	}

	/**
	 * Connect's result is not checked. The return value is ConfirmConnection's: 0 when all frames
	 * are acknowledged, 3 otherwise.
	 */
	public int ReConnect() {
		Connect(m_bthdevice);
		return ConfirmConnection();
	}

	public int ConfirmConnection() {
		// Three steps run in order: the model tagged 0, the manufacturer tagged 1, and "Android_"
		// plus the release tagged 7. The method returns 3 as soon as one step gets no ack of 127.
		byte[] ack = new byte[4];
		ack[0] = 0;
		int iretry = 0;
		byte[] model_info = new byte[1 + Build.MODEL.getBytes().length];
		model_info[0] = 0;
		for (int scan = 1; scan <= Build.MODEL.getBytes().length; ++scan) {
			model_info[scan] = Build.MODEL.getBytes()[scan - 1];
		}
		// Every attempt without an ack of 127 counts as a retry, up to five attempts per step.
		while (ack[0] != 127 && iretry < 5) {
			// Each frame is 1024 bytes: the tagged info from index 0, cut to 1023 bytes, then
			// zeros, then 2 in the last byte. For model "Pixel", bytes 0 to 5 are
			// 0,'P','i','x','e','l', bytes 6 to 1022 are 0 and byte 1023 is 2.
			byte[] resizebuffer = new byte[1024];
			resizebuffer[1023] = 2;

			try {
				if (model_info.length > 1023) {
					for (int i = 0; i < 1023; i++) {
						resizebuffer[i] = model_info[i];
					}
				} else {
					for (int i = 0; i < model_info.length; i++) {
						resizebuffer[i] = model_info[i];
					}
				}
				// A failed send is only logged. The loop still waits for an ack, so the retry is
				// counted at the recv below.
				send(resizebuffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				// Only ack[0] is checked. At end of stream read returns -1 without changing it,
				// which counts as a retry.
				recv(ack);
				if (ack[0] != 127)
					iretry++;
			} catch (IOException e) {
				e.printStackTrace();
				iretry++;
			}
		}
		if (ack[0] != 127) {
			return 3;
		}

		// The reset keeps the previous step's 127 from ending this step's loop before anything is
		// sent.
		ack[0] = 0;
		iretry = 0;
		byte[] manu_info = new byte[1 + Build.MANUFACTURER.getBytes().length];
		manu_info[0] = 1;
		for (int scan = 1; scan <= Build.MANUFACTURER.getBytes().length; ++scan) {
			manu_info[scan] = Build.MANUFACTURER.getBytes()[scan - 1];
		}
		while (ack[0] != 127 && iretry < 5) {
			byte[] resizebuffer = new byte[1024];
			resizebuffer[1023] = 2;

			try {
				if (manu_info.length > 1023) {
					for (int i = 0; i < 1023; i++) {
						resizebuffer[i] = manu_info[i];
					}
				} else {
					for (int i = 0; i < manu_info.length; i++) {
						resizebuffer[i] = manu_info[i];
					}
				}
				send(resizebuffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				recv(ack);
				if (ack[0] != 127)
					iretry++;
			} catch (IOException e) {
				e.printStackTrace();
				iretry++;
			}
		}
		if (ack[0] != 127) {
			return 3;
		}

		ack[0] = 0;
		iretry = 0;
		byte[] os_info = new byte[1 + 8 + Build.VERSION.RELEASE.getBytes().length];
		os_info[0] = 7;
		os_info[1] = 'A';
		os_info[2] = 'n';
		os_info[3] = 'd';
		os_info[4] = 'r';
		os_info[5] = 'o';
		os_info[6] = 'i';
		os_info[7] = 'd';
		os_info[8] = '_';
		for (int scan = 9; scan <= 8 + Build.VERSION.RELEASE.getBytes().length; ++scan) {
			os_info[scan] = Build.VERSION.RELEASE.getBytes()[scan - 9];
		}
		while (ack[0] != 127 && iretry < 5) {
			byte[] resizebuffer = new byte[1024];
			resizebuffer[1023] = 2;

			try {
				if (os_info.length > 1023) {
					for (int i = 0; i < 1023; i++) {
						resizebuffer[i] = os_info[i];
					}
				} else {
					for (int i = 0; i < os_info.length; i++) {
						resizebuffer[i] = os_info[i];
					}
				}
				send(resizebuffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				recv(ack);
				if (ack[0] != 127)
					iretry++;
			} catch (IOException e) {
				e.printStackTrace();
				iretry++;
			}
		}
		if (ack[0] != 127) {
			return 3;
		}

		return 0;
	}

	public Boolean CleanUp() {
		// Streams and socket are closed in this order. Each field is cleared only when its close
		// succeeds, and true is returned in every case.
		if (m_opstream != null) {
			try {
				m_opstream.close();
				m_opstream = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (m_ipstream != null) {
			try {
				m_ipstream.close();
				m_ipstream = null;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (m_bthsocket != null) {
			try {
				m_bthsocket.close();
				m_bthsocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public void stopScan() {
		m_Adapter.cancelDiscovery();
	}

	public boolean IsScanning() {
		return m_Adapter.isDiscovering();
	}

	@Override
	public Boolean send(byte[] data) throws IOException {
		m_opstream.write(data);
		m_opstream.flush();
		return null;
	}

	@Override
	public int recv(byte[] data) throws IOException {
		return m_ipstream.read(data);
	}

	@Override
	public int recv(byte[] data, int offset, int length) throws IOException {
		return m_ipstream.read(data, offset, length);
	}

	@Override
	public Boolean send(byte[] data, int offset, int length) throws IOException {
		m_opstream.write(data, offset, length);
		m_opstream.flush();
		return null;
	}

}
