/*
 * Builds three-byte media, browser and application key reports and writes them to the shared
 * static connection ConnectionMaintainService.m_inet. Byte 0 is set to 13 by the constructor, and
 * bytes 1 and 2 are bit fields with one bit per key. Most methods send a press report with their
 * bit set and then, at once, a release report with both bytes zero. VolumeUp and VolumeDown send
 * only one of the two, chosen by their flag, so a press must be followed by a second call with
 * false. Each send is skipped while m_inet is null, and an IOException is printed and dropped, so
 * callers never learn that a send failed.
 */
package com.zenrimex.devices;

import com.zenrimex.vipportable.ConnectionMaintainService;

import java.io.IOException;

public class ZenrimexConsumerDevice {
	/**
	 * One buffer reused by every method and sent as it stands; every method leaves byte 2 at zero,
	 * and byte 1 at zero except after a pressed VolumeUp or VolumeDown.
	 */
	private byte[] m_data = new byte[3];

	/**
	 * No method writes byte 0 again, so it stays 13 for the object's life.
	 */
	public ZenrimexConsumerDevice() {
		m_data[0] = 13;
		m_data[1] = 0x00;
		m_data[2] = 0x00;
	}

	/**
	 * Bit 0x01 of byte 1. Each of the two sends checks m_inet on its own, so if the connection
	 * changes between them, only one of the two reports may go out.
	 */
	public void Mute() {
		m_data[1] = 0x01;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Release report with no key bits set.
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends only a press (bit 0x02 of byte 1) when bdown is true, or only a release when it is
	 * false; the pressed bit stays in the buffer until a later call clears byte 1.
	 */
	public void VolumeUp(boolean bdown) {
		if(bdown){
			m_data[1] = 0x02;
			m_data[2] = 0x00;
			if (ConnectionMaintainService.m_inet != null) {

				try {
					ConnectionMaintainService.m_inet.send(m_data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			// The release clears every key bit, not just 0x02, so it also ends a held volume-down
			// press.
			m_data[1] = 0x00;
			m_data[2] = 0x00;
			if (ConnectionMaintainService.m_inet != null) {

				try {
					ConnectionMaintainService.m_inet.send(m_data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Same press/release split as VolumeUp, using bit 0x04 of byte 1.
	 */
	public void VolumeDown(boolean bdown) {
		if(bdown){
			m_data[1] = 0x04;
			m_data[2] = 0x00;
			if (ConnectionMaintainService.m_inet != null) {

				try {
					ConnectionMaintainService.m_inet.send(m_data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			m_data[1] = 0x00;
			m_data[2] = 0x00;
			if (ConnectionMaintainService.m_inet != null) {

				try {
					ConnectionMaintainService.m_inet.send(m_data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Bits 0x08, 0x10, 0x20 and 0x40 of byte 1 serve PlayPause, Stop, PreviousTrack and NextTrack;
	 * each sends a press followed by a release.
	 */
	public void PlayPause() {
		m_data[1] = 0x08;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void Stop() {
		m_data[1] = 0x10;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void PreviousTrack() {
		m_data[1] = 0x20;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void NextTrack() {
		m_data[1] = 0x40;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void Mail() {
		// The compound |= narrows to byte implicitly, whereas assigning 128 directly would need a
		// cast, so byte 1 becomes 0x80 (-128). Because it ORs rather than assigns, a bit left by a
		// pressed VolumeUp (0x02) goes out too, giving 0x82.
		m_data[1] |= 0x80;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * From here the key bits move to byte 2 with byte 1 cleared: 0x01 Calculator, 0x02 WWWSearch,
	 * 0x04 WWWHome, 0x08 WWWFavorites, 0x10 WWWRefresh, 0x20 WWWStop, 0x40 WWWForward.
	 */
	public void Calculator() {
		m_data[1] = 0x00;
		m_data[2] = 0x01;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWSearch() {
		m_data[1] = 0x00;
		m_data[2] = 0x02;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWHome() {
		m_data[1] = 0x00;
		m_data[2] = 0x04;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWFavorites() {
		m_data[1] = 0x00;
		m_data[2] = 0x08;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWRefresh() {
		m_data[1] = 0x00;
		m_data[2] = 0x10;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWStop() {
		m_data[1] = 0x00;
		m_data[2] = 0x20;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWForward() {
		m_data[1] = 0x00;
		m_data[2] = 0x40;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void WWWBack() {
		m_data[1] = 0x00;
		// As in Mail, |= stores 0x80 without a cast; byte 2 is always zero on entry, so the report
		// carries exactly 0x80 there.
		m_data[2] |= 0x80;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a press built from the input, then a release. Byte 1 is replaced by value0 while
	 * value1 is ORed into byte 2; since byte 2 is zero on entry, the OR yields value1 itself. For
	 * example, value0 0x00 with value1 0x04 sends the same press as WWWHome.
	 */
	public void sendInput(ConsumerDeviceInput input){
		m_data[1] = input.value0;
		m_data[2] |= input.value1;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		m_data[1] = 0x00;
		m_data[2] = 0x00;
		if (ConnectionMaintainService.m_inet != null) {

			try {
				ConnectionMaintainService.m_inet.send(m_data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
