/*
 * Callback for an integer popup result. PopupWnd stores one for its subclasses to use.
 */
package com.zenrimex.ui;

public interface PopupResultListener {
    public void onResultListener(int result);
}
