/*
 * Shows an on-screen keyboard and turns touches on its keys into numeric key codes. Codes either
 * go out live through a KeyboardReport or, when the activity was started with the forResult extra,
 * are captured as one press/release pair and handed back to the caller. onCreate must run first:
 * it reads the mode, inflates the layout, registers a listener on every key and appends each key
 * to keyButtons. dispatchTouchEvent then hit-tests touches against keyButtons in that order and
 * records in pointerButtons which key each pointer id holds, so that moves and lifts can unpress
 * keys. Both callbacks of every listener branch on resultMode, and the capture path ends the
 * activity through returnInputs.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.input.KeyInput;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;
import com.zenrimex.ui.TouchListener;
import com.zenrimex.ui.TouchTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ConnectionStatusActivity; any touch that no key consumes is passed on to that
 * superclass's dispatchTouchEvent.
 */
public class TypewriterKeyboard extends ConnectionStatusActivity {
    /**
     * Every key registered in onCreate, in registration order. Hit tests scan from index 0 and
     * stop at the first key whose hitTest matches, so where two keys overlap, the one added
     * earlier wins. The list is empty until onCreate runs, and until then no touch is consumed
     * here.
     */
    private List<TouchTarget> keyButtons = new ArrayList<TouchTarget>();
    /**
     * Maps a pointer id to the key that pointer pressed. put replaces any key already stored for
     * that id, and removing an id that has no entry does nothing, so a lift over a key the pointer
     * never pressed leaves the map unchanged.
     */
    private SparseArray<TouchTarget> pointerButtons = new SparseArray<TouchTarget>();
    /**
     * One sender shared by all key listeners; in live mode each press or release passes a key code
     * and a down flag to setKey.
     */
    private KeyboardReport keyboardSender = new KeyboardReport();
    /**
     * Set once in onCreate from the forResult intent extra, defaulting to false when the extra is
     * absent; every listener reads it at call time to choose between sending and capturing.
     */
    private boolean resultMode = false;
    /**
     * Holds the captured pair under downInput and upInput. A Bundle put overwrites an existing
     * entry, so if a second key is pressed before any release, downInput keeps only the later
     * press.
     */
    private Bundle pendingInputs = new Bundle();

    /**
     * Wraps the captured bundle in an Intent under the extra name inputs, reports RESULT_OK and
     * finishes the activity, so in result mode the first key release ends the session.
     */
    private void returnInputs(){
        Intent data = new Intent();
        data.putExtra("inputs", pendingInputs);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stays true whenever a key consumed the event; it becomes false only when no key matched
        // and the superclass also declined the event.
        boolean retVal = true;
        // Set only when a down or up lands on a key. Move events never set it, so every move is
        // also passed to the superclass.
        boolean consumed = false;
        // getActionMasked strips the pointer index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP match their cases whichever finger acted; getActionIndex then gives
        // that finger's index.
        switch (ev.getActionMasked()) {
            // First finger down: only index 0 exists yet, so the coordinates and the pointer id
            // are both read at index 0.
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX(0);
                float y = ev.getY(0);
                // Linear scan in keyButtons order; a touch on right, the last of the 63 keys
                // added, is checked against every other key before it matches.
                for (int i = 0; i < keyButtons.size(); i++)
                    if (keyButtons.get(i).hitTest(x, y)) {
                        keyButtons.get(i).setPressed(true);
                        // Records ownership so that a later move can find and unpress this key by
                        // pointer id alone, even after the finger has left the key.
                        pointerButtons.put(ev.getPointerId(0), keyButtons.get(i));
                        consumed = true;
                        // Stops at the first match, so one touch presses at most one key.
                        break;
                    }
            }
            break;
            // Last finger up. The key unpressed is whichever key lies under the lift point, found
            // by a fresh hit test, not the key stored for the pointer. If the finger lifts outside
            // every key, nothing is unpressed here and the event goes to the superclass.
            case MotionEvent.ACTION_UP: {
                float x = ev.getX(0);
                float y = ev.getY(0);
                for (int i = 0; i < keyButtons.size(); i++)
                    if (keyButtons.get(i).hitTest(x, y)) {
                        keyButtons.get(i).setPressed(false);
                        // Drops the pointer's entry; if a move has already removed it, this remove
                        // does nothing.
                        pointerButtons.remove(ev.getPointerId(0));
                        consumed = true;
                        break;
                    }
            }
            break;
            // Moves only release keys: for each pointer still tracked, if its point has left the
            // held key, that key is unpressed and the entry is dropped. Sliding onto another key
            // does not press it, because no move path calls setPressed(true).
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    // get returns null for a pointer that never pressed a key or has already been
                    // released, and such pointers are skipped.
                    TouchTarget btn = pointerButtons.get(ev.getPointerId(i));
                    if (btn!=null)
                        if (!btn.hitTest(ev.getX(i), ev.getY(i))) {
                            btn.setPressed(false);
                            pointerButtons.remove(ev.getPointerId(i));
                        }
                }
                break;
            // Extra finger down: getActionIndex names the finger that changed, while index 0 may
            // be a finger already holding a key. Example: finger A with id 0 holds a key and
            // finger B lands with action index 1 and id 1, so B's key is stored under 1 and A's
            // entry is left untouched.
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = ev.getX(ev.getActionIndex());
                float y = ev.getY(ev.getActionIndex());
                for (int i = 0; i < keyButtons.size(); i++)
                    if (keyButtons.get(i).hitTest(x, y)) {
                        keyButtons.get(i).setPressed(true);
                        pointerButtons.put(ev.getPointerId(ev.getActionIndex()), keyButtons.get(i));
                        consumed = true;
                        break;
                    }
            }
            break;
            // A finger other than the last one lifts: the same hit-test release as ACTION_UP, but
            // for the finger at the action index, so keys held by the other fingers stay pressed.
            case MotionEvent.ACTION_POINTER_UP: {
                float x = ev.getX(ev.getActionIndex());
                float y = ev.getY(ev.getActionIndex());
                for (int i = 0; i < keyButtons.size(); i++)
                    if (keyButtons.get(i).hitTest(x, y)) {
                        keyButtons.get(i).setPressed(false);
                        pointerButtons.remove(ev.getPointerId(ev.getActionIndex()));
                        consumed = true;
                        break;
                    }
            }
            break;
        }

        // Short-circuit: super.dispatchTouchEvent runs only when no key consumed the event, so a
        // touch that lands on a key never reaches the superclass's handling.
        if (!consumed && !super.dispatchTouchEvent(ev))
            retVal = false;

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read before any listener is registered, so every callback sees the final mode.
        resultMode = intent.getBooleanExtra("forResult", false);
        // Must come before every findViewById below; until the content view is set, the lookups
        // find no views.
        setContentView(R.layout.typewriter_keys);
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both button classes get the same key_vibrate preference, which defaults to true when the
        // user has never set it.
        MTTextButton.configureHaptics(this,prfs.getBoolean("key_vibrate",true));
        MTImageButton.configureHaptics(this,prfs.getBoolean("key_vibrate",true));
        // The layout must hold a TouchTarget for each id used in this method: a missing id gives
        // null and fails at setOnEventListener, and a view of any other type fails at the cast.
        TouchTarget esc = (TouchTarget) findViewById(R.id.esc);
        // Every key gets this same two-branch listener, differing only in its code, here 41. In
        // result mode a press stores KeyInput(0,41) as downInput; in live mode it calls setKey(41,
        // true).
        esc.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,41));
                else
                    keyboardSender.setKey(41, true);
            }

            @Override
            public void onRelease() {
                if (resultMode) {
                    pendingInputs.putSerializable("upInput",new KeyInput(1,41));
                    // This must come after the "upInput" entry is stored, because
                    // returnInputs sends the bundle as it is at that moment.
                    returnInputs();
                }
                else
                    keyboardSender.setKey(41, false);
            }
        });

        // Registration order sets hit-test priority: esc is index 0 and is checked before every
        // other key.
        keyButtons.add(esc);
        // dunhao is index 1. A tap on it in result mode returns inputs holding downInput
        // KeyInput(0,53) and upInput KeyInput(1,53).
        TouchTarget dunhao = (TouchTarget) findViewById(R.id.dunhao);
        dunhao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,53));
                else
                    keyboardSender.setKey(53, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,53));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(53, false);
            }
        });

        keyButtons.add(dunhao);
        // jianhao is index 2. Press and release both use 45, so the live receiver gets setKey(45,
        // true) followed by setKey(45, false).
        TouchTarget jianhao = (TouchTarget) findViewById(R.id.jianhao);
        jianhao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,45));
                else
                    keyboardSender.setKey(45, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,45));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(45, false);
            }
        });

        keyButtons.add(jianhao);
        // dengyuhao is index 3 and uses code 46 in both branches.
        TouchTarget dengyuhao = (TouchTarget) findViewById(R.id.dengyuhao);
        dengyuhao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,46));
                else
                    keyboardSender.setKey(46, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,46));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(46, false);
            }
        });

        keyButtons.add(dengyuhao);
        // zuozhonghao (index 4, code 47) and youzhonghao (index 5, code 48) use consecutive codes.
        TouchTarget zuozhonghao = (TouchTarget) findViewById(R.id.zuozhonghao);
        zuozhonghao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,47));
                else
                    keyboardSender.setKey(47, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,47));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(47, false);
            }
        });

        keyButtons.add(zuozhonghao);
        // youzhonghao is index 5; a result-mode tap returns KeyInput(0,48) and KeyInput(1,48).
        TouchTarget youzhonghao = (TouchTarget) findViewById(R.id.youzhonghao);
        youzhonghao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,48));
                else
                    keyboardSender.setKey(48, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,48));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(48, false);
            }
        });

        keyButtons.add(youzhonghao);
        // del is index 6 and uses code 76, the highest code among the keys registered so far.
        TouchTarget del = (TouchTarget) findViewById(R.id.del);
        del.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,76));
                else
                    keyboardSender.setKey(76, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,76));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(76, false);
            }
        });

        keyButtons.add(del);
        // backspace is index 7 and uses code 42.
        TouchTarget backspace = (TouchTarget) findViewById(R.id.backspace);
        backspace.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,42));
                else
                    keyboardSender.setKey(42, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,42));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(42, false);
            }
        });

        keyButtons.add(backspace);
        // The digit keys num_1 to num_9 use ascending codes 30 through 38, and num_0 follows with
        // 39. They occupy indexes 8 to 17 in keyButtons, so num_1 is index 8 with code 30.
        TouchTarget num_1 = (TouchTarget) findViewById(R.id.num_1);
        num_1.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,30));
                else
                    keyboardSender.setKey(30, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,30));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(30, false);
            }
        });

        keyButtons.add(num_1);
        TouchTarget num_2 = (TouchTarget) findViewById(R.id.num_2);
        // num_2 is index 9 with code 31, one more than num_1.
        num_2.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,31));
                else
                    keyboardSender.setKey(31, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,31));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(31, false);
            }
        });

        keyButtons.add(num_2);
        TouchTarget num_3 = (TouchTarget) findViewById(R.id.num_3);
        // num_3 is index 10 with code 32.
        num_3.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,32));
                else
                    keyboardSender.setKey(32, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,32));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(32, false);
            }
        });

        keyButtons.add(num_3);
        TouchTarget num_4 = (TouchTarget) findViewById(R.id.num_4);
        // num_4 is index 11 with code 33.
        num_4.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,33));
                else
                    keyboardSender.setKey(33, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,33));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(33, false);
            }
        });

        keyButtons.add(num_4);
        TouchTarget num_5 = (TouchTarget) findViewById(R.id.num_5);
        // num_5 is index 12 with code 34.
        num_5.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,34));
                else
                    keyboardSender.setKey(34, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,34));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(34, false);
            }
        });

        keyButtons.add(num_5);
        TouchTarget num_6 = (TouchTarget) findViewById(R.id.num_6);
        // num_6 is index 13 with code 35.
        num_6.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,35));
                else
                    keyboardSender.setKey(35, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,35));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(35, false);
            }
        });

        keyButtons.add(num_6);
        TouchTarget num_7 = (TouchTarget) findViewById(R.id.num_7);
        // num_7 is index 14 with code 36.
        num_7.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,36));
                else
                    keyboardSender.setKey(36, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,36));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(36, false);
            }
        });

        keyButtons.add(num_7);
        TouchTarget num_8 = (TouchTarget) findViewById(R.id.num_8);
        // num_8 is index 15 with code 37.
        num_8.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,37));
                else
                    keyboardSender.setKey(37, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,37));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(37, false);
            }
        });

        keyButtons.add(num_8);
        TouchTarget num_9 = (TouchTarget) findViewById(R.id.num_9);
        // num_9 is index 16 with code 38, the last of the run that starts at 30.
        num_9.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,38));
                else
                    keyboardSender.setKey(38, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,38));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(38, false);
            }
        });

        keyButtons.add(num_9);
        TouchTarget num_0 = (TouchTarget) findViewById(R.id.num_0);
        // num_0 is index 17 with code 39; it comes after num_9 both in keyButtons and in code.
        num_0.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,39));
                else
                    keyboardSender.setKey(39, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,39));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(39, false);
            }
        });

        keyButtons.add(num_0);
        // The letter keys are not added in code order: q, the first letter added at index 18,
        // sends 20, while a, added later at index 29, sends 4.
        TouchTarget q = (TouchTarget) findViewById(R.id.q);
        q.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,20));
                else
                    keyboardSender.setKey(20, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,20));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(20, false);
            }
        });

        keyButtons.add(q);
        // w is index 19 and uses code 26.
        TouchTarget w = (TouchTarget) findViewById(R.id.w);
        w.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,26));
                else
                    keyboardSender.setKey(26, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,26));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(26, false);
            }
        });

        keyButtons.add(w);
        // e is index 20 and uses code 8; a result-mode tap returns KeyInput(0,8) and
        // KeyInput(1,8).
        TouchTarget e = (TouchTarget) findViewById(R.id.e);
        e.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,8));
                else
                    keyboardSender.setKey(8, true);
            }

            // In result mode this is the release that ends the activity once e has been tapped; no
            // later key is captured.
            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,8));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(8, false);
            }
        });

        keyButtons.add(e);
        // r is index 21 and uses code 21.
        TouchTarget r = (TouchTarget) findViewById(R.id.r);
        r.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,21));
                else
                    keyboardSender.setKey(21, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,21));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(21, false);
            }
        });

        keyButtons.add(r);
        // t is index 22 and uses code 23.
        TouchTarget t = (TouchTarget) findViewById(R.id.t);
        t.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,23));
                else
                    keyboardSender.setKey(23, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,23));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(23, false);
            }
        });

        keyButtons.add(t);
        // y is index 23 and uses code 28.
        TouchTarget y = (TouchTarget) findViewById(R.id.y);
        y.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,28));
                else
                    keyboardSender.setKey(28, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,28));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(28, false);
            }
        });

        keyButtons.add(y);
        // u is index 24 and uses code 24.
        TouchTarget u = (TouchTarget) findViewById(R.id.u);
        u.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,24));
                else
                    keyboardSender.setKey(24, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,24));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(24, false);
            }
        });

        keyButtons.add(u);
        // This local i is the key view for R.id.i, index 25, code 12; it is unrelated to the loop
        // counters in dispatchTouchEvent.
        TouchTarget i = (TouchTarget) findViewById(R.id.i);
        i.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,12));
                else
                    keyboardSender.setKey(12, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,12));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(12, false);
            }
        });

        keyButtons.add(i);
        // o is index 26 and uses code 18.
        TouchTarget o = (TouchTarget) findViewById(R.id.o);
        o.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,18));
                else
                    keyboardSender.setKey(18, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,18));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(18, false);
            }
        });

        keyButtons.add(o);
        // p is index 27 and uses code 19, one more than o.
        TouchTarget p = (TouchTarget) findViewById(R.id.p);
        p.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,19));
                else
                    keyboardSender.setKey(19, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,19));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(19, false);
            }
        });

        keyButtons.add(p);
        // tab is index 28 and uses code 43.
        TouchTarget tab = (TouchTarget) findViewById(R.id.tab);
        tab.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,43));
                else
                    keyboardSender.setKey(43, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,43));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(43, false);
            }
        });

        keyButtons.add(tab);
        // a is index 29 and uses code 4, the lowest code of any key here.
        TouchTarget a = (TouchTarget) findViewById(R.id.a);
        a.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,4));
                else
                    keyboardSender.setKey(4, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,4));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(4, false);
            }
        });

        keyButtons.add(a);
        // s is index 30 and uses code 22.
        TouchTarget s = (TouchTarget) findViewById(R.id.s);
        s.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,22));
                else
                    keyboardSender.setKey(22, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,22));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(22, false);
            }
        });

        keyButtons.add(s);
        // d is index 31 and uses code 7.
        TouchTarget d = (TouchTarget) findViewById(R.id.d);
        d.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,7));
                else
                    keyboardSender.setKey(7, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,7));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(7, false);
            }
        });

        keyButtons.add(d);
        // f is index 32 and uses code 9.
        TouchTarget f = (TouchTarget) findViewById(R.id.f);
        f.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,9));
                else
                    keyboardSender.setKey(9, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,9));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(9, false);
            }
        });

        keyButtons.add(f);
        // g is index 33 and uses code 10.
        TouchTarget g = (TouchTarget) findViewById(R.id.g);
        g.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,10));
                else
                    keyboardSender.setKey(10, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,10));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(10, false);
            }
        });

        keyButtons.add(g);
        // h is index 34 and uses code 11; f, g and h run 9, 10, 11.
        TouchTarget h = (TouchTarget) findViewById(R.id.h);
        h.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,11));
                else
                    keyboardSender.setKey(11, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,11));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(11, false);
            }
        });

        keyButtons.add(h);
        // j is index 35 and uses code 13.
        TouchTarget j = (TouchTarget) findViewById(R.id.j);
        j.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,13));
                else
                    keyboardSender.setKey(13, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,13));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(13, false);
            }
        });

        keyButtons.add(j);
        // k is index 36 and uses code 14.
        TouchTarget k = (TouchTarget) findViewById(R.id.k);
        k.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,14));
                else
                    keyboardSender.setKey(14, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,14));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(14, false);
            }
        });

        keyButtons.add(k);
        // l is index 37 and uses code 15; j, k and l run 13, 14, 15.
        TouchTarget l = (TouchTarget) findViewById(R.id.l);
        l.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,15));
                else
                    keyboardSender.setKey(15, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,15));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(15, false);
            }
        });

        keyButtons.add(l);
        // caps is index 38 and uses code 57.
        TouchTarget caps = (TouchTarget) findViewById(R.id.caps);
        caps.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,57));
                else
                    keyboardSender.setKey(57, true);
            }

            // Live-mode release sends setKey(57, false), matching the press.
            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,57));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(57, false);
            }
        });

        keyButtons.add(caps);
        // z is index 39 and uses code 29.
        TouchTarget z = (TouchTarget) findViewById(R.id.z);
        z.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,29));
                else
                    keyboardSender.setKey(29, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,29));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(29, false);
            }
        });

        keyButtons.add(z);
        // This local x is the key view for R.id.x, index 40, code 27; it is unrelated to the touch
        // coordinate x in dispatchTouchEvent.
        TouchTarget x = (TouchTarget) findViewById(R.id.x);
        x.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,27));
                else
                    keyboardSender.setKey(27, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,27));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(27, false);
            }
        });

        keyButtons.add(x);
        // c is index 41 and uses code 6.
        TouchTarget c = (TouchTarget) findViewById(R.id.c);
        c.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,6));
                else
                    keyboardSender.setKey(6, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,6));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(6, false);
            }
        });

        keyButtons.add(c);
        // v is index 42 and uses code 25.
        TouchTarget v = (TouchTarget) findViewById(R.id.v);
        v.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,25));
                else
                    keyboardSender.setKey(25, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,25));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(25, false);
            }
        });

        keyButtons.add(v);
        // b is index 43 and uses code 5.
        TouchTarget b = (TouchTarget) findViewById(R.id.b);
        b.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,5));
                else
                    keyboardSender.setKey(5, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,5));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(5, false);
            }
        });

        keyButtons.add(b);
        // n is index 44 and uses code 17.
        TouchTarget n = (TouchTarget) findViewById(R.id.n);
        n.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,17));
                else
                    keyboardSender.setKey(17, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,17));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(17, false);
            }
        });

        keyButtons.add(n);
        // m is index 45 and uses code 16, one less than n.
        TouchTarget m = (TouchTarget) findViewById(R.id.m);
        m.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,16));
                else
                    keyboardSender.setKey(16, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,16));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(16, false);
            }
        });

        keyButtons.add(m);
        // enter is index 46 and uses code 40.
        TouchTarget enter = (TouchTarget) findViewById(R.id.enter);
        enter.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,40));
                else
                    keyboardSender.setKey(40, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,40));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(40, false);
            }
        });

        keyButtons.add(enter);
        // shift is index 47 with code 225. The four keys ctrl, shift, alt and win use codes 224 to
        // 227, but shift is registered well before the other three.
        TouchTarget shift = (TouchTarget) findViewById(R.id.shift);
        shift.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,225));
                else
                    keyboardSender.setKey(225, true);
            }

            // A result-mode release of shift ends the activity like any other key, returning
            // KeyInput(0,225) and KeyInput(1,225) if nothing else was pressed in between.
            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,225));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(225, false);
            }
        });

        keyButtons.add(shift);
        // fenghao is index 48 and uses code 51.
        TouchTarget fenghao = (TouchTarget) findViewById(R.id.fenghao);
        fenghao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,51));
                else
                    keyboardSender.setKey(51, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,51));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(51, false);
            }
        });

        keyButtons.add(fenghao);
        // shuangyinghao is index 49 and uses code 52.
        TouchTarget shuangyinghao = (TouchTarget) findViewById(R.id.shuangyinghao);
        shuangyinghao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,52));
                else
                    keyboardSender.setKey(52, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,52));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(52, false);
            }
        });

        keyButtons.add(shuangyinghao);
        // shuxian is index 50 and uses code 49.
        TouchTarget shuxian = (TouchTarget) findViewById(R.id.shuxian);
        shuxian.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,49));
                else
                    keyboardSender.setKey(49, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,49));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(49, false);
            }
        });

        keyButtons.add(shuxian);
        // zuojian is index 51 and uses code 54.
        TouchTarget zuojian = (TouchTarget) findViewById(R.id.zuojian);
        zuojian.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,54));
                else
                    keyboardSender.setKey(54, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,54));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(54, false);
            }
        });

        keyButtons.add(zuojian);
        // youjian is index 52 and uses code 55, one more than zuojian.
        TouchTarget youjian = (TouchTarget) findViewById(R.id.youjian);
        youjian.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,55));
                else
                    keyboardSender.setKey(55, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,55));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(55, false);
            }
        });

        keyButtons.add(youjian);
        // up is index 53 with code 82. The four arrow ids use codes right 79, left 80, down 81 and
        // up 82, yet up is added well before left, down and right.
        TouchTarget up = (TouchTarget) findViewById(R.id.up);
        up.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,82));
                else
                    keyboardSender.setKey(82, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,82));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(82, false);
            }
        });

        keyButtons.add(up);
        // wenhao is index 54 and uses code 56.
        TouchTarget wenhao = (TouchTarget) findViewById(R.id.wenhao);
        wenhao.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,56));
                else
                    keyboardSender.setKey(56, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,56));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(56, false);
            }
        });

        keyButtons.add(wenhao);
        // ctrl is index 55 and uses code 224, the lowest of the 224 to 227 group.
        TouchTarget ctrl = (TouchTarget) findViewById(R.id.ctrl);
        ctrl.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,224));
                else
                    keyboardSender.setKey(224, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,224));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(224, false);
            }
        });

        keyButtons.add(ctrl);
        // win is index 56 and uses code 227.
        TouchTarget win = (TouchTarget) findViewById(R.id.win);
        win.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,227));
                else
                    keyboardSender.setKey(227, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,227));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(227, false);
            }
        });

        keyButtons.add(win);
        // alt is index 57 and uses code 226, between shift and win.
        TouchTarget alt = (TouchTarget) findViewById(R.id.alt);
        alt.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,226));
                else
                    keyboardSender.setKey(226, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,226));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(226, false);
            }
        });

        keyButtons.add(alt);
        // space is index 58 and uses code 44.
        TouchTarget space = (TouchTarget) findViewById(R.id.space);
        space.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,44));
                else
                    keyboardSender.setKey(44, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,44));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(44, false);
            }
        });

        keyButtons.add(space);
        // f4 is index 59 and uses code 61.
        TouchTarget f4 = (TouchTarget) findViewById(R.id.f4);
        f4.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,61));
                else
                    keyboardSender.setKey(61, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,61));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(61, false);
            }
        });

        keyButtons.add(f4);
        // left is index 60 and uses code 80.
        TouchTarget left = (TouchTarget) findViewById(R.id.left);
        left.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,80));
                else
                    keyboardSender.setKey(80, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,80));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(80, false);
            }
        });

        keyButtons.add(left);
        // down is index 61 and uses code 81.
        TouchTarget down = (TouchTarget) findViewById(R.id.down);
        down.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,81));
                else
                    keyboardSender.setKey(81, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,81));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(81, false);
            }
        });

        keyButtons.add(down);
        // right is index 62, the last key added, so a touch on it runs through the whole list
        // before it matches; its code is 79.
        TouchTarget right = (TouchTarget) findViewById(R.id.right);
        right.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (resultMode)
                    pendingInputs.putSerializable("downInput",new KeyInput(0,79));
                else
                    keyboardSender.setKey(79, true);
            }

            @Override
            public void onRelease() {
                if (resultMode){
                    pendingInputs.putSerializable("upInput",new KeyInput(1,79));
                    returnInputs();
                }
                else
                    keyboardSender.setKey(79, false);
            }
        });

        // Once this add runs, keyButtons is complete; dispatchTouchEvent only reads the list and
        // never adds or removes keys.
        keyButtons.add(right);
    }

}
