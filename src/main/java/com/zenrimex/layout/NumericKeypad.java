/*
 * Presents an on-screen numeric keypad whose buttons drive key input in one of two modes, chosen
 * by the intent that starts it. onCreate wires each button in the layout to a TouchListener and
 * records it in buttons. dispatchTouchEvent hit-tests pointers against that list, maps pointer ids
 * to buttons in activePointers and sets each button's pressed state, so several keys can be held
 * together. In the default mode the listeners set and clear codes on one shared KeyboardReport.
 * When the intent carries forResult=true, they instead store a down and an up KeyInput in
 * resultBundle, and the first release hands the bundle back through returnInputs and ends the
 * activity. Five buttons ignore the mode: two call ControlSender actions on release, and three
 * always go through the KeyboardReport.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.input.ControlSender;
import com.zenrimex.input.KeyInput;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;
import com.zenrimex.ui.TouchListener;
import com.zenrimex.ui.TouchTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * All pointer routing happens in dispatchTouchEvent, which runs before the event is passed on to
 * the window's views.
 */
public class NumericKeypad extends ConnectionStatusActivity {
    /**
     * Holds every button wired in onCreate, in the order they are added. dispatchTouchEvent scans
     * it front to back and takes the first hit, so where two targets overlap, the one added
     * earlier wins.
     */
    private List<TouchTarget> buttons = new ArrayList<>();
    /**
     * A single report object shared by every listener, so keys held on different buttons at the
     * same time are set on the same object.
     */
    private KeyboardReport keyboard = new KeyboardReport();
    private ControlSender actions = new ControlSender();

    /**
     * Set once in onCreate from the "forResult" extra. Each dual-mode listener checks it on every
     * press and release to choose between recording a KeyInput and driving the KeyboardReport.
     */
    private boolean returnResult = false;
    /**
     * Holds at most one "downInput" and one "upInput", because a Bundle keeps one value per key. A
     * later press therefore replaces the earlier "downInput".
     */
    private Bundle resultBundle = new Bundle();

    /**
     * Maps a pointer id to the button that pointer went down on. An entry lasts until the pointer
     * lifts, the gesture is cancelled or the pointer moves off the button; pointers that landed on
     * no button never get an entry.
     */
    private SparseArray<TouchTarget> activePointers = new SparseArray<>();

    // Hands the collected key inputs back to the caller and closes the keypad.
    private void returnInputs() {
        // The whole bundle goes in as the "inputs" extra, so the caller reads "downInput" and
        // "upInput" from inside it.
        Intent intent = new Intent();
        intent.putExtra("inputs", resultBundle);
        // The result has to be set before finish so that it is delivered when the activity closes.
        setResult(RESULT_OK, intent);
        finish();
    }

    // Tracks which button each pointer is on so several keys can be held at once.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stays false for downs that miss every button, and for all moves and cancels, so those
        // events still reach super.dispatchTouchEvent.
        boolean consumed = false;
        switch (ev.getActionMasked())
        {
            // The first finger of a gesture. Its data sits at index 0, while later fingers are
            // located through getActionIndex in the next case.
            case MotionEvent.ACTION_DOWN: {
                float pointerX = ev.getX(0);
                float pointerY = ev.getY(0);

                // Stops at the first button whose hitTest passes, so one pointer presses at most
                // one button.
                for (int i = 0; i < buttons.size(); ++i) {
                    if (buttons.get(i).hitTest(pointerX, pointerY)) {
                        consumed = true;
                        buttons.get(i).setPressed(true);
                        // Keyed by pointer id rather than index, because indexes shift as other
                        // pointers come and go while an id stays fixed for the life of its
                        // pointer.
                        activePointers.put(ev.getPointerId(0), buttons.get(i));
                        break;
                    }
                }
            }
            break;

            // A further finger touches down while others are held. getActionIndex gives that new
            // finger's index inside this event.
            case MotionEvent.ACTION_POINTER_DOWN: {
                float pointerX = ev.getX(ev.getActionIndex());
                float pointerY = ev.getY(ev.getActionIndex());

                for (int i = 0; i < buttons.size(); ++i) {
                    if (buttons.get(i).hitTest(pointerX, pointerY)) {
                        consumed = true;
                        buttons.get(i).setPressed(true);
                        activePointers.put(ev.getPointerId(ev.getActionIndex()), buttons.get(i));
                        break;
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // ACTION_UP always concerns the last remaining pointer, which is at index 0.
                // A release clears the button the pointer pressed, wherever the pointer lifts,
                // and drops the pointer's entry from activePointers.
                TouchTarget button = activePointers.get(ev.getPointerId(0));
                // Null when the lifting pointer never hit a button or has already slid off one.
                // Such a lift is not consumed and goes on to super.
                if (button != null) {
                    consumed = true;
                    button.setPressed(false);
                    activePointers.remove(ev.getPointerId(0));
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Only the finger that lifted is looked up, by the id at getActionIndex. The other
                // held buttons keep their pressed state and their entries.
                TouchTarget button = activePointers.get(ev.getPointerId(ev.getActionIndex()));
                if (button != null) {
                    consumed = true;
                    button.setPressed(false);
                    activePointers.remove(ev.getPointerId(ev.getActionIndex()));
                }
            }
            break;

            // Releases every held button at once and empties the map. Nothing is marked consumed,
            // so super still receives the cancel.
            case MotionEvent.ACTION_CANCEL: {
                for (int i = 0; i < activePointers.size(); ++i) {
                    activePointers.valueAt(i).setPressed(false);
                }
                activePointers.clear();
            }
            break;

            // Handles sliding off a key: a held pointer that leaves its button's area releases
            // that button and loses its entry. Sliding onto another button presses nothing, since
            // only the two down cases add entries.
            case MotionEvent.ACTION_MOVE: {
                // Every pointer in the event is checked, because one MOVE event carries the
                // positions of all fingers.
                for (int i = 0; i < ev.getPointerCount(); ++i) {
                    TouchTarget button = activePointers.get(ev.getPointerId(i));
                    if (button != null) {
                        if (!button.hitTest(ev.getX(i), ev.getY(i))) {
                            button.setPressed(false);
                            // The loop walks the event's pointers, not activePointers, so removing
                            // an entry here does not change which pointers the loop visits.
                            activePointers.remove(ev.getPointerId(i));
                        }
                    }
                }
                break;
            }
        }

        // An event that touched a button stops here. Anything else continues to the activity's
        // normal view dispatch.
        return consumed || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numeric_keypad);

        // Defaults to false when the extra is absent, which selects the keyboard mode.
        returnResult = getIntent().getBooleanExtra("forResult", false);

        // The "key_vibrate" preference defaults to true, and the same value goes to both button
        // classes, so text and image buttons follow one setting.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        MTTextButton.configureHaptics(this, pref.getBoolean("key_vibrate", true));
        MTImageButton.configureHaptics(this, pref.getBoolean("key_vibrate", true));

        // Reused for each button in turn. Each block looks up a view, attaches its listener and
        // then appends it to buttons, which fixes the hit-test order.
        TouchTarget p = null;

        p = findViewById(R.id.excel);
        // Acts only on release, since onPress is empty, and takes the same action whatever
        // returnResult is.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                actions.openExcel();
            }
        });
        buttons.add(p);

        p = findViewById(R.id.numlock);
        // Pattern shared by every dual-mode key below. In result mode, a press stores KeyInput(0,
        // code) under "downInput", and a release stores KeyInput(1, code) under "upInput" and then
        // calls returnInputs. Otherwise, press and release call setKey with true and then false.
        // For example, a tap here with forResult=true returns downInput (0, 0x53) and upInput (1,
        // 0x53), and the activity closes.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x53));
                else
                    keyboard.setKey(0x53, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x53));
                    // The first release in result mode ends the activity, so at most one up input
                    // is ever returned.
                    returnInputs();
                } else
                    keyboard.setKey(0x53, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.calculator);
        // Like the excel button, this one only calls a ControlSender action on release and ignores
        // returnResult.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                actions.openCalculator();
            }
        });
        buttons.add(p);

        p = findViewById(R.id.switcher);
        // Uses press and commit on the KeyboardReport instead of setKey, and ignores returnResult.
        // Both codes are given before one commit on press, and release calls press(0) before
        // committing again.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                keyboard.press(0xe2);
                keyboard.press(0x2b);
                keyboard.commit();
            }

            @Override
            public void onRelease() {
                keyboard.press(0);
                keyboard.commit();
            }
        });
        buttons.add(p);

        p = findViewById(R.id.equal);
        // Dual-mode key following the numlock pattern, with code 0x2e.
        p.setOnEventListener(new TouchListener() {

            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x2e));
                else
                    keyboard.setKey(0x2e, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x2e));
                    returnInputs();
                } else
                    keyboard.setKey(0x2e, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.zuokuohao);
        // Always drives the keyboard, whatever returnResult is. On press 0xe1 is set before 0x26,
        // and on release it is cleared after it, so 0xe1 stays set for as long as 0x26 is.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                keyboard.setKey(0xe1, true);
                keyboard.setKey(0x26, true);
            }

            @Override
            public void onRelease() {
                keyboard.setKey(0x26, false);
                keyboard.setKey(0xe1, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.youkuohao);
        // Same wrapping as zuokuohao, with 0x27: 0xe1 is set first and cleared last.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                keyboard.setKey(0xe1, true);
                keyboard.setKey(0x27, true);
            }

            @Override
            public void onRelease() {
                keyboard.setKey(0x27, false);
                keyboard.setKey(0xe1, false);
            }

        });
        buttons.add(p);

        p = findViewById(R.id.back);
        // Dual-mode key following the numlock pattern, with code 0x2a.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x2a));
                else
                    keyboard.setKey(0x2a, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x2a));
                    returnInputs();
                } else
                    keyboard.setKey(0x2a, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.clear);
        // Dual-mode key following the numlock pattern, with code 0x29.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x29));
                else
                    keyboard.setKey(0x29, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x29));
                    returnInputs();
                } else
                    keyboard.setKey(0x29, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.divide);
        // Dual-mode key following the numlock pattern, with code 0x54.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x54));
                else
                    keyboard.setKey(0x54, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x54));
                    returnInputs();
                } else
                    keyboard.setKey(0x54, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.multi);
        // Dual-mode key following the numlock pattern, with code 0x55.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x55));
                else
                    keyboard.setKey(0x55, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x55));
                    returnInputs();
                } else
                    keyboard.setKey(0x55, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_7);
        // The digit keys that follow use the numlock pattern, each with its own code; this one
        // passes 0x5f.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x5f));
                else
                    keyboard.setKey(0x5f, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x5f));
                    returnInputs();
                } else
                    keyboard.setKey(0x5f, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_8);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x60));
                else
                    keyboard.setKey(0x60, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x60));
                    returnInputs();
                } else
                    keyboard.setKey(0x60, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_9);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x61));
                else
                    keyboard.setKey(0x61, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x61));
                    returnInputs();
                } else
                    keyboard.setKey(0x61, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_4);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x5c));
                else
                    keyboard.setKey(0x5c, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x5c));
                    returnInputs();
                } else
                    keyboard.setKey(0x5c, false);
            }
        });
        buttons.add(p);
        // Same digit pattern, with code 0x5d.
        p = findViewById(R.id.num_5);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x5d));
                else
                    keyboard.setKey(0x5d, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x5d));
                    returnInputs();
                } else
                    keyboard.setKey(0x5d, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_6);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x5e));
                else
                    keyboard.setKey(0x5e, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x5e));
                    returnInputs();
                } else
                    keyboard.setKey(0x5e, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_1);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x59));
                else
                    keyboard.setKey(0x59, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x59));
                    returnInputs();
                } else
                    keyboard.setKey(0x59, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_2);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x5a));
                else
                    keyboard.setKey(0x5a, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x5a));
                    returnInputs();
                } else
                    keyboard.setKey(0x5a, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_3);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x5b));
                else
                    keyboard.setKey(0x5b, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x5b));
                    returnInputs();
                } else
                    keyboard.setKey(0x5b, false);
            }
        });
        buttons.add(p);

        // Same digit pattern, with code 0x62.
        p = findViewById(R.id.num_0);

        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x62));
                else
                    keyboard.setKey(0x62, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x62));
                    returnInputs();
                } else
                    keyboard.setKey(0x62, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.num_dot);
        // Dual-mode key following the numlock pattern, with code 0x63.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x63));
                else
                    keyboard.setKey(0x63, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x63));
                    returnInputs();
                } else
                    keyboard.setKey(0x63, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.reduce);
        // Dual-mode key following the numlock pattern, with code 0x56.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x56));
                else
                    keyboard.setKey(0x56, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x56));
                    returnInputs();
                } else
                    keyboard.setKey(0x56, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.plus);
        // Dual-mode key following the numlock pattern, with code 0x57.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x57));
                else
                    keyboard.setKey(0x57, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x57));
                    returnInputs();
                } else
                    keyboard.setKey(0x57, false);
            }
        });
        buttons.add(p);

        p = findViewById(R.id.enter);
        // Dual-mode key following the numlock pattern, with code 0x58. In result mode, releasing
        // it closes the keypad like any other dual-mode key.
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (returnResult)
                    resultBundle.putSerializable("downInput", new KeyInput(0, 0x58));
                else
                    keyboard.setKey(0x58, true);
            }

            @Override
            public void onRelease() {
                if (returnResult) {
                    resultBundle.putSerializable("upInput", new KeyInput(1, 0x58));
                    returnInputs();
                } else
                    keyboard.setKey(0x58, false);
            }
        });
        // The last add, after which buttons holds every wired target in the order
        // dispatchTouchEvent tests them.
        buttons.add(p);
    }
}
