package com.zenrimex.ui;

/**
 * Touch event listener
 */
public interface TouchListener {
    /**
     * Called when the target is pressed.
     */
    public void onPress();

    /**
     * Called when the press ends.
     */
    public void onRelease();
}
