/*
 * Implements INetwork over UDP to find a host on the Wi-Fi subnet, connect to it and then exchange
 * datagrams with it. The constructor opens an unbound send socket and a receive socket bound to
 * the given port, builds an 8-byte device id from the Android ID, and starts a SendThread.
 * FindHost broadcasts a discovery command and relays each reply as a HostInfo local broadcast
 * until StopScan is called. ConnectToHost sends a connect command to the chosen host and stores
 * the host's address in m_addr when it accepts. After that, send queues copies under m_Lock for
 * SendThread to deliver to m_addr, while recv reads the receive socket directly.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class WifiNetwork_UDP implements INetwork {
	/**
	 * Stays null until ConnectToHost gets reply 0x6; while null SendThread delivers nothing and
	 * GetHostInfo/GetHostIP throw.
	 */
	public InetAddress m_addr = null; // 服务器ip地址
	public String m_hostname = null; // 服务名
	private DatagramSocket m_udpSendSocket = null;
	/**
	 * Monitor guarding m_lidata: send adds and notifies under it, SendThread waits on it and
	 * drains under it.
	 */
	private final Object m_Lock = new Object();
	private DatagramSocket m_udpRecvSocket = null;
	/**
	 * Pending outgoing payloads, each a private copy, in send order.
	 */
	private ArrayList<byte[]> m_lidata = new ArrayList<byte[]>();
	/**
	 * Set only by StopScan and never cleared here, so a later FindHost call returns 0 without
	 * broadcasting.
	 */
	private boolean m_bstopscan = false;
	/**
	 * Replaced by the constructor's port, which is both the receive bind port and the destination
	 * port for every send.
	 */
	private int m_iport = 28451;
	/**
	 * Filled by the constructor and copied into bytes 2 to 9 of the discovery and connect
	 * commands.
	 */
	byte[] m_byandroidid = new byte[8];
	
	/**
	 * Delivery loop: sleeps on m_Lock until send notifies, then sends every queued payload to
	 * m_addr:m_iport in order and clears the queue.
	 */
	public class SendThread extends Thread {
		@Override
		public void run() {
			while(true)
			{
				try {
					synchronized(m_Lock) {
					   	m_Lock.wait();
						try {
							if (m_addr != null  && m_udpSendSocket != null) {
								for (int i = 0 ; i < m_lidata.size(); i++) 
								{
									DatagramPacket ouputpacket = new DatagramPacket(m_lidata.get(i),m_lidata.get(i).length,
				  							m_addr,m_iport);
									m_udpSendSocket.send(ouputpacket);
								}
								// Clearing happens only inside the m_addr check, so payloads
								// queued before a connection stay queued and go out on the first
								// wake after m_addr is set.
								m_lidata.clear();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
				   	}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} //end of run()
	} //end of class SendThread

	/**
	 * Affects recv, FindHost and ConfirmConnection; ConnectToHost puts it back to 1000 ms.
	 */
	public void setRecvTimeout(int timeout) {
		if (m_udpRecvSocket != null) {
			try {
				m_udpRecvSocket.setSoTimeout(timeout);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	public String GetHostInfo() {
		// InetAddress.toString gives "host/address"; for an address taken from a received packet
		// the host part is empty, so substring(1) drops the leading slash.
		return m_hostname + "(" + m_addr.toString().substring(1) + ")";
	}

	public String GetHostIP() {
		return m_addr.toString().substring(1);
	}

	private String intToIP(int ipAddress) {
		int b1 = (ipAddress) & 0xff;
		int b2 = (ipAddress >> 8) & 0xff;
		int b3 = (ipAddress >> 16) & 0xff;
		int b4 = (ipAddress >> 24) & 0xff;

		String ip = b1 + "." + b2 + "." + b3 + "." + b4;
		return ip;
	}

	private InetAddress getBroadcastAddress(Context context)
			throws IOException {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			return null;// 也许，这里应该返回一个默认的地址
		}

		int netmask = dhcp.netmask;
		if (dhcp.netmask == 0)
			netmask = 0x00FFFFFF; // 没有子网掩码时使用 255.255.255.0
		else
			netmask = dhcp.netmask;

		int broadcast = (dhcp.ipAddress & netmask) | ~netmask;
		byte[] quads = new byte[4];
		// Emits the low byte first, which is the first octet in this byte order.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return InetAddress.getByAddress(quads);
	}

	/**
	 * Each round broadcasts one discovery command, then reads replies until a receive timeout,
	 * then broadcasts again; returns 0 once StopScan takes effect, or 3 on any other receive
	 * error.
	 */
	public int FindHost(final Context context) {
		byte[] bycommand = { 0x10, 0x1, m_byandroidid[0], m_byandroidid[1],
				m_byandroidid[2], m_byandroidid[3], m_byandroidid[4],
				m_byandroidid[5], m_byandroidid[6], m_byandroidid[7] };
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		int ipAddr = wifiinfo.getIpAddress();
		// The receive socket listens on the same port the broadcast targets, so the device's own
		// broadcast comes back and is skipped by comparing with this address.
		final String szlocalip = intToIP(ipAddr);

		while (!m_bstopscan) {
			try {
				DatagramPacket dgPacket = new DatagramPacket(bycommand,
						bycommand.length, getBroadcastAddress(context), m_iport);
				m_udpSendSocket.send(dgPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}

			while ((m_udpSendSocket != null) && (m_udpRecvSocket != null)) {
				try {
					// Each reply is read into a fresh 259-byte buffer; longer datagrams are cut to
					// that size by DatagramPacket.
					byte[] byhostinfo = new byte[259];
					DatagramPacket inputpacket = new DatagramPacket(byhostinfo,
							byhostinfo.length);
					m_udpRecvSocket.receive(inputpacket);
					if (inputpacket.getAddress().getHostAddress()
							.compareTo(szlocalip) == 0) {
						continue;
					}
					HostInfo hinfo = HostInfo.FromStream(byhostinfo, inputpacket
							.getAddress().getHostAddress());
					Intent it = new Intent("com.zenrimex.UpdateHost");
					it.putExtra("hostinfo", hinfo);
					LocalBroadcastManager.getInstance(context).sendBroadcast(it);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					e.printStackTrace();
					return 3;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Throws if the port cannot be bound or created; the receive timeout starts at 1000 ms.
	 */
	public WifiNetwork_UDP(Context context, int port) throws SocketException, UnknownHostException{
		if (m_udpSendSocket == null) {
			m_udpSendSocket = new DatagramSocket();
		}
		
		if (m_udpRecvSocket == null) {
			// Created unbound (null address) so setReuseAddress can take effect before bind.
			m_udpRecvSocket = new DatagramSocket(null);
			m_udpRecvSocket.setReuseAddress(true);
			m_udpRecvSocket.bind(new InetSocketAddress(port));
			m_udpRecvSocket.setSoTimeout(1000);
		}

		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Left-pads the id with zeros to 16 hex digits, e.g. "abc" becomes "0000000000000abc";
		// longer ids are cut to 16 by substring, and non-hex digits make parseLong throw
		// NumberFormatException out of the constructor.
		int idlen = android_id.length();
		for (int i = 0; i < 16 - idlen; i++) 
			android_id = "0" + android_id;

		String android_id_sub = android_id.substring(0, 16);
		long android_idl = Long.parseLong(android_id_sub.substring(0, 8), 16);
		long android_id2 = Long.parseLong(android_id_sub.substring(8, 16), 16);

		byte[] idbytes1 = HelperClass.longToByteArray((long) android_idl);
		byte[] idbytes2 = HelperClass.longToByteArray((long) android_id2);
		// Takes elements 4 to 7 of each helper array: the first half fills m_byandroidid[0..3] and
		// the second half fills [4..7].
		for (int i = 0; i < 4; i++) {
			m_byandroidid[i] = idbytes1[i + 4];
			m_byandroidid[i + 4] = idbytes2[i + 4];
		}

		m_iport = port;
		
		SendThread sthread = new SendThread();
		sthread.start();
	}
	
	@Override
	public Boolean send(byte[] data) throws IOException {
		synchronized(m_Lock) {
			byte[] ndata = data.clone();
			m_lidata.add(ndata);
			m_Lock.notify();
		}
		return true;
	}
	
	@Override
	public Boolean send(byte[] data, int offset, int length) throws IOException {
		return null;
	}
	
	/**
	 * Queues a copy of the first ilen bytes; ilen larger than data.length makes arraycopy throw.
	 */
	public Boolean send(byte[] data, int ilen) throws IOException{
		synchronized(m_Lock) {
			byte[] ndata = new byte[ilen];
			System.arraycopy(data, 0, ndata, 0, ilen);
			m_lidata.add(ndata);
			m_Lock.notify();
		}
		return true;
	}
	
	@Override
	public int recv(byte[] data) throws IOException {
		int irecv = 0;
		if (m_udpRecvSocket != null) {
			DatagramPacket inputpacket = new DatagramPacket(data,data.length);
			m_udpRecvSocket.receive(inputpacket);
			irecv = inputpacket.getLength();
		}
		return irecv;
	}

	@Override
	public Boolean CleanUp() {
		if (m_udpSendSocket != null) {
			m_udpSendSocket.close();
		}

		if (m_udpRecvSocket != null) {
			m_udpRecvSocket.close();
		}
		return true;
	}

	/**
	 * Runs three steps in order, each sending a 1024-byte frame (tag byte, payload, last byte
	 * 0x01) through the send queue and waiting for a reply whose first byte is 0x7F; returns 3 if
	 * any step fails, 0 if all succeed. It relies on m_addr already being set by ConnectToHost.
	 */
	public int ConfirmConnection() {
		int nret = 0;
		byte[] backinfo = new byte[4];
		int iretry = 0;
		backinfo[0] = 0x00;
		byte[] model_info = new byte[Build.MODEL.getBytes().length + 1];//手机型号
		model_info[0] = 0x00;
		for (int i = 1 ; i <= Build.MODEL.getBytes().length ; i++)
		{
			model_info[i] = Build.MODEL.getBytes()[i - 1];
		}
		
		byte[] resizebuffer = new byte[1024];
		resizebuffer[1023] = (byte)0x01;
		// Payloads longer than 1023 bytes are cut there so the final marker byte at 1023 is not
		// overwritten.
		if (model_info.length > 1023)
		{
			for (int i = 0 ; i < 1023 ; i++)
			{
				resizebuffer[i] = model_info[i];
			}					
		}
		else
		{
			for (int i = 0 ; i < model_info.length ; i ++)
			{
				resizebuffer[i] = model_info[i];
			}
		}
		
		//重试5次，如果不成功则表示失败
		while(backinfo[0] != 0x7F  && iretry < 5)
		{
			try {
				send(resizebuffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				recv(backinfo);
			} catch (IOException e) {
				e.printStackTrace();
				iretry++;//出现异常，有可能rcv超时处理，此时要累加iretry并循环
				continue;
			}			
		}
		
		if (backinfo[0] != 0x7F){
			return 3;
		}
		else
		{
			// Reset so the next step waits for its own 0x7F and gets a fresh five tries.
			backinfo[0] = 0x00;
			iretry = 0;
		}
		
		byte[] manu_info = new byte[Build.MANUFACTURER.getBytes().length + 1];//手机厂商
		manu_info[0] = 0x01;
		for (int i = 1 ; i <= Build.MANUFACTURER.getBytes().length ; i++)
		{
			manu_info[i] = Build.MANUFACTURER.getBytes()[i - 1];
		}
				
		resizebuffer[1023] = (byte)0x01;
		if (manu_info.length > 1023)
		{
			for (int i = 0 ; i < 1023 ; i++)
			{
				resizebuffer[i] = manu_info[i];
			}					
		}
		else
		{
			for (int i = 0 ; i < manu_info.length ; i ++)
			{
				resizebuffer[i] = manu_info[i];
			}
		}
		
		//重试5次，如果不成功则表示失败
		while(backinfo[0] != 0x7F && iretry < 5)
		{
			try {
				send(resizebuffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				recv(backinfo);
			} catch (IOException e) {
				e.printStackTrace();
				iretry ++;//出现异常，有可能rcv超时处理，此时要累加iretry并循环
				continue;
			}			
		}
		
		if (backinfo[0] != 0x7F){
			return 3;
		}
		else
		{
			backinfo[0] = 0x00;
			iretry = 0;
		}
		
		// Tag 0x07, then a fixed 8-byte prefix, then the release string.
		byte[] os_info = new byte[Build.VERSION.RELEASE.getBytes().length + 9];//系统版本
		os_info[0] = 0x07;
		os_info[1] = 0x41;
		os_info[2] = 0x6e;
		os_info[3] = 0x64;
		os_info[4] = 0x72;
		os_info[5] = 0x6f;
		os_info[6] = 0x69;
		os_info[7] = 0x64;
		os_info[8] = 0x5f;
		for (int i = 9 ; i <= Build.VERSION.RELEASE.getBytes().length + 8 ; i++)
		{
			os_info[i] = Build.VERSION.RELEASE.getBytes()[i - 9];
		}
				
		resizebuffer[1023] = (byte)0x01;
		if (os_info.length > 1023)
		{
			for (int i = 0 ; i < 1023 ; i++)
			{
				resizebuffer[i] = os_info[i];
			}					
		}
		else
		{
			for (int i = 0 ; i < os_info.length ; i ++)
			{
				resizebuffer[i] = os_info[i];
			}
		}
		
		//重试5次，如果不成功则表示失败
		while(backinfo[0] != 0x7F && iretry < 5)
		{
			try {
				send(resizebuffer);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			try {
				recv(backinfo);
			} catch (IOException e) {
				e.printStackTrace();
				iretry ++;//出现异常，有可能rcv超时处理，此时要累加iretry并循环
				continue;
			}	
		}
		
		if (backinfo[0] != 0x7F)
			return 3;
		
		return nret;
	}

	// 将点分ip地址转换为字节
	public static Boolean IPStringToBytes(String strip, byte[] byip) {
		if (byip.length != 4) {
			return false;
		}

		{
			String[] stripsarray = strip.split("\\.");
			if (stripsarray.length == 4) {
				for (int i = 0; i < 4; i++) {
					if (Integer.parseInt(stripsarray[i]) > 255
							|| Integer.parseInt(stripsarray[i]) < 0)
						return false;
				}
				byip[0] = (byte) Integer.parseInt(stripsarray[0]);
				byip[1] = (byte) Integer.parseInt(stripsarray[1]);
				byip[2] = (byte) Integer.parseInt(stripsarray[2]);
				byip[3] = (byte) Integer.parseInt(stripsarray[3]);

				return true;
			}
		}
		return false;
	}

	@Override
	public int recv(byte[] data, int offset, int length) {

		return 0;
	}

	/**
	 * FindHost checks the flag only between rounds, so it stops after the current listening loop
	 * times out.
	 */
	public void StopScan() {
		m_bstopscan = true;
	}
	
	boolean IsConnectionFeedback(byte bfb) {
		switch (bfb) {
		case 0x6://接受连接
		case 0x7://连接人数超过允许值
		case 0x8://拒绝来自黑名单的设备
		case 0x9://不能接受版本不同的连接(手机端与PC端版本不一致)
		case 0xa://来自不同地区的链接不允许
		case 0xb://密码不匹配
		case 0xc://手机超时没有发送密码
		case 0xd://同时有两个及以上设备在连接，只能排队
		case 0xe://未知错误。
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns true once any feedback code other than 0x9 or 0xa arrives from the host, so true
	 * does not by itself mean accepted; only reply 0x6 sets m_addr.
	 */
	public boolean ConnectToHost(Context contect, HostInfo hi,
			String szportablename, String szpsw) {
		try {
			m_udpRecvSocket.setSoTimeout(1000);
		} catch (SocketException e2) {
			e2.printStackTrace();
		}
        
		byte[] byname = null;
        try {
        	byname = szportablename.getBytes("UTF-16");
        } catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return false;
		}

		// Falls back to a single zero byte when the package lookup or encoding fails.
		byte[] byappver = {0};
        PackageManager pm = contect.getPackageManager();
        try {
        	PackageInfo pi = pm.getPackageInfo("com.zenrimex.vipportable", 0);
        	String versionname = pi.versionName;
        	byappver = versionname.getBytes("US-ASCII");
        }catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        byte[] os_info = new byte[Build.VERSION.RELEASE.getBytes().length + 8];//系统版本
		os_info[0] = 0x41;
		os_info[1] = 0x6e;
		os_info[2] = 0x64;
		os_info[3] = 0x72;
		os_info[4] = 0x6f;
		os_info[5] = 0x69;
		os_info[6] = 0x64;
		os_info[7] = 0x5f;
		for (int i = 8 ; i <= Build.VERSION.RELEASE.getBytes().length + 7 ; i++)
		{
			os_info[i] = Build.VERSION.RELEASE.getBytes()[i - 8];
		}
		
		// Layout: [0] 0x12 without or 0x11 with password, [1] 0x1, [2..9] id, then length-prefixed
		// name, version and OS fields, then an optional length-prefixed password. For name "A"
		// (UTF-16 with byte-order mark, 4 bytes), version "1.0" and release "9": [10]=4, [15]=3,
		// [19]=9, 29 bytes in all.
		byte[] bycommand;
		if (szpsw == null) {
			bycommand = new byte[11 + byname.length + byappver.length + 1 + os_info.length + 1];
			bycommand[0] = 0x12;
		} else {
			bycommand = new byte[11 + byname.length + byappver.length + 1 + os_info.length + 1 + szpsw.length() + 1];
			bycommand[0] = 0x11;

			bycommand[11 + byname.length + byappver.length + 1 + os_info.length + 1] 
					= (byte) szpsw.length();

			try {
				byte[] bypsw = szpsw.getBytes("US-ASCII");
				for (int i = 0; i < szpsw.length(); i++)
					bycommand[11 + byname.length + i + byappver.length + 1 + os_info.length + 2] = bypsw[i];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} // end of else

		bycommand[1] = 0x1;
		bycommand[2] = m_byandroidid[0];
		bycommand[3] = m_byandroidid[1];
		bycommand[4] = m_byandroidid[2];
		bycommand[5] = m_byandroidid[3];
		bycommand[6] = m_byandroidid[4];
		bycommand[7] = m_byandroidid[5];
		bycommand[8] = m_byandroidid[6];
		bycommand[9] = m_byandroidid[7];

		bycommand[10] = (byte)byname.length;
		System.arraycopy(byname, 0, bycommand, 11, byname.length);
		
		bycommand[11 + byname.length] = (byte)byappver.length;
		for (int i = 0; i < byappver.length; i++)
			bycommand[11 + byname.length + i + 1] = byappver[i];
		
		bycommand[11 + byname.length + 1 + byappver.length] = (byte)os_info.length;
		for (int i = 0; i < os_info.length; i++)
			bycommand[11 + byname.length + i + 1 + 1 + byappver.length] = os_info[i];

		byte[] byret = new byte[1];
		boolean isConnectionFeedback;
		int iretry = 0;
		
		// 重发直到收到连接反馈（版本或地区不符时继续重发），最多超时5次
		do {
			// Reset so a timeout or ignored reply leaves 0, which is not feedback and keeps the
			// loop going.
			byret[0] = 0;
			DatagramPacket dgPacket = null;
			try {
				dgPacket = new DatagramPacket(bycommand, bycommand.length,
						InetAddress.getByName(hi.m_szaddr), m_iport);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}

			try {
				m_udpSendSocket.send(dgPacket);
			} catch (IOException e) {
				e.printStackTrace();
				// A send failure is treated as code 0xe, which counts as feedback and ends the
				// loop.
				byret[0] = 0xe;
			}

			DatagramPacket inputpacket = new DatagramPacket(byret, byret.length);

			try {
				m_udpRecvSocket.receive(inputpacket);
				if (!dgPacket.getAddress().equals(inputpacket.getAddress())) {
					// 忽略来自其他地址的回复
					byret[0] = 0;
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				iretry++;
			} catch (IOException e) {
				e.printStackTrace();
				byret[0] = 0xe;
			}

			if (byret[0] == 0x6) {
				m_addr = inputpacket.getAddress();
			}

			// Every feedback code is broadcast, so listeners see 0x9 and 0xa replies even though
			// they cause a resend.
			isConnectionFeedback = IsConnectionFeedback(byret[0]);
			if (isConnectionFeedback) {
				Intent it = new Intent("com.zenrimex.UpdateHost");
				it.putExtra("connect_status", byret[0]);
				LocalBroadcastManager.getInstance(contect).sendBroadcast(it);
			}
		} while (((byret[0] == 0xa) || byret[0] == 0x9 || !isConnectionFeedback) && iretry < 5);

		// Only timeouts raise iretry, so after five timeouts, or a final 0x9 or 0xa reply, the
		// method reports failure.
		if ((byret[0] == 0xa) || byret[0] == 0x9 || !isConnectionFeedback) {
			return false;
		}

		return true;
	}
}
