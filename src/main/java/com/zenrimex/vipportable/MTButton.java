/*
 * Button contract: window-point hit-testing, externally set press state, down/up listener.
 */
package com.zenrimex.vipportable;

public interface MTButton {
	boolean IsPtIn(float x, float y);
	void setOnEventListener(MTButtonEventListener listener);
	void setPressed(boolean bpressed);
}
