/*
 * Keeps a 14-byte gamepad report in memory and sends it whole through
 * ConnectionMaintainService.m_inet. The change methods only edit fields of the buffer, and nothing
 * leaves until SendData runs, so several edits can go out in one report. sendInput routes one
 * GamepadInput to the matching change method, sends unless the action is ACTION_PAUSE, and may
 * then sleep 80 ms. runScript parses a text script on a new thread and feeds each step to
 * sendInput, sharing the buffer with any other caller.
 */
package com.zenrimex.devices;

import android.util.Log;

import com.zenrimex.vipportable.ConnectionMaintainService;

import java.io.IOException;

public class ZenrimexGamePad {
	/**
	 * Byte 0 is fixed at 5. Byte 1 holds the POV, bytes 2–3 hold sixteen button bits and bytes 4–5
	 * the triggers. Bytes 6–13 hold four 16-bit stick axes stored low byte first.
	 */
	private byte[] m_gpdata;
	/**
	 * When true, sendInput sleeps 80 ms after each input, which spaces out a script's presses and
	 * releases.
	 */
	public boolean simulateHumanInput = false;
	private static final int DATALENGTH = 14;
	private static final int POV_POS = 1;
	private static final int BUTTON_POS = 2;
	private static final int LEFTTRIGER_POS = 4;
	private static final int RIGHTTRIGER_POS = 5;
	private static final int LEFTJOYSTICK_X_POS = 6;
	private static final int LEFTJOYSTICK_Y_POS = 8;
	private static final int RIGHTJOYSTICK_X_POS = 10;
	private static final int RIGHTJOYSTICK_Y_POS = 12;

	public ZenrimexGamePad() {
		m_gpdata = new byte[DATALENGTH];
		for (int i = 0; i < DATALENGTH; i++) {
			m_gpdata[i] = 0;
		}
		m_gpdata[0] = 5;
		// Triggers rest at -128 (0x80) rather than 0; Reset writes the same values.
		m_gpdata[LEFTTRIGER_POS] = (byte) -128;
		m_gpdata[RIGHTTRIGER_POS] = (byte) -128;
	}

	public void POVChange(byte bData) {
		m_gpdata[POV_POS] = bData;
	}

	/**
	 * IDs 0–7 set or clear a bit in byte 2, and IDs 8–15 a bit in byte 3; for example, ID 10 maps
	 * to bit 0x04 of byte 3. A larger ID can shift the bit out of the low 8 bits: ID 16 gives 1 <<
	 * 8 = 256, which the byte cast turns into 0, so nothing changes.
	 */
	public void ButtonStateChange(int iButtonID, boolean bState) {
		int ipos = BUTTON_POS;
		byte st;
		if (bState) {
			if (iButtonID < 8) {
				st = (byte) (0x01 << iButtonID);
				m_gpdata[ipos] |= st;
			} else {
				iButtonID -= 8;
				st = (byte) (0x01 << iButtonID);
				m_gpdata[++ipos] |= st;
			}
		} else {
			if (iButtonID < 8) {
				st = (byte) (0x01 << iButtonID);
				// XOR with all ones inverts the mask, for example 0x04 becomes 0xFB, so the AND
				// clears only this button's bit.
				st ^= 0xffffffff;
				m_gpdata[ipos] &= st;
			} else {
				iButtonID -= 8;
				st = (byte) (0x01 << iButtonID);
				st ^= 0xffffffff;
				m_gpdata[++ipos] &= st;
			}
		}
	}

	public void LeftTriggerChange(byte bData) {
		m_gpdata[LEFTTRIGER_POS] = bData;
	}

	public void RightTriggerChange(byte bData) {
		m_gpdata[RIGHTTRIGER_POS] = bData;
	}

	public void LeftJoystickXChange(short sData) {
		// sData is promoted to int; shifting left and then arithmetically right by 8 and casting
		// keeps only the low 8 bits, which are stored first, followed by the high byte. Example:
		// 0x1234 stores 0x34 then 0x12, and -1 stores 0xFF, 0xFF.
		byte by = (byte) (sData << 8 >> 8);
		m_gpdata[LEFTJOYSTICK_X_POS] = by;
		by = (byte) (sData >> 8);
		m_gpdata[LEFTJOYSTICK_X_POS + 1] = by;
	}

	/**
	 * The other axes use the same low-byte-first split at their own offsets.
	 */
	public void LeftJoystickYChange(short sData) {
		byte by = (byte) (sData << 8 >> 8);
		m_gpdata[LEFTJOYSTICK_Y_POS] = by;
		by = (byte) (sData >> 8);
		m_gpdata[LEFTJOYSTICK_Y_POS + 1] = by;
	}

	public void RightJoystickXChange(short sData) {
		byte by = (byte) (sData << 8 >> 8);
		m_gpdata[RIGHTJOYSTICK_X_POS] = by;
		by = (byte) (sData >> 8);
		m_gpdata[RIGHTJOYSTICK_X_POS + 1] = by;
	}

	public void RightJoystickYChange(short sData) {
		byte by = (byte) (sData << 8 >> 8);
		m_gpdata[RIGHTJOYSTICK_Y_POS] = by;
		by = (byte) (sData >> 8);
		m_gpdata[RIGHTJOYSTICK_Y_POS + 1] = by;
	}

	/**
	 * Restores the constructor's state but does not send it; SendData must follow for the neutral
	 * state to be reported.
	 */
	public void Reset() {
		for (int i = 0; i < DATALENGTH; i++) {

			m_gpdata[i] = 0;
		}
		m_gpdata[0] = 5;
		m_gpdata[LEFTTRIGER_POS] = (byte) -128;
		m_gpdata[RIGHTTRIGER_POS] = (byte) -128;
	}

	public void SendData() {
		if (ConnectionMaintainService.m_inet != null) {
			try {
				ConnectionMaintainService.m_inet.send(m_gpdata);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendInput(GamepadInput input){

		// Values are narrowed by cast: POV and triggers keep the low 8 bits and axes the low 16. A
		// button input whose action is neither down nor up changes nothing.
		switch (input.type){
			case GamepadInput.KEY_TYPE_POV:
				POVChange((byte)input.value);
				break;
			case GamepadInput.KEY_TYPE_BUTTON:
				if(input.action == Input.ACTION_DOWN){
					ButtonStateChange(input.value,true);
				}else if(input.action == Input.ACTION_UP){
					ButtonStateChange(input.value,false);
				}
				break;
			case GamepadInput.KEY_TYPE_LEFTTRIGER:
				LeftTriggerChange((byte)input.value);
				break;
			case GamepadInput.KEY_TYPE_RIGHTTRIGER:
				RightTriggerChange((byte) input.value);
				break;
			case GamepadInput.KEY_TYPE_LEFTJOYSTICK_X:
				LeftJoystickXChange((short)input.value);
				break;
			case GamepadInput.KEY_TYPE_LEFTJOYSTICK_Y:
				LeftJoystickYChange((short)input.value);
				break;
			case GamepadInput.KEY_TYPE_RIGHTJOYSTICK_X:
				RightJoystickXChange((short)input.value);
				break;
			case GamepadInput.KEY_TYPE_RIGHTJOYSTICK_Y:
				RightJoystickYChange((short)input.value);
				break;
		}
		// A paused input still updates the buffer but is not sent, so it goes out with the next
		// report that is sent.
		if(input.action != Input.ACTION_PAUSE){
			SendData();
		}

		if(simulateHumanInput){
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Script is a comma-separated list of commands such as "down(a)", "up(lt)" or "click(start)"
	public void runScript(final String scriptOrigin){

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each comma-separated step is split at its first '(' and last ')'. The text
				// between them is the id, and the last space-separated word before them is the
				// type; for example, ' click(start)' gives type 'click' and id 'start'. Steps
				// without both parentheses are skipped.
				String script = scriptOrigin.toLowerCase();
				String [] actions = script.split(",");

				for (String action:actions) {
					int startPos = action.indexOf("(");
					int endPos = action.lastIndexOf(")");
					if(startPos != -1 && endPos != -1){
						String id = action.substring(startPos + 1,endPos);
						String type = action.substring(0,startPos);
						startPos = type.lastIndexOf(" ");
						if(startPos != -1){
							type = type.substring(startPos+1);
						}

						Log.e("dsa","action:"+type+",value: " +id);

						// Directions set the POV to 65, 193, 1 and 129 for right, left, up and
						// down, and to 0 on release; click sends the press and then the release.
						if(id.equalsIgnoreCase("right")){
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,64+1));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,0));
						}else if(id.equalsIgnoreCase("left")){
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,192+1));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,0));
						}else if(id.equalsIgnoreCase("up")){
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,0+1));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,0));
						}else if(id.equalsIgnoreCase("down")){
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,128+1));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_POV,0));
						}else if(id.equalsIgnoreCase("lt")){
							// A trigger press sends 1 and a release sends -0x80, the same rest
							// value the constructor writes.
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_LEFTTRIGER,1));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_LEFTTRIGER,-0x80));
						}else if(id.equalsIgnoreCase("rt")){
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_RIGHTTRIGER,1));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_RIGHTTRIGER,-0x80));
						}else{
							// Button names map to 1-based numbers, and 1 is subtracted to get the
							// ButtonStateChange ID; for example, 'a' becomes 3, then ID 2, which
							// is bit 0x04 of byte 2. Other ids go to Integer.decode, so '12' or
							// '0xc' gives ID 11. Any other text throws NumberFormatException,
							// which ends the thread and drops the remaining steps.
							if(id.equalsIgnoreCase("a")) id = ""+3;
							if(id.equalsIgnoreCase("b")) id = ""+2;
							if(id.equalsIgnoreCase("x")) id = ""+4;
							if(id.equalsIgnoreCase("y")) id = ""+1;
							if(id.equalsIgnoreCase("lb")) id = ""+5;
							if(id.equalsIgnoreCase("rb")) id = ""+6;
							if(id.equalsIgnoreCase("back")) id = ""+9;
							if(id.equalsIgnoreCase("start")) id = ""+10;
							int iValue = Integer.decode(id) - 1;
							if(type.equalsIgnoreCase("down")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_BUTTON,Input.ACTION_DOWN,iValue));
							if(type.equalsIgnoreCase("up")||type.equalsIgnoreCase("click"))
								sendInput(new GamepadInput(GamepadInput.KEY_TYPE_BUTTON,Input.ACTION_UP,iValue));

						}
					}
				}

			}
		}).start();

	}
}
