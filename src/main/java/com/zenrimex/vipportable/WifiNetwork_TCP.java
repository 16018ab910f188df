/*
 * Wraps a TCP socket that is connected when the object is built and moves raw bytes through its
 * streams. Each send writes then flushes at once, and each recv hands straight to the input
 * stream's read, which blocks and returns -1 at end of stream. CleanUp closes output, input, then
 * the socket.
 */
package com.zenrimex.vipportable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiNetwork_TCP implements INetwork {
	private Socket m_socket = null;
	private InputStream m_ipstream = null;
	private OutputStream m_opstream = null;
	
	/**
	 * connect throws IOException if no connection is made within 5000 ms, so a built object holds
	 * a connected socket.
	 */
	public WifiNetwork_TCP(InetAddress inetaddr, int iport) throws IOException{
		m_socket = new Socket();
		m_socket.connect(new InetSocketAddress(inetaddr, iport), 5000);
		m_socket.setReuseAddress(true);
		
		m_ipstream = m_socket.getInputStream();
		m_opstream = m_socket.getOutputStream();
	}
	
	@Override
	public Boolean send(byte[] data) throws IOException {
		m_opstream.write(data);
		m_opstream.flush();
		return null;
	}
	
	@Override
	public Boolean send(byte[] data, int offset, int length) throws IOException {
		m_opstream.write(data, offset, length);
		m_opstream.flush();
		return null;
	}
	
	/**
	 * Writes the first ilen bytes of data, starting at index 0.
	 */
	public Boolean send(byte[] data, int ilen) throws IOException{
		m_opstream.write(data, 0, ilen);
		m_opstream.flush();
		return null;
	}
	
	@Override
	public int recv(byte[] data) throws IOException {
		return m_ipstream.read(data);
	}
	
	@Override
	public Boolean CleanUp() {
		// A failing close is only printed, and the closes after it in this block are then skipped.
		try {
			m_opstream.close();
			m_ipstream.close();
			m_socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int recv(byte[] data, int offset, int length) throws IOException {
		return m_ipstream.read(data, offset, length);
	}
}
