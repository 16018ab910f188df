package com.zenrimex.ui;

/**
 * Something on screen that reacts to a touch.
 */
public interface TouchTarget {
    void setOnEventListener(TouchListener listener);

    void setPressed(boolean p);

    /**
     * Perform hit testing
     *
     * @return true if hit. Otherwise false
     */
    boolean hitTest(float x, float y);
}
