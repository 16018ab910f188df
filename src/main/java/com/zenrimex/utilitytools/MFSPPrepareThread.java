package com.zenrimex.utilitytools;

import android.os.Handler;
import android.os.Message;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.SocketConnection;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.network.UdpConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Asks the host to open a file-transfer channel over the current link. It then posts m_imessage
 * with arg1 = 1 when the host answered 0x04 and the channel opened, else 0.
 */
public class MFSPPrepareThread extends Thread {
	private MFSP m_mfsp = null;
	private Handler m_handler = null;
	private int m_imessage;
	public MFSPPrepareThread(int imessage, Handler handler)
	{
		m_imessage = imessage;
		m_handler = handler;
	}
	
	/**
	 * Null until run has finished and the host accepted.
	 */
	public MFSP GetMFSP()
	{
		return m_mfsp;
	}
	public void run()
	{
		boolean bhostready = false;
		int itries = 0;
		// Starts at 0, so a read that never fills it cannot look like a ready reply.
		byte[] brecvdata = new byte[]{0};
		byte[] bcommand = new byte[2];
		bcommand[0] = 0x0C;
		if(ConnectionMaintainService.Companion.getConnectionType()==1){	//type is wifi
			UdpConnection udp = ConnectionMaintainService.Companion.getUdpNetwork();
			bcommand[1] = 0x03;	//tell the host to get ready
			udp.setTimeout(1000);
			// Resends the request after each 1 s receive timeout. Every failed attempt counts toward
			// the limit.
			while(true)
			{
				try{
					((NetworkConnection) udp).write(bcommand);
				}
				catch(java.io.IOException e){
					e.printStackTrace();
				}
				
				try
				{
					udp.readAvailable(brecvdata);
				}
				catch(SocketTimeoutException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

				if(brecvdata[0] == 0x04)
				{
					bhostready = true;
					break;
				}
				//give up after 5 attempts
				itries ++;
				if(itries >= 5)
					break;
			}
			
			if(bhostready)
			{
				try {
					// The data channel is TCP to the host that answered over UDP.
					m_mfsp = new MFSP(new SocketConnection(udp.getConnectedServer().getInetAddress(),
							28452));
				} catch (IOException e) {
					e.printStackTrace();
					bhostready = false;
				}	
			}
		}
		else{	//type is bluetooth
			// Bluetooth gets a single try with no retry.
			bcommand[1] = 0x02;
			try {
				ConnectionMaintainService.Companion.getBluetoothNetwork().write(bcommand);
				ConnectionMaintainService.Companion.getBluetoothNetwork().readAvailable(brecvdata);			
				if(brecvdata[0]==0x04){
					bhostready = true;
					m_mfsp = new MFSP(ConnectionMaintainService.Companion.getBluetoothNetwork());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		Message msg = new Message();
		msg.what = m_imessage;
		if(bhostready)
			msg.arg1 = 1;
		else
			msg.arg1 = 0;
		m_handler.sendMessage(msg);
	}
}
