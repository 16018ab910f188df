/*
 * Shows a panel of function, navigation, system and shortcut keys and turns touches on them into
 * key states or PC commands. dispatchTouchEvent hit-tests each pointer against the targets that
 * onCreate collects in buttons, and records in pointerButtons which target each pointer holds, so
 * presses and releases pair up finger by finger. Each key target's listener either sets its code
 * down and up in the shared KeyboardReport or, when the activity is launched with the "forResult"
 * extra, records a down and an up KeyInput and hands them back to the caller on release. Power,
 * sleep and restart ask for confirmation in a dialog before calling ControlSender, while mail and
 * the two app shortcuts fire as soon as the finger lifts. Touch dispatch only knows the targets in
 * buttons, so any target that onCreate does not add can never be pressed.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.zenrimex.input.ShortcutSender;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;
import com.zenrimex.ui.TouchListener;
import com.zenrimex.ui.TouchTarget;

import java.util.ArrayList;
import java.util.List;

public class FunctionKeys extends ConnectionStatusActivity {

    /**
     * Every target wired in onCreate, kept in the order it was added. A touch-down scans this list
     * and stops at the first hit, so where two targets overlap the earlier entry wins.
     */
    private List<TouchTarget> buttons = new ArrayList<>();
    // Button currently pressed by each pointer id
    private SparseArray<TouchTarget> pointerButtons = new SparseArray<>();

    /**
     * One report is shared by every key target. Each press sets its code to true and each release
     * sets it to false, so several fingers can hold several keys at the same moment.
     */
    private KeyboardReport keyboard = new KeyboardReport();
    /**
     * Only the mail target uses this, calling pulseHold when the finger lifts.
     */
    private ShortcutSender mailLauncher = new ShortcutSender();
    /**
     * Used by the power, sleep and restart targets after their confirmation dialogs, and directly
     * by the calculator and this-PC targets.
     */
    private ControlSender systemControl = new ControlSender();

    /**
     * Set from the "forResult" intent extra in onCreate. It defaults to false, so a plain launch
     * drives the keyboard directly.
     */
    private boolean isForResult = false;
    /**
     * The key listeners fill this only in result mode, under "downInput" and "upInput", and
     * returnInputs sends it back whole.
     */
    private Bundle resultInputs = new Bundle();

    /**
     * Only returns resultInputs under the "inputs" extra with
     * RESULT_OK and closes the activity. It runs on the first release in result mode, so one press
     * and release is captured per launch.
     */
    private void returnInputs() {
        Intent intent = new Intent();
        // The caller reads the bundle back under "inputs". Its entries come from the press and
        // release listeners.
        intent.putExtra("inputs", resultInputs);
        setResult(Activity.RESULT_OK, intent);
        // setResult comes before finish so that the result is attached when the activity closes.
        finish();

    }

    /**
     * Tracks each finger separately so that two keys can be held at once. A target is pressed only
     * by a down event that lands on it, and it is released by that finger's up, by a cancel, or by
     * that finger moving off it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This becomes true only when an event presses or releases a target, and it decides below
        // whether the event also goes to the normal view dispatch.
        boolean handled = false;

        // getActionMasked strips the pointer-index bits, so the pointer down and pointer up cases
        // match whichever finger caused them.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // On ACTION_DOWN the only pointer is at index 0.
                float x = ev.getX(0);
                float y = ev.getY(0);
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).hitTest(x, y)) {
                        handled = true;
                        buttons.get(i).setPressed(true);
                        // The map is keyed by pointer id rather than index, because indices shift
                        // as other fingers lift while an id stays fixed for the whole gesture.
                        pointerButtons.put(ev.getPointerId(0), buttons.get(i));
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // getActionIndex gives the index of the finger that just went down. Fingers that
                // were already down are not tested again here.
                float x = ev.getX(ev.getActionIndex());
                float y = ev.getY(ev.getActionIndex());
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).hitTest(x, y)) {
                        handled = true;
                        buttons.get(i).setPressed(true);
                        pointerButtons.put(ev.getPointerId(ev.getActionIndex()), buttons.get(i));
                        break;
                    }
                }
                break;
            }
            // On ACTION_UP the last remaining pointer is at index 0. The target that pointer
            // pressed is released wherever it lifts.
            case MotionEvent.ACTION_UP: {
                TouchTarget pressedTarget = pointerButtons.get(ev.getPointerId(0));
                if (pressedTarget != null) {
                    handled = true;
                    pressedTarget.setPressed(false);
                    // Removing the entry lets a later gesture start with no stale mapping for this
                    // id.
                    pointerButtons.remove((ev.getPointerId(0)));
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Only the lifting finger's target is released. For example, with finger 0 on F1
                // and finger 1 on F2, lifting finger 1 releases F2 while F1 stays held.
                TouchTarget pressedTarget = pointerButtons.get(ev.getPointerId(ev.getActionIndex()));
                if (pressedTarget != null) {
                    handled = true;
                    pressedTarget.setPressed(false);
                    pointerButtons.remove(ev.getPointerId(ev.getActionIndex()));
                }
                break;
            }
            // A cancelled gesture releases every target still held, so no key stays down.
            case MotionEvent.ACTION_CANCEL: {
                // Every held target is released before the map is cleared, because once the
                // entries are gone their targets can no longer be found.
                for (int i = 0; i < pointerButtons.size(); i++)
                    pointerButtons.valueAt(i).setPressed(false);
                pointerButtons.clear();
                break;
            }
            // Sliding off a target releases it, but sliding onto another target does not press it,
            // since only down events add entries. A finger dragged from F1 onto F2 therefore
            // releases F1 and leaves F2 untouched.
            case MotionEvent.ACTION_MOVE: {
                // One move event carries the positions of all fingers, so each pointer is checked
                // against the target it holds.
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    TouchTarget pressedTarget = pointerButtons.get(ev.getPointerId(i));
                    if (pressedTarget != null) {
                        // The target is tested at the finger's current position. A finger that
                        // stays inside its target keeps it pressed.
                        if (!pressedTarget.hitTest(ev.getX(i), ev.getY(i))) {
                            pressedTarget.setPressed(false);
                            pointerButtons.remove(ev.getPointerId(i));
                        }
                    }
                }
            }
            // Moves also reach this label and do nothing further. Other actions pass to super
            // without touching any target.
            default:
        }
        // Moves leave handled false, so they always reach super as well. Only down events that
        // hit a target and up events of a pointer holding one skip the normal dispatch.
        if (!handled)
            if (!super.dispatchTouchEvent(ev))
                return false;
        // The event also counts as consumed when the normal dispatch reports that it handled it.
        return true;
    }

    /* Init */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners read this field on every press and release rather than keeping a copy, so
        // its value at touch time decides the mode.
        isForResult = getIntent().getBooleanExtra("forResult", false);

        // The layout must be set before the findViewById calls below, or those lookups would find
        // no views.
        setContentView(R.layout.function_keys);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both button classes receive the same "key_vibrate" setting, which counts as on when it
        // has never been stored.
        MTTextButton.configureHaptics(this, prefs.getBoolean("key_vibrate", true));
        MTImageButton.configureHaptics(this, prefs.getBoolean("key_vibrate", true));

        // press, release
        final TouchTarget printscreen = (TouchTarget) findViewById(R.id.printscreen);
        // Each key target follows one pattern. In result mode, press stores a KeyInput with 0
        // under "downInput", and release stores a KeyInput with 1 under "upInput" and returns the
        // bundle. Otherwise press and release set the code down and up in keyboard. Print screen
        // uses code 70.
        printscreen.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 70) //see HID Table
                    );
                else
                    keyboard.setKey(70, true);//see HID Table
            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    // upInput is stored before returnInputs is called, so the returned bundle
                    // carries both the down and the up entry.
                    resultInputs.putSerializable("upInput", new KeyInput(1, 70));
                    returnInputs();
                } else
                    keyboard.setKey(70, false);//see HID Table
            }
        });

        // A target left out of buttons is never hit by dispatchTouchEvent, so its listener would
        // never run.
        buttons.add(printscreen);

        final TouchTarget scrolllock = (TouchTarget) findViewById(R.id.scrolllock);
        // Scroll lock follows the same pattern with code 71, the code after print screen's.
        scrolllock.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 71) //see HID Table
                    );
                else
                    keyboard.setKey(71, true);
            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 71));
                    returnInputs();
                } else
                    keyboard.setKey(71, false);
            }
        });
        buttons.add(scrolllock);

        final TouchTarget pausebreak = (TouchTarget) findViewById(R.id.pausebreak);
        // Pause/break uses code 72, which completes the run of 70 to 72 for the top row.
        pausebreak.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 72) //see HID Table
                    );
                else
                    keyboard.setKey(72, true);
            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 72));
                    returnInputs();
                } else
                    keyboard.setKey(72, false);

            }
        });
        buttons.add(pausebreak);

        final TouchTarget f1 = (TouchTarget) findViewById(R.id.f1);
        // F1 to F6 use codes 58 to 63, one step per key. F7 to F12 below continue the run at 64 to
        // 69.
        f1.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 58) //see HID Table
                    );
                else
                    keyboard.setKey(58, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    // returnInputs finishes the activity here, so the first release in result mode
                    // ends the capture for this launch.
                    resultInputs.putSerializable("upInput", new KeyInput(1, 58));
                    returnInputs();
                } else
                    keyboard.setKey(58, false);

            }
        });
        buttons.add(f1);

        final TouchTarget f2 = (TouchTarget) findViewById(R.id.f2);
        // F2 uses code 59.
        f2.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 59) //see HID Table
                    );
                else
                    keyboard.setKey(59, true);
            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 59));
                    returnInputs();
                } else
                    keyboard.setKey(59, false);

            }
        });
        buttons.add(f2);

        final TouchTarget f3 = (TouchTarget) findViewById(R.id.f3);
        // F3 uses code 60.
        f3.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 60) //see HID Table
                    );
                else
                    keyboard.setKey(60, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 60));
                    returnInputs();
                } else
                    keyboard.setKey(60, false);

            }
        });
        buttons.add(f3);

        final TouchTarget f4 = (TouchTarget) findViewById(R.id.f4);
        // F4 uses code 61.
        f4.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 61) //see HID Table
                    );
                else
                    keyboard.setKey(61, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 61));
                    returnInputs();
                } else
                    keyboard.setKey(61, false);

            }
        });
        buttons.add(f4);

        final TouchTarget f5 = (TouchTarget) findViewById(R.id.f5);
        // F5 uses code 62.
        f5.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 62) //see HID Table
                    );
                else
                    keyboard.setKey(62, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 62));
                    returnInputs();
                } else
                    keyboard.setKey(62, false);

            }
        });
        buttons.add(f5);

        final TouchTarget f6 = (TouchTarget) findViewById(R.id.f6);
        // F6 uses code 63, the end of the first run of function keys.
        f6.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 63) //see HID Table
                    );
                else
                    keyboard.setKey(63, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 63));
                    returnInputs();
                } else
                    keyboard.setKey(63, false);

            }
        });
        buttons.add(f6);

        final TouchTarget insert = (TouchTarget) findViewById(R.id.insert);
        // Insert uses code 73, which continues on from pause/break's 72 rather than from F6's 63.
        // The codes follow their own order, not the order of the layout.
        insert.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 73) //see HID Table
                    );
                else
                    keyboard.setKey(73, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 73));
                    returnInputs();
                } else
                    keyboard.setKey(73, false);

            }
        });

        buttons.add(insert);

        final TouchTarget home = (TouchTarget) findViewById(R.id.home);
        // Home uses code 74.
        home.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 74) //see HID Table
                    );
                else
                    keyboard.setKey(74, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 74));
                    returnInputs();
                } else
                    keyboard.setKey(74, false);

            }
        });
        buttons.add(home);

        final TouchTarget pageup = (TouchTarget) findViewById(R.id.pageup);
        // Page up uses code 75.
        pageup.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 75) //see HID Table
                    );
                else
                    keyboard.setKey(75, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 75));
                    returnInputs();
                } else
                    keyboard.setKey(75, false);

            }
        });
        buttons.add(pageup);

        final TouchTarget f7 = (TouchTarget) findViewById(R.id.f7);
        // F7 uses code 64, which resumes the function-key run where F6 stopped.
        f7.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 64) //see HID Table
                    );
                else
                    keyboard.setKey(64, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 64));
                    returnInputs();
                } else
                    keyboard.setKey(64, false);

            }
        });
        buttons.add(f7);

        final TouchTarget f8 = (TouchTarget) findViewById(R.id.f8);
        // F8 uses code 65.
        f8.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 65) //see HID Table
                    );
                else
                    keyboard.setKey(65, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 65));
                    returnInputs();
                } else
                    keyboard.setKey(65, false);

            }
        });
        buttons.add(f8);

        final TouchTarget f9 = (TouchTarget) findViewById(R.id.f9);
        // F9 uses code 66.
        f9.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 66) //see HID Table
                    );
                else
                    keyboard.setKey(66, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 66));
                    returnInputs();
                } else
                    keyboard.setKey(66, false);

            }
        });
        buttons.add(f9);

        final TouchTarget f10 = (TouchTarget) findViewById(R.id.f10);
        // F10 uses code 67.
        f10.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 67) //see HID Table
                    );
                else
                    keyboard.setKey(67, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 67));
                    returnInputs();
                } else
                    keyboard.setKey(67, false);

            }
        });
        buttons.add(f10);

        final TouchTarget f11 = (TouchTarget) findViewById(R.id.f11);
        // F11 uses code 68.
        f11.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 68) //see HID Table
                    );
                else
                    keyboard.setKey(68, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 68));
                    returnInputs();
                } else
                    keyboard.setKey(68, false);

            }
        });
        buttons.add(f11);

        final TouchTarget f12 = (TouchTarget) findViewById(R.id.f12);
        // F12 uses code 69, the last of the function keys.
        f12.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 69) //see HID Table
                    );
                else
                    keyboard.setKey(69, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 69));
                    returnInputs();
                } else
                    keyboard.setKey(69, false);

            }
        });
        buttons.add(f12);

        final TouchTarget del = (TouchTarget) findViewById(R.id.del);
        // Delete uses code 76, which continues the insert, home and page up run.
        del.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 76) //see HID Table
                    );
                else
                    keyboard.setKey(76, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 76));
                    returnInputs();
                } else
                    keyboard.setKey(76, false);

            }
        });
        buttons.add(del);

        final TouchTarget end = (TouchTarget) findViewById(R.id.end);
        // End uses code 77.
        end.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 77) //see HID Table
                    );
                else
                    keyboard.setKey(77, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 77));
                    returnInputs();
                } else
                    keyboard.setKey(77, false);

            }
        });
        buttons.add(end);

        final TouchTarget pagedown = (TouchTarget) findViewById(R.id.pagedown);
        // Page down uses code 78, the highest code on this panel.
        pagedown.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
                if (isForResult)
                    resultInputs.putSerializable("downInput",
                            new KeyInput(0, 78) //see HID Table
                    );
                else
                    keyboard.setKey(78, true);

            }

            @Override
            public void onRelease() {
                if (isForResult) {
                    resultInputs.putSerializable("upInput", new KeyInput(1, 78));
                    returnInputs();
                } else
                    keyboard.setKey(78, false);

            }
        });
        buttons.add(pagedown);

        final TouchTarget power = (TouchTarget) findViewById(R.id.power);
        // The system targets do nothing on press and act only on release. They never check
        // isForResult, so in result mode they still show their dialog and record no input.
        power.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {

            }

            @Override
            public void onRelease() {
                // The dialog is built with FunctionKeys.this because a bare this here refers to
                // the anonymous listener, not the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this,R.style.AppTheme_Dialog);
                builder.setMessage(getText(R.string.fk_infodlg_poweroffinfo).toString());
                builder.setTitle(R.string.fk_infodlg_powerofftitle);
                builder.setPositiveButton(getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The PC is powered off only when the positive button is chosen.
                        // Dismissing the dialog does nothing.
                        systemControl.powerOffPc();
                    }
                });
                // The negative listener is empty because AlertDialog closes itself on a button
                // click, so there is nothing left to do.
                builder.setNegativeButton(getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        buttons.add(power);

        final TouchTarget sleep = (TouchTarget) findViewById(R.id.sleep);
        // Sleep uses the same confirmation flow as power and calls sleepPc only on confirm.
        sleep.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this,R.style.AppTheme_Dialog);
                builder.setMessage(getText(R.string.fk_infodlg_sleepinfo).toString());
                builder.setTitle(R.string.fk_infodlg_sleeptitle);
                builder.setPositiveButton(getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        systemControl.sleepPc();
                    }
                });
                builder.setNegativeButton(getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        buttons.add(sleep);

        final TouchTarget restart = (TouchTarget) findViewById(R.id.restart);
        // Restart uses the same confirmation flow and calls restartPc only on confirm.
        restart.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this,R.style.AppTheme_Dialog);
                builder.setMessage(getText(R.string.fk_infodlg_rebootinfo).toString());
                builder.setTitle(R.string.fk_infodlg_restarttitle);
                builder.setPositiveButton(getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        systemControl.restartPc();
                    }
                });
                builder.setNegativeButton(getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        buttons.add(restart);

        final TouchTarget mail = (TouchTarget) findViewById(R.id.mail);
        // Mail fires at once on release with no confirmation, and it ignores result mode, as the
        // other shortcut targets do.
        mail.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                mailLauncher.pulseHold();
            }
        });
        buttons.add(mail);

        final TouchTarget calculator = (TouchTarget) findViewById(R.id.calculator);
        // Release asks ControlSender to open the calculator. Nothing is recorded in result mode.
        calculator.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                systemControl.openCalculator();
            }
        });
        buttons.add(calculator);

        final TouchTarget mycomputer = (TouchTarget) findViewById(R.id.mycomputer);
        // Release asks ControlSender to open this PC. Nothing is recorded in result mode.
        mycomputer.setOnEventListener(new TouchListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                systemControl.openThisPc();
            }
        });
        // This is the last registration, so it completes the list that touch-down hit tests scan.
        buttons.add(mycomputer);
    }

}
