/*
 * Turns the typewriter_keys layout into an on-screen keyboard whose key presses and releases are
 * forwarded as numeric codes to one ZenrimexKeyboard. onCreate looks up each key view and gives it
 * a listener that calls m_kb.Event with that key's code, passing true on OnDown and false on OnUp.
 * It also records each key in m_btns. dispatchTouchEvent sees touches before the views do: it
 * hit-tests pointers against m_btns in list order, presses and unpresses keys with setPressed, and
 * records in m_downbtn which pointer holds which key, so several fingers can hold keys at once.
 * onResume reports a fixed screen name to the application's analytics Tracker. charToKeyboardCode
 * gives, for a lowercase letter, the same code that the matching letter key sends.
 */
package com.zenrimex.vipportable;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.ui.MoActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Only onCreate and dispatchTouchEvent touch m_btns, and only dispatchTouchEvent touches
 * m_downbtn. The framework calls both on the main thread, so the two collections need no locking.
 */
public class TypewriterKeyboard extends MoActivity {

    /**
     * Every key registered in onCreate, in registration order. The touch hit-tests scan this list
     * from the start and stop at the first key whose IsPtIn accepts the point, so where keys
     * overlap the earlier-added key wins.
     */
    private List<MTButton> m_btns = new ArrayList<>();

    /**
     * Maps a touch pointer id to the key that pointer is holding. A pointer has at most one entry.
     * The entry is removed when the pointer slides off that key or lifts, or the gesture is
     * cancelled.
     */
    private SparseArray<MTButton> m_downbtn = new SparseArray<MTButton>();

    /**
     * Single sink for all key events of this activity. Every listener created in onCreate calls
     * Event on this same instance, and no code here resets or replaces it.
     */
    private ZenrimexKeyboard m_kb = new ZenrimexKeyboard();

    /**
     * Maps one lowercase ASCII letter to the code that the matching letter button sends. For
     * example, 'q' gives 20, which is 0x14, the value the q button passes to m_kb.Event. Uppercase
     * letters, digits, punctuation and every other char are not matched.
     */
    public static int charToKeyboardCode(char c)
    {
        // Default result. It stays 0 for any char outside 'a'..'z', so a return of 0 means the
        // char has no mapping.
        int code = 0;
        // The cases are contiguous, so the result equals c - 'a' + 4. For example, 'e' is 101 - 97
        // + 4 = 8, and 'z' is 122 - 97 + 4 = 29.
        switch (c) {
            case 'a':
                code = 4;
                break;
            case 'b':
                code = 5;
                break;
            case 'c':
                code = 6;
                break;
            case 'd':
                code = 7;
                break;
            case 'e':
                code = 8;
                break;
            case 'f':
                code = 9;
                break;
            case 'g':
                code = 10;
                break;
            case 'h':
                code = 11;
                break;
            case 'i':
                code = 12;
                break;
            case 'j':
                code = 13;
                break;
            case 'k':
                code = 14;
                break;
            case 'l':
                code = 15;
                break;
            case 'm':
                code = 16;
                break;
            case 'n':
                code = 17;
                break;
            case 'o':
                code = 18;
                break;
            case 'p':
                code = 19;
                break;
            case 'q':
                code = 20;
                break;
            case 'r':
                code = 21;
                break;
            case 's':
                code = 22;
                break;
            case 't':
                code = 23;
                break;
            case 'u':
                code = 24;
                break;
            case 'v':
                code = 25;
                break;
            case 'w':
                code = 26;
                break;
            case 'x':
                code = 27;
                break;
            case 'y':
                code = 28;
                break;
            case 'z':
                code = 29;
                break;


        }
        // Returns 0 when no case matched. No exception is thrown for unmapped input.
        return code;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets MoActivity run its own setup before the layout is inflated and the keys are wired.
        super.onCreate(savedInstanceState);

        // Must run before any findViewById below. Without an inflated content view, each lookup
        // would return null, and the setOnEventListener call that follows would throw.
        setContentView(R.layout.typewriter_keys);
        // Reads the "key_vibrate" preference, which defaults to true when it has never been
        // stored. The same value goes to both button classes, so text and image keys share one
        // setting.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        MTTextButton.SetVibrator(this, sp.getBoolean("key_vibrate", true));
        MTImageButton.SetVibrator(this, sp.getBoolean("key_vibrate", true));

        // The cast requires the view with this id to be an MTButton. A view of another class
        // throws ClassCastException, and a missing id yields null, which fails on the next line.
        MTButton btn = (MTButton) findViewById(R.id.esc);
        // Every block from here to the end of onCreate repeats this pattern with a different view
        // id and code. OnDown sends the code with true and OnUp sends the same code with false, so
        // a key's press and release always carry matching codes.
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x29, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x29, false);
            }
        });
        // Adding the key to m_btns is what lets dispatchTouchEvent find it. A key that is wired
        // here but not added would never be pressed by this activity's touch handling.
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.dunhao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x35, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x35, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.jianhao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x2D, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x2D, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.dengyuhao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x2E, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x2E, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.zuozhonghao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x2F, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x2F, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.youzhonghao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x30, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x30, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.del);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x4C, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x4C, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.backspace);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x2A, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x2A, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_1);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x1E, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x1E, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_2);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x1F, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x1F, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_3);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x20, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x20, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_4);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x21, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x21, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_5);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x22, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x22, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_6);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x23, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x23, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_7);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x24, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x24, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_8);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x25, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x25, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_9);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x26, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x26, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.num_0);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x27, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x27, false);
            }
        });
        m_btns.add(btn);

        // The letter keys from here on send the same values as charToKeyboardCode. For example, q
        // sends 0x14 (20) and w sends 0x1A (26), which are 'q' - 'a' + 4 and 'w' - 'a' + 4.
        btn = (MTButton) findViewById(R.id.q);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x14, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x14, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.w);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x1A, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x1A, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.e);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x08, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x08, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.r);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x15, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x15, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.t);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x17, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x17, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.y);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x1C, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x1C, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.u);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x18, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x18, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.i);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x0C, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x0C, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.o);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x12, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x12, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.p);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x13, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x13, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.tab);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x2B, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x2B, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.a);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x04, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x04, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.s);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x16, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x16, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.d);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x07, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x07, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.f);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x09, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x09, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.g);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x0A, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x0A, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.h);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x0B, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x0B, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.j);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x0D, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x0D, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.k);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x0E, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x0E, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.l);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x0F, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x0F, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.caps);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x39, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x39, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.z);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x1D, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x1D, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.x);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x1B, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x1B, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.c);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x06, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x06, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.v);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x19, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x19, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.b);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x05, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x05, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.n);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x11, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x11, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.m);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x10, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x10, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.enter);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x28, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x28, false);
            }
        });
        m_btns.add(btn);

        // A modifier key, like ctrl, alt and win further down. It follows the same down/up
        // pattern, so holding it with one finger while another finger presses a letter sends both
        // down events before either up event.
        btn = (MTButton) findViewById(R.id.shift);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0xE1, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0xE1, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.fenghao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x33, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x33, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.shuangyinghao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x34, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x34, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.shuxian);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x31, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x31, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.zuojian);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x36, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x36, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.youjian);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x37, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x37, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.up);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x52, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x52, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.wenhao);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x38, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x38, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.ctrl);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0xE0, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0xE0, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.win);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0xE3, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0xE3, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.alt);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0xE2, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0xE2, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.space);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x2C, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x2C, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.f4);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x3D, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x3D, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.left);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x50, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x50, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.down);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x51, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x51, false);
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.right);
        btn.setOnEventListener(new MTButtonEventListener() {
            @Override
            public void OnDown() {
                m_kb.Event(0x4F, true);
            }

            @Override
            public void OnUp() {
                m_kb.Event(0x4F, false);
            }
        });
        // Last key added, so it is the last candidate in every hit-test scan of m_btns.
        m_btns.add(btn);
    }

    /**
     * Consumes the event, returning true without calling super, only when it pressed or released a
     * key. Moves, cancels and touches that miss every key go on to MoActivity's dispatch. Keys
     * change state only through setPressed, and only here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stays false unless a branch below changes a key, and false sends the event on to the
        // superclass.
        boolean bhandled = false;
        switch (ev.getActionMasked()) {
            // Only removes entries and never adds one, and it never sets bhandled. A finger that
            // slides from one key onto another does not press the new key. After sliding off, that
            // finger holds nothing, so lifting it later releases nothing.
            case MotionEvent.ACTION_MOVE:

                // release every held button whose pointer has slid off it
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    // Pointers that did not start on a key, or that already slid off one, have no
                    // entry and are skipped.
                    MTButton btn = m_downbtn.get(ev.getPointerId(i));
                    if(btn == null)continue;
                    float x = ev.getX(i);
                    float y = ev.getY(i);

                    if(!btn.IsPtIn(x, y)){
                        btn.setPressed(false);
                        // Removing the entry keeps the invariant that a pointer in m_downbtn is
                        // still over its key. The later up branches then find nothing to release
                        // for this finger.
                        m_downbtn.remove(ev.getPointerId(i));
                    }
                }
                break;
            // The first finger of a gesture, always at pointer index 0.
            case MotionEvent.ACTION_DOWN:
            {
                float x = ev.getX(0);
                float y = ev.getY(0);
                // Picks the first key in m_btns order that contains the point. A touch outside
                // every key leaves bhandled false and is dispatched normally.
                for(int index = 0; index < m_btns.size(); index++) {
                    if(m_btns.get(index).IsPtIn(x, y)) {
                        m_btns.get(index).setPressed(true);
                        // SparseArray.put replaces any entry already stored under this pointer id,
                        // so a pointer never maps to two keys.
                        m_downbtn.put(ev.getPointerId(0), m_btns.get(index));
                        bhandled = true;
                        break;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // getActionIndex selects the finger that just went down. The other pointers
                // carried in the event are ignored here.
                float x = ev.getX(ev.getActionIndex());
                float y = ev.getY(ev.getActionIndex());
                for(int index = 0; index < m_btns.size(); index++) {
                    if(m_btns.get(index).IsPtIn(x, y)) {
                        m_btns.get(index).setPressed(true);
                        // Stored under the new finger's pointer id rather than its index, because
                        // indices can shift between events while ids stay fixed for the finger's
                        // lifetime.
                        m_downbtn.put(ev.getPointerId(ev.getActionIndex()), m_btns.get(index));
                        bhandled = true;
                        break;
                    }
                }
            }
            break;
            // Releases the key held by the lifting finger, wherever it lifts. A finger that holds
            // no key is not handled.
            case MotionEvent.ACTION_POINTER_UP:
            {
                // Looked up by pointer id, so the release does not depend on the finger's
                // position. A finger that never landed on a key, or that slid off one, returns
                // null here.
                MTButton held = m_downbtn.get(ev.getPointerId(ev.getActionIndex()));
                if (held != null) {
                    held.setPressed(false);
                    m_downbtn.remove(ev.getPointerId(ev.getActionIndex()));
                    bhandled = true;
                }
            }
            break;
            // Handles the last finger leaving the screen, which is again at pointer index 0. The
            // key held by that finger is released even if it lifts outside it.
            case MotionEvent.ACTION_UP:
            {
                // With one finger left, that finger is at index 0 in this event.
                float x = ev.getX(0);
                float y = ev.getY(0);
                // The key this last finger has held since it went down, or null if it started off
                // every key or slid off one.
                MTButton held = m_downbtn.get(ev.getPointerId(0));
                // Handles a lift outside the held key. If the finger lifts inside its key, this
                // test fails and the scan below releases the key instead.
                if (held != null && !held.IsPtIn(x, y)) {
                    held.setPressed(false);
                    m_downbtn.remove(ev.getPointerId(0));
                    bhandled = true;
                }
                // Unpresses the first key in m_btns order under the lift point and drops this
                // pointer's entry. Example: a finger holds s and lifts still over s, so the step
                // above is skipped and this scan finds s and releases it. If the finger lifts over
                // a key it never held, that key still gets setPressed(false) and the event counts
                // as handled.
                for(int index = 0; index < m_btns.size(); index++) {
                    if(m_btns.get(index).IsPtIn(x, y)) {
                        m_btns.get(index).setPressed(false);
                        m_downbtn.remove(ev.getPointerId(0));
                        bhandled = true;
                        break;
                    }
                }
            }
            break;
            // The gesture was aborted. Every held key is unpressed and the map is emptied, so no
            // key stays down. bhandled stays false, so the cancel also reaches the superclass.
            case MotionEvent.ACTION_CANCEL:
                // valueAt walks the stored keys by position. clear runs only after the loop, so no
                // entry is removed while the indices are still in use.
                for (int i = 0; i < m_downbtn.size(); i++) {
                    m_downbtn.valueAt(i).setPressed(false);
                }
                m_downbtn.clear();
                break;
        }
        // A true result consumes the event here. Any other event gets the superclass's normal
        // dispatch and its return value.
        return bhandled?true:super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        // Lets MoActivity resume before the screen view is reported.
        super.onResume();

        // Assumes the application object is a ZenrimexApp. The cast throws for any other Application
        // class.
        ZenrimexApp application = (ZenrimexApp) getApplication();
        // Uses the application's shared tracker, so every screen that reports through it sends
        // hits to the same destination.
        Tracker zenrimexTracker = application.getDefaultTracker();

        // Sets a fixed screen name and then sends one screen-view hit. Because this runs on every
        // resume, each return to this activity, including coming back from the background, sends
        // one more hit.
        zenrimexTracker.setScreenName("Mode~typewriter_keys");
        zenrimexTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Only delegates to MoActivity. m_downbtn is left untouched here, so any entries it holds
     * remain when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only delegates to MoActivity. No listeners are removed and the ZenrimexKeyboard in m_kb gets
     * no closing call here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
