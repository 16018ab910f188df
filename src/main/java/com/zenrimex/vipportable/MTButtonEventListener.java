/*
 * Callbacks fired when an MTButton's pressed state turns on, then off.
 */
package com.zenrimex.vipportable;

public interface MTButtonEventListener {
	public void OnDown();
	public void OnUp();
}
