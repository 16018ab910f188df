/*
 * Forwards what the Android input connection receives to a remote keyboard. Committed text goes
 * out as UTF-16 bytes through HelperClass.pastTxt. Key presses and releases are translated to
 * keyboard usage codes and sent to m_kb as press or release events. Shift is sent as its own 0xE1
 * event before the keys that need it. Both paths log their input, and key events still reach the
 * base connection afterwards.
 */
package com.zenrimex.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.vipportable.HelperClass;

import java.io.IOException;

public class InputView extends BaseInputConnection{
	/**
	 * Receives every translated press and release, including the separate 0xE1 shift events.
	 */
	private ZenrimexKeyboard m_kb=new ZenrimexKeyboard();

	public InputView(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
	}
	
	/**
	 * Java writes UTF-16 big-endian after a byte-order mark, so the text a becomes FE FF 00 61. An
	 * encoding or I/O failure is only printed, and false is returned either way.
	 */
	public boolean commitText(CharSequence text, int newCursorPosition) {
		Log.e("dsa", "commitText: "+text);		
		try {
			HelperClass.pastTxt(text.toString().getBytes("UTF-16"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return false;
	}
	
	public boolean sendKeyEvent(KeyEvent event) {
		Log.e("dsa", "sendKeyEvent: "+event);
		// Other actions, such as ACTION_MULTIPLE, skip translation but still reach the base call
		// at the end.
		if (event.getAction() == KeyEvent.ACTION_UP ||   
			   event.getAction() == KeyEvent.ACTION_DOWN)   
		{  			
			// Translate the Android key code to a keyboard usage code and forward it to the remote keyboard.
				   boolean down=false;
				   if(event.getAction() == KeyEvent.ACTION_DOWN)
					   down=true;
				   else if (event.getAction() == KeyEvent.ACTION_UP) {
					down=false;
				}
				   // -1 marks an unmapped key, and such keys are never sent to m_kb.
				   int keycode=-1;
				   int inputode=event.getKeyCode();
				   // Letters and the digits 1 to 9 are contiguous in both numberings, so an offset
				   // suffices: KEYCODE_C gives 6 and KEYCODE_5 gives 34.
				   if(inputode>=KeyEvent.KEYCODE_A&&inputode<=KeyEvent.KEYCODE_Z)
					   keycode=inputode-KeyEvent.KEYCODE_A+4;
				   else if(inputode>=KeyEvent.KEYCODE_1&&inputode<=KeyEvent.KEYCODE_9)
					   keycode=inputode-KeyEvent.KEYCODE_1+30;
				   else{
					   switch (inputode) {
					// Android numbers 0 before 1, but here it follows the 9 code (38), so it needs
					// its own case.
					case KeyEvent.KEYCODE_0:
						keycode=0x27;
						break;
					case KeyEvent.KEYCODE_ENTER:
						keycode=0x28;
						break;
					case KeyEvent.KEYCODE_ESCAPE:
						keycode=0x29;
						break;
					case KeyEvent.KEYCODE_DEL:
						keycode=0x2A;
						break;
					case KeyEvent.KEYCODE_TAB:
						keycode=0x2B;
						break;
					case KeyEvent.KEYCODE_SPACE:
						keycode=0x2C;
						break;
					case KeyEvent.KEYCODE_MINUS:
						keycode=0x2D;
						break;
					case KeyEvent.KEYCODE_EQUALS:
						keycode=0x2E;
						break;
					case KeyEvent.KEYCODE_LEFT_BRACKET:
						keycode=0x2F;
						break;
					case KeyEvent.KEYCODE_RIGHT_BRACKET:
						keycode=0x30;
						break;
					case KeyEvent.KEYCODE_BACKSLASH:
						keycode=0x31;
						break;
					// The shift event goes out before the key code on press and release alike, so
					// the receiver sees shift held while the digit is down.
					case KeyEvent.KEYCODE_POUND:
						// shift + 3
						m_kb.Event(0xE1, down);
						keycode=0x20;
						break;
					case KeyEvent.KEYCODE_SEMICOLON:
						keycode=0x33;
						break;
					case KeyEvent.KEYCODE_APOSTROPHE:
						keycode=0x34;
						break;
					case KeyEvent.KEYCODE_GRAVE:
						keycode=0x35;
						break;
					case KeyEvent.KEYCODE_COMMA:
						keycode=0x36;
						break;
					case KeyEvent.KEYCODE_PERIOD:
						keycode=0x37;
						break;
					case KeyEvent.KEYCODE_SLASH:
						keycode=0x38;
						break;
					case KeyEvent.KEYCODE_CAPS_LOCK:
						keycode=57;
						break;
					case KeyEvent.KEYCODE_F1:
						keycode=0x3A;
						break;
					case KeyEvent.KEYCODE_F2:
						keycode=0x3B;
						break;
					case KeyEvent.KEYCODE_F3:
						keycode=0x3C;
						break;
					case KeyEvent.KEYCODE_F4:
						keycode=0x3D;
						break;
					case KeyEvent.KEYCODE_F5:
						keycode=0x3E;
						break;
					case KeyEvent.KEYCODE_F6:
						keycode=0x3F;
						break;
					case KeyEvent.KEYCODE_F7:
						keycode=0x40;
						break;
					case KeyEvent.KEYCODE_F8:
						keycode=0x41;
						break;
					case KeyEvent.KEYCODE_F9:
						keycode=0x42;
						break;
					case KeyEvent.KEYCODE_F10:
						keycode=0x43;
						break;
					case KeyEvent.KEYCODE_F11:
						keycode=0x44;
						break;
					case KeyEvent.KEYCODE_F12:
						keycode=0x45;
						break;
					case KeyEvent.KEYCODE_SYSRQ:
						keycode=0x46;
						break;
					case KeyEvent.KEYCODE_SCROLL_LOCK:
						keycode=0x47;
						break;
					case KeyEvent.KEYCODE_BREAK:
						keycode=0x48;
						break;
					case KeyEvent.KEYCODE_INSERT:
						keycode=0x49;
						break;
					case KeyEvent.KEYCODE_PAGE_UP:
						keycode=0x4B;
						break;
					case KeyEvent.KEYCODE_PAGE_DOWN:
						keycode=0x4E;
						break;
					case KeyEvent.KEYCODE_NUM_LOCK:
						keycode=0x53;
						break;
					case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
						keycode=0x54;
						break;
					case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
						keycode=0x55;
						break;
					case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
						keycode=0x56;
						break;
					case KeyEvent.KEYCODE_NUMPAD_ADD:
						keycode=0x57;
						break;
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						keycode=0x58;
						break;
					case KeyEvent.KEYCODE_NUMPAD_1:
						keycode=89;
						break;
					case KeyEvent.KEYCODE_NUMPAD_2:
						keycode=90;
						break;
					case KeyEvent.KEYCODE_NUMPAD_3:
						keycode=91;
						break;
					case KeyEvent.KEYCODE_NUMPAD_4:
						keycode=92;
						break;
					case KeyEvent.KEYCODE_NUMPAD_5:
						keycode=93;
						break;
					case KeyEvent.KEYCODE_NUMPAD_6:
						keycode=94;
						break;
					case KeyEvent.KEYCODE_NUMPAD_7:
						keycode=95;
						break;
					case KeyEvent.KEYCODE_NUMPAD_8:
						keycode=96;
						break;
					case KeyEvent.KEYCODE_NUMPAD_9:
						keycode=97;
						break;
					case KeyEvent.KEYCODE_NUMPAD_0:
						keycode=98;
						break;
					case KeyEvent.KEYCODE_NUMPAD_DOT:
						keycode=99;
						break;
					// STAR and PLUS reuse the keypad multiply and add codes.
					case KeyEvent.KEYCODE_STAR:
						keycode=0x55;
						break;
					case KeyEvent.KEYCODE_PLUS:
						keycode=0x57;
						break;
					case KeyEvent.KEYCODE_AT:
						// shift + 2
						m_kb.Event(0xE1, down);
						keycode=0x1F;
						break;
					case KeyEvent.KEYCODE_CTRL_LEFT:
						keycode=0xE0;
						break;
					case KeyEvent.KEYCODE_SHIFT_LEFT:
						keycode=0xE1;
						break;
					case KeyEvent.KEYCODE_ALT_LEFT:
						keycode=0xE2;
						break;
					default:						
						break;
					}
				   }			   
			
				// When the meta state carries shift, a shift event precedes the key for both press
				// and release, in addition to any shift already sent in the cases above.
				if(keycode!=-1){
						int meta=event.getMetaState();
						if((meta&KeyEvent.META_SHIFT_MASK)>0)
						{
							m_kb.Event(0xE1, down);
						}
						
						m_kb.Event(keycode, down);
				}
		}
		// The event still goes to the base connection after being forwarded.
		return super.sendKeyEvent(event);
	}      
	
	
	
	
	
}
