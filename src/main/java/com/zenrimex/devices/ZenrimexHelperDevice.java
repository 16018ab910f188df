/*
 * Sends two-byte command reports through ConnectionMaintainService.m_inet: byte 0 is fixed at 15,
 * and byte 1 holds a command number rather than a bit flag, 1 to 7 for the named methods. Each
 * method writes its number and sends a single report with no release step. Sends are skipped while
 * m_inet is null, and IOExceptions are only printed.
 */
package com.zenrimex.devices;

import com.zenrimex.vipportable.ConnectionMaintainService;

import java.io.IOException;

public class ZenrimexHelperDevice {
	/**
	 * Byte 1 keeps the last command sent; the next call overwrites it rather than clearing it.
	 */
	private byte[] m_data = new byte[2];

	public ZenrimexHelperDevice() {
		m_data[0] = 15;
		m_data[1] = 0;
	}

	public void LaunchMycomputer() {
		m_data[1] = 0x01;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void LaunchMediaplayer() {
		m_data[1] = 0x02;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void LaunchCacl() {
		m_data[1] = 0x07;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void LaunchExcel() {
		m_data[1] = 0x03;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void Reboot() {
		m_data[1] = 0x04;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void PowerOff() {
		m_data[1] = 0x05;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void SystemSleep() {
		m_data[1] = 0x06;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies input.value into byte 1 without checking it, so any command number can be sent, not
	 * only the ones the named methods use.
	 */
	public void sendInput(HelperDeviceInput input){
		m_data[1] = input.value;
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
