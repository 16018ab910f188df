/*
 * Shows a keypad screen whose buttons turn touches into integer key codes sent through one
 * ZenrimexKeyboard, or into launch requests through one ZenrimexHelperDevice. onCreate finds each
 * button in the layout, gives it a listener whose OnDown and OnUp send that button's codes, and
 * appends it to m_btns. dispatchTouchEvent then does its own multi-touch hit testing over m_btns.
 * It records in m_downbtn which button each pointer id holds and sets that button's pressed state
 * as pointers go down, move out, lift or are cancelled. onResume reports the screen to the app's
 * analytics tracker.
 */
package com.zenrimex.vipportable;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexHelperDevice;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.ui.MoActivity;

import java.util.ArrayList;
import java.util.List;

public class NumericKeypad extends MoActivity {
    /**
     * Every button wired in onCreate, in the order added. Hit tests scan this list front to back,
     * so where buttons overlap, the earliest added one wins.
     */
    private List<MTButton> m_btns = new ArrayList<>();
    /**
     * One keyboard instance shared by every key listener, so all codes from this screen go out
     * through the same object.
     */
    private ZenrimexKeyboard m_kb = new ZenrimexKeyboard();
    /**
     * Used only by the Excel and calculator buttons, each time on release.
     */
    private ZenrimexHelperDevice m_helper = new ZenrimexHelperDevice();
    /**
     * Maps a pointer id to the button that pointer pressed. Ids are used rather than pointer
     * indices because a finger keeps its id across events, while its index can shift as other
     * fingers go down or up. An entry exists only while that finger is still inside its button.
     */
    private SparseArray<MTButton> m_downbtn = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons below are looked up in this layout, so it has to be set first. Each
        // looked-up id must resolve to an MTButton, or the cast fails.
        setContentView(R.layout.numeric_keypad);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Reads the key_vibrate preference, which is true when never set, and passes it with this
        // context to both button classes through their static setters before any button is wired.
        MTTextButton.SetVibrator(this,sharedPref.getBoolean("key_vibrate",true));
        MTImageButton.SetVibrator(this,sharedPref.getBoolean("key_vibrate",true));

        {
            // Initialize excel
            MTButton btn = (MTButton) findViewById(R.id.excel);
            // Excel does nothing on press and launches on release, in OnUp. The calculator button
            // below works the same way, calling LaunchCacl.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {

                }

                @Override
                public void OnUp() {
                    m_helper.LaunchExcel();
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize numlock
            MTButton btn = (MTButton) findViewById(R.id.numlock);
            // Most keys from here on follow one pattern: OnDown sends the button's code as pressed
            // through Event, and OnUp sends the same code as released, so each press is matched by
            // a release of that code. Numlock sends 83.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(83, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(83, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize Calculator
            MTButton btn = (MTButton) findViewById(R.id.calculator);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {

                }

                @Override
                public void OnUp() {
                    m_helper.LaunchCacl();
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize alt tab
            MTButton btn = (MTButton) findViewById(R.id.switcher);
            // The switcher works differently. On press it stages codes 226 and 43 with
            // KeyboardChange, then makes a single SendData call. On release it stages 0 and calls
            // SendData again. These codes never pass through Event.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.KeyboardChange(226);
                    m_kb.KeyboardChange(43);
                    m_kb.SendData();
                }

                @Override
                public void OnUp() {
                    m_kb.KeyboardChange(0);
                    m_kb.SendData();
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize equal
            MTButton btn = (MTButton) findViewById(R.id.equal);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(46, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(46, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 左括号
            MTButton btn = (MTButton) findViewById(R.id.zuokuohao);
            // Press sends 225 and then 38. Release lets go of 38 before 225, so 225 is down for
            // the whole time 38 is. The right parenthesis below pairs 225 with 39 in the same
            // order.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(225, true);
                    m_kb.Event(38, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(38, false);
                    m_kb.Event(225, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 右括号
            MTButton btn = (MTButton) findViewById(R.id.youkuohao);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(225, true);
                    m_kb.Event(39, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(39, false);
                    m_kb.Event(225, false);
                }
            });
            m_btns.add(btn);
        }


        {
            // Initialize back
            MTButton btn = (MTButton) findViewById(R.id.back);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(42, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(42, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize clear
            MTButton btn = (MTButton) findViewById(R.id.clear);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(41, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(41, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize divide
            MTButton btn = (MTButton) findViewById(R.id.divide);
            // Operator buttons each have their own code: divide 84 and multiply 85 here, and
            // further down reduce 86, plus 87 and enter 88.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(84, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(84, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize multi
            MTButton btn = (MTButton) findViewById(R.id.multi);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(85, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(85, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize seven
            MTButton btn = (MTButton) findViewById(R.id.num_7);
            // Digit codes are not in digit order. Keys 1 to 9 use 89 to 97, 0 uses 98 and the dot
            // uses 99. For example, num_7 sends 95, which is 89 + 6.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(95, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(95, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 8
            MTButton btn = (MTButton) findViewById(R.id.num_8);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(96, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(96, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 9
            MTButton btn = (MTButton) findViewById(R.id.num_9);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(97, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(97, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 4
            MTButton btn = (MTButton) findViewById(R.id.num_4);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(92, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(92, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 5
            MTButton btn = (MTButton) findViewById(R.id.num_5);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(93, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(93, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 6
            MTButton btn = (MTButton) findViewById(R.id.num_6);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(94, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(94, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 1
            MTButton btn = (MTButton) findViewById(R.id.num_1);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(89, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(89, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 2
            MTButton btn = (MTButton) findViewById(R.id.num_2);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(90, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(90, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 3
            MTButton btn = (MTButton) findViewById(R.id.num_3);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(91, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(91, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize 0
            MTButton btn = (MTButton) findViewById(R.id.num_0);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(98, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(98, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize dot
            MTButton btn = (MTButton) findViewById(R.id.num_dot);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(99, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(99, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize reduce
            MTButton btn = (MTButton) findViewById(R.id.reduce);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(86, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(86, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize plus
            MTButton btn = (MTButton) findViewById(R.id.plus);
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(87, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(87, false);
                }
            });
            m_btns.add(btn);
        }

        {
            // Initialize enter
            MTButton btn = (MTButton) findViewById(R.id.enter);
            // Enter is the last button added, so every hit test checks it last.
            btn.setOnEventListener(new MTButtonEventListener() {
                @Override
                public void OnDown() {
                    m_kb.Event(88, true);
                }

                @Override
                public void OnUp() {
                    m_kb.Event(88, false);
                }
            });
            m_btns.add(btn);
        }
    }

    /**
     * Routes raw touches to buttons here instead of leaving them to each view's own handling. A
     * down or pointer-down that lands on a button is consumed by returning true, which skips
     * super.dispatchTouchEvent. So is an up or pointer-up from a pointer found in m_downbtn. Every
     * other event, including all moves and cancels, continues to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x0index;
        switch (ev.getActionMasked() & MotionEvent.ACTION_MASK) {
            // The first finger goes down, and the code reads it at pointer index 0. The first
            // button in m_btns whose IsPtIn accepts the point is pressed and recorded under this
            // pointer's id. A touch that hits no button falls through to super.
            case MotionEvent.ACTION_DOWN:
                x0index = 0;
                // x and y are declared in this case but stay in scope for the rest of the switch.
                // Each later case assigns them before reading them, as Java requires.
                float x = ev.getX(x0index);
                float y = ev.getY(x0index);

                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index).IsPtIn(x, y)) {
                        m_btns.get(index).setPressed(true);
                        m_downbtn.put(ev.getPointerId(x0index), m_btns.get(index));
                        return true;
                    }
                }
                break;
            // The last finger lifts. If this pointer's id has no entry, for example because the
            // finger slid off its button earlier, SparseArray.get returns null, no button matches
            // and the event goes to super.
            case MotionEvent.ACTION_UP:
                x0index = 0;
                x = ev.getX(x0index);
                y = ev.getY(x0index);

                // A lift is matched by m_downbtn, not by where the finger ends up, so the button
                // this pointer pressed is released even if it lifts outside it.
                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index) == m_downbtn.get(ev.getPointerId(x0index))) {
                        m_btns.get(index).setPressed(false);
                        m_downbtn.remove(ev.getPointerId(x0index));
                        return true;
                    }
                }
                break;
            // A move event carries every active pointer, so all of them are checked. A held button
            // is released and forgotten once its pointer leaves it. Sliding back in does not press
            // it again, because only the down cases press buttons. Moves are never consumed.
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < ev.getPointerCount(); p++) {
                    MTButton btn = m_downbtn.get(ev.getPointerId(p));
                    if (btn != null) {
                        x = ev.getX(p);
                        y = ev.getY(p);
                        if (!btn.IsPtIn(x, y)) {
                            btn.setPressed(false);
                            m_downbtn.remove(ev.getPointerId(p));
                        }
                    }
                }
                break;
            // Another finger goes down while one is already down. getActionIndex gives the index
            // of the pointer that changed, and its id is what gets stored, so several buttons can
            // be held at once, one per finger.
            case MotionEvent.ACTION_POINTER_DOWN:
                x = ev.getX(ev.getActionIndex());
                y = ev.getY(ev.getActionIndex());

                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index).IsPtIn(x, y)) {
                        m_btns.get(index).setPressed(true);
                        m_downbtn.put(ev.getPointerId(ev.getActionIndex()), m_btns.get(index));
                        return true;
                    }
                }
                break;
            // A finger other than the last lifts. Only the button held under that finger's id is
            // released; buttons held by the remaining fingers stay pressed.
            case MotionEvent.ACTION_POINTER_UP:
                x = ev.getX(ev.getActionIndex());
                y = ev.getY(ev.getActionIndex());

                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index) == m_downbtn.get(ev.getPointerId(ev.getActionIndex()))) {
                        m_btns.get(index).setPressed(false);
                        m_downbtn.remove(ev.getPointerId(ev.getActionIndex()));
                        return true;
                    }
                }
                break;
            // The gesture was cancelled. Every held button is unpressed and the map is emptied, so
            // no pointer id carries a stale entry into the next gesture.
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < m_downbtn.size(); i++) {
                    m_downbtn.valueAt(i).setPressed(false);
                }
                m_downbtn.clear();
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume()
    {
        // Sends a screen-view hit on every resume, not only after creation, under the screen name
        // Mode~numeric_keys. getApplication must return a ZenrimexApp, or the cast throws.
        super.onResume();
        // Obtain the shared Tracker instance.
        ZenrimexApp application = (ZenrimexApp) getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Mode~" + "numeric_keys");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Both remaining lifecycle overrides only delegate to MoActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
