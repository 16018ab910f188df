package com.zenrimex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field for a dotted IPv4 address such as 192.168.1.20.
 */
public class IPEditor extends EditText {

    public IPEditor(Context context) {
        super(context);
    }

    public IPEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The typed text with surrounding spaces removed.
     */
    public String getIpText() {
        return getText().toString().trim();
    }

    public boolean isIpv4Text() {
        return isValidIp(getIpText());
    }

    /**
     * True for four dot-separated decimal numbers of 1 to 3 digits, each from 0 to 255.
     */
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
