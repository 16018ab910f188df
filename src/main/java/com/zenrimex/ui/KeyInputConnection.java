/*
 * Sends text and key events from an Android input method to a HID keyboard report, with a text
 * fallback for input the key table cannot express. commitText maps a single committed character
 * through keyCodeForInt to one or two usages, then presses and releases them on the shared
 * KeyboardReport. Longer or unmapped text goes to AppUtils.sendData instead. sendKeyEvent turns
 * each key down or up into a usage, adds left shift when the event or the key needs it, and then
 * always hands the event to BaseInputConnection.
 */
package com.zenrimex.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.zenrimex.input.KeyboardReport;
import com.zenrimex.util.AppUtils;

import java.io.IOException;

public final class KeyInputConnection extends BaseInputConnection {
    /**
     * A single report receives every setKey call from both commitText and sendKeyEvent.
     */
    private final KeyboardReport hidKeyboard = new KeyboardReport();

    public KeyInputConnection(final View targetView, final boolean fullEditor) {
        super(targetView, fullEditor);
    }

    // HID usages for a character; shifted characters start with 0xe1 (left shift)
    private int[] keyCodeForInt(final char code) {
        // In the result pair, [0] is the first usage to press (left shift for shifted characters)
        // and [1] is the key usage after shift, or 0 when there is none. [0] stays -1 for any
        // character that is not listed, including space, tab and newline, and that value makes
        // commitText use the text fallback.
        final int[] KeyCode = new int[]{-1, 0};
        switch (code) {
            // Uppercase letters reuse the lowercase usages 0x04 to 0x1d behind left shift, so 'A'
            // yields {0xe1, 0x04} while 'a' yields {0x04, 0}.
            case 'A':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x04;
                break;
            case 'B':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x05;
                break;
            case 'C':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x06;
                break;
            case 'D':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x07;
                break;
            case 'E':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x08;
                break;
            case 'F':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x09;
                break;
            case 'G':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x0a;
                break;
            case 'H':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x0b;
                break;
            case 'I':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x0c;
                break;
            case 'J':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x0d;
                break;
            case 'K':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x0e;
                break;
            case 'L':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x0f;
                break;
            case 'M':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x10;
                break;
            case 'N':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x11;
                break;
            case 'O':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x12;
                break;
            case 'P':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x13;
                break;
            case 'Q':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x14;
                break;
            case 'R':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x15;
                break;
            case 'S':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x16;
                break;
            case 'T':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x17;
                break;
            case 'U':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x18;
                break;
            case 'V':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x19;
                break;
            case 'W':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x1a;
                break;
            case 'X':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x1b;
                break;
            case 'Y':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x1c;
                break;
            case 'Z':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x1d;
                break;
            // Lowercase letters put their usage in [0] and leave [1] at 0.
            case 'a':
                KeyCode[0] = 0x04;
                break;
            case 'b':
                KeyCode[0] = 0x05;
                break;
            case 'c':
                KeyCode[0] = 0x06;
                break;
            case 'd':
                KeyCode[0] = 0x07;
                break;
            case 'e':
                KeyCode[0] = 0x08;
                break;
            case 'f':
                KeyCode[0] = 0x09;
                break;
            case 'g':
                KeyCode[0] = 0x0a;
                break;
            case 'h':
                KeyCode[0] = 0x0b;
                break;
            case 'i':
                KeyCode[0] = 0x0c;
                break;
            case 'j':
                KeyCode[0] = 0x0d;
                break;
            case 'k':
                KeyCode[0] = 0x0e;
                break;
            case 'l':
                KeyCode[0] = 0x0f;
                break;
            case 'm':
                KeyCode[0] = 0x10;
                break;
            case 'n':
                KeyCode[0] = 0x11;
                break;
            case 'o':
                KeyCode[0] = 0x12;
                break;
            case 'p':
                KeyCode[0] = 0x13;
                break;
            case 'q':
                KeyCode[0] = 0x14;
                break;
            case 'r':
                KeyCode[0] = 0x15;
                break;
            case 's':
                KeyCode[0] = 0x16;
                break;
            case 't':
                KeyCode[0] = 0x17;
                break;
            case 'u':
                KeyCode[0] = 0x18;
                break;
            case 'v':
                KeyCode[0] = 0x19;
                break;
            case 'w':
                KeyCode[0] = 0x1a;
                break;
            case 'x':
                KeyCode[0] = 0x1b;
                break;
            case 'y':
                KeyCode[0] = 0x1c;
                break;
            case 'z':
                KeyCode[0] = 0x1d;
                break;
            // Digits run from 0x1e for '1' to 0x26 for '9', and '0' follows at 0x27.
            case '1':
                KeyCode[0] = 0x1e;
                break;
            case '2':
                KeyCode[0] = 0x1f;
                break;
            case '3':
                KeyCode[0] = 0x20;
                break;
            case '4':
                KeyCode[0] = 0x21;
                break;
            case '5':
                KeyCode[0] = 0x22;
                break;
            case '6':
                KeyCode[0] = 0x23;
                break;
            case '7':
                KeyCode[0] = 0x24;
                break;
            case '8':
                KeyCode[0] = 0x25;
                break;
            case '9':
                KeyCode[0] = 0x26;
                break;
            case '0':
                KeyCode[0] = 0x27;
                break;
            // Unshifted punctuation uses a single usage in [0].
            case '`':
                KeyCode[0] = 0x35;
                break;
            case '-':
                KeyCode[0] = 0x2d;
                break;
            case '=':
                KeyCode[0] = 0x2e;
                break;
            case '[':
                KeyCode[0] = 0x2f;
                break;
            case ']':
                KeyCode[0] = 0x30;
                break;
            case '\\':
                KeyCode[0] = 0x31;
                break;
            // '#' is sent as shift plus the '3' key usage, like the other shifted digit-row
            // symbols below.
            case '#':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x20;
                break;
            case ';':
                KeyCode[0] = 0x33;
                break;
            case '\'':
                KeyCode[0] = 0x34;
                break;
            case ',':
                KeyCode[0] = 0x36;
                break;
            case '.':
                KeyCode[0] = 0x37;
                break;
            case '/':
                KeyCode[0] = 0x38;
                break;
            // Shifted symbols pair left shift with the usage of the unshifted key, for example '!'
            // with the '1' key and '?' with the '/' key.
            case '!':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x1e;
                break;
            case '@':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x1f;
                break;
            case '$':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x21;
                break;
            case '%':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x22;
                break;
            case '^':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x23;
                break;
            case '&':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x24;
                break;
            case '*':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x25;
                break;
            case '(':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x26;
                break;
            case ')':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x27;
                break;
            case '_':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x2d;
                break;
            case '+':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x2e;
                break;
            case '{':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x2f;
                break;
            case '}':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x30;
                break;
            case '|':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x31;
                break;
            case '~':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x35;
                break;
            case ':':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x33;
                break;
            case '\"':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x34;
                break;
            case '<':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x36;
                break;
            case '>':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x37;
                break;
            case '?':
                KeyCode[0] = 0xe1;
                KeyCode[1] = 0x38;
                break;
        }
        return KeyCode;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        Log.e("ds", "commitText: " + text + ", " + text.length());
        // Starts as {-1, -1}, and only a one-character commit can replace it, so empty or
        // multi-character text always takes the fallback.
        final int[] SP = new int[]{-1, -1};
        if (text.length() == 1) {
            // The lookup runs twice on the same character and gives the same pair both times.
            SP[0] = keyCodeForInt(text.charAt(0))[0];
            SP[1] = keyCodeForInt(text.charAt(0))[1];
        }
        if (SP[0] != -1) {
            // Presses every entry in order, then releases them in the same order: for 'A' that is
            // shift down, A down, shift up, A up. For a lowercase letter the second entry is 0, so
            // setKey is also called with 0 on both passes.
            for (int aSP : SP) hidKeyboard.setKey(aSP, true);
            for (int aSP : SP) hidKeyboard.setKey(aSP, false);
        } else {
            // Text with no mapping is converted by AppUtils.toUtf16WithBom and sent with
            // AppUtils.sendData. An IOException is printed and dropped, so the caller gets no
            // signal.
            try {
                AppUtils.sendData(AppUtils.toUtf16WithBom(text.toString()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns false on every path, even after a successful send, and the base class commitText
        // is never called.
        return false;
    }

    // Maps Android key codes to HID keyboard usages
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        Log.e("ds", "sendKeyEvent: " + event);
        // Only down and up actions reach the report; any other action goes straight to the base
        // class.
        if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
            final boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
            final int keycode = event.getKeyCode();
            // This default is always replaced by one of the branches below, and the last branch
            // sets -1 for unmapped keys.
            int keyUsage = 0x38;
            // The range branches rely on Android key codes being consecutive and offset from HID
            // usages by a fixed amount: KEYCODE_A (29) minus 0x19 is 0x04, KEYCODE_1 (8) plus 0x16
            // is 0x1e, KEYCODE_NUMPAD_1 (145) minus 0x38 is 0x59, and KEYCODE_F1 (131) minus 0x49
            // is 0x3a. STAR and PLUS reuse the keypad multiply and add usages.
            if (keycode >= KeyEvent.KEYCODE_A && keycode <= KeyEvent.KEYCODE_Z)
                keyUsage = keycode - 0x19;
            else if (keycode >= KeyEvent.KEYCODE_1 && keycode <= KeyEvent.KEYCODE_9)
                keyUsage = keycode + 0x16;
            else if (keycode == KeyEvent.KEYCODE_0)
                keyUsage = 0x27;
            else if (keycode == KeyEvent.KEYCODE_DEL)
                keyUsage = 0x2a;
            else if (keycode == KeyEvent.KEYCODE_ENTER)
                keyUsage = 0x28;
            else if (keycode == KeyEvent.KEYCODE_SPACE)
                keyUsage = 0x2c;
            else if (keycode == KeyEvent.KEYCODE_COMMA)
                keyUsage = 0x36;
            else if (keycode == KeyEvent.KEYCODE_PERIOD)
                keyUsage = 0x37;
            else if (keycode == KeyEvent.KEYCODE_ALT_LEFT)
                keyUsage = 0xe2;
            else if (keycode == KeyEvent.KEYCODE_SHIFT_LEFT)
                keyUsage = 0xe1;
            else if (keycode == KeyEvent.KEYCODE_TAB)
                keyUsage = 0x2b;
            else if (keycode == KeyEvent.KEYCODE_MINUS)
                keyUsage = 0x2d;
            else if (keycode == KeyEvent.KEYCODE_EQUALS)
                keyUsage = 0x2e;
            else if (keycode == KeyEvent.KEYCODE_LEFT_BRACKET)
                keyUsage = 0x2f;
            else if (keycode == KeyEvent.KEYCODE_RIGHT_BRACKET)
                keyUsage = 0x30;
            else if (keycode == KeyEvent.KEYCODE_BACKSLASH)
                keyUsage = 0x31;
            else if (keycode == KeyEvent.KEYCODE_SEMICOLON)
                keyUsage = 0x33;
            else if (keycode == KeyEvent.KEYCODE_APOSTROPHE)
                keyUsage = 0x34;
            else if (keycode == KeyEvent.KEYCODE_GRAVE)
                keyUsage = 0x35;
            else if (keycode == KeyEvent.KEYCODE_SLASH)
                keyUsage = 0x38;
            else if (keycode == KeyEvent.KEYCODE_AT) {
                // '@' and '#' are shifted digit keys, so left shift is set to the same down or up
                // state as the digit key.
                hidKeyboard.setKey(0xe1, isDown);
                keyUsage = 0x1f;
            } else if (keycode == KeyEvent.KEYCODE_POUND) {
                hidKeyboard.setKey(0xe1, isDown);
                keyUsage = 0x20;
            } else if (keycode == KeyEvent.KEYCODE_STAR)
                keyUsage = 0x55;
            else if (keycode == KeyEvent.KEYCODE_PLUS)
                keyUsage = 0x57;
            else if (keycode == KeyEvent.KEYCODE_ESCAPE)
                keyUsage = 0x29;
            else if (keycode == KeyEvent.KEYCODE_CAPS_LOCK)
                keyUsage = 0x39;
            else if (keycode == KeyEvent.KEYCODE_NUM_LOCK)
                keyUsage = 0x53;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_0)
                keyUsage = 0x62;
            else if (keycode >= KeyEvent.KEYCODE_NUMPAD_1 && keycode <= KeyEvent.KEYCODE_NUMPAD_9)
                keyUsage = keycode - 0x38;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_DIVIDE)
                keyUsage = 0x54;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY)
                keyUsage = 0x55;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT)
                keyUsage = 0x56;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_ADD)
                keyUsage = 0x57;
            else if (keycode == KeyEvent.KEYCODE_PAGE_UP)
                keyUsage = 0x4B;
            else if (keycode == KeyEvent.KEYCODE_PAGE_DOWN)
                keyUsage = 0x4E;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                keyUsage = 0x58;
            else if (keycode == KeyEvent.KEYCODE_NUMPAD_DOT)
                keyUsage = 0x63;
            else if (keycode >= KeyEvent.KEYCODE_F1 && keycode <= KeyEvent.KEYCODE_F12)
                keyUsage = keycode - 0x49;
            else if (keycode == KeyEvent.KEYCODE_SCROLL_LOCK)
                keyUsage = 0x47;
            else if (keycode == KeyEvent.KEYCODE_SYSRQ)
                keyUsage = 0x46;
            else if (keycode == KeyEvent.KEYCODE_CTRL_LEFT)
                keyUsage = 0xe0;
            else if (keycode == KeyEvent.KEYCODE_BREAK)
                keyUsage = 0x48;
            else if (keycode == KeyEvent.KEYCODE_INSERT)
                keyUsage = 0x49;
            else
                keyUsage = -1;

            // An unmapped key changes no report state but still goes to the base class below. A
            // shift flag in the meta state (left, right or generic) presses or releases left shift
            // just before the key.
            if (keyUsage != -1) {
                //set modifier
                if ((event.getMetaState() & (KeyEvent.META_SHIFT_LEFT_ON + KeyEvent.META_SHIFT_RIGHT_ON + KeyEvent.META_SHIFT_ON)) > 0)
                    hidKeyboard.setKey(0xe1, isDown);
                // The key is set after any shift, so on a down the modifier is already held, and
                // on an up shift is released before the key.
                hidKeyboard.setKey(keyUsage, isDown);
            }
        }

        // The base class handles every event as well, and its result is returned unchanged.
        return super.sendKeyEvent(event);
    }
}
