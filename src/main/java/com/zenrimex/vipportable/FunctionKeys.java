/*
 * Turns a screen of buttons into key and command events for a connected computer. onCreate looks
 * up each button in the layout, gives it a listener and adds it to m_btns. Most buttons send a
 * fixed one-byte code through the keyboard device, with true on press and false on release. The
 * power, sleep and restart buttons ask for confirmation before calling the helper device, and the
 * mail, calculator and my-computer buttons act once on release. dispatchTouchEvent hit-tests each
 * touch against m_btns, sets the pressed state of the button under the finger and records in
 * m_downbtn which pointer holds which button, so several fingers can hold different keys at once.
 * onResume reports a screen view to the application's analytics tracker.
 */
package com.zenrimex.vipportable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexConsumerDevice;
import com.zenrimex.devices.ZenrimexHelperDevice;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.ui.MoActivity;

import java.util.ArrayList;
import java.util.List;

public class FunctionKeys extends MoActivity {

    /**
     * Every button wired in onCreate, in the order added; dispatchTouchEvent searches it front to
     * back and takes the first button whose area holds the point, so the order decides which of
     * two overlapping buttons wins.
     */
    private List<MTButton> m_btns = new ArrayList<MTButton>();
    /**
     * Maps a pointer id to the button that pointer went down on. Entries are added on down and
     * dropped on up, on moving off the button, and all at once on cancel. A pointer that lands
     * outside every button gets no entry.
     */
    private SparseArray<MTButton> m_downbtn = new SparseArray<MTButton>();

    /**
     * The keyboard, consumer and helper devices are created with the activity and shared by all
     * button listeners: the keyboard carries the key codes, the consumer the mail command, and the
     * helper the power, sleep, restart and launch commands.
     */
    private ZenrimexKeyboard m_kb = new ZenrimexKeyboard();
    private ZenrimexConsumerDevice m_consumer = new ZenrimexConsumerDevice();
    private ZenrimexHelperDevice m_helper = new ZenrimexHelperDevice();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.function_keys);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both button classes take the vibration setting through a static setter, so it is applied
        // once here for every button; the "key_vibrate" preference defaults to true when it has
        // never been set.
        MTTextButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));
        MTImageButton.SetVibrator(this, prefs.getBoolean("key_vibrate", true));

        // Each key button follows one pattern: find the view, attach a listener, then add it to
        // m_btns. A button left out of m_btns is never hit-tested by dispatchTouchEvent.
        MTButton btn = (MTButton) findViewById(R.id.printscreen);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                // Each press is paired with a release of the same byte in OnUp, so the two calls
                // in a listener must use the same code.
                m_kb.Event((byte) 0x46, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x46, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.scrolllock);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x47, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x47, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.pausebreak);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x48, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x48, false);
            }
        });
        m_btns.add(btn);
        // The function-key codes run consecutively: f1 sends 0x3a and each next key sends one
        // more, so f6 sends 0x3f, and f7 continues at 0x40 through f12 at 0x45.
        btn = (MTButton) findViewById(R.id.f1);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x3a, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x3a, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f2);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x3b, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x3b, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f3);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x3c, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x3c, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f4);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x3d, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x3d, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f5);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x3e, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x3e, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f6);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x3f, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x3f, false);
            }
        });
        m_btns.add(btn);
        // insert, home and pageup take 0x49, 0x4a and 0x4b, and del, end and pagedown take 0x4c,
        // 0x4d and 0x4e, following the print screen, scroll lock and pause group at 0x46 to 0x48.
        btn = (MTButton) findViewById(R.id.insert);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x49, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x49, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.home);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x4a, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x4a, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.pageup);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x4b, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x4b, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f7);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x40, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x40, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f8);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x41, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x41, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f9);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x42, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x42, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f10);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x43, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x43, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f11);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x44, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x44, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.f12);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x45, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x45, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.del);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x4c, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x4c, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.end);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x4d, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x4d, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.pagedown);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
                m_kb.Event((byte) 0x4e, true);
            }

            public void OnUp() {
                m_kb.Event((byte) 0x4e, false);
            }
        });
        m_btns.add(btn);
        btn = (MTButton) findViewById(R.id.power);
        btn.setOnEventListener(new MTButtonEventListener() {

            // Power, sleep and restart do nothing on press; all their work happens on release, so
            // each completed touch opens one dialog.
            public void OnDown() {
            }

            public void OnUp() {
                // Builds a fresh themed confirmation dialog on each release; only the positive
                // button reaches m_helper.PowerOff, and the negative button just closes the
                // dialog. Sleep and restart below repeat this shape with their own texts and
                // helper call.
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this,R.style.AppTheme_Dialog);
                String szmsg = FunctionKeys.this.getText(R.string.fk_infodlg_poweroffinfo).toString();
                builder.setMessage(szmsg);
                builder.setTitle(R.string.fk_infodlg_powerofftitle);
                // The positive and negative labels reuse the update dialog's button strings.
                builder.setPositiveButton(FunctionKeys.this.getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_helper.PowerOff();
                    }
                });
                builder.setNegativeButton(FunctionKeys.this.getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();
            }
        });

        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.sleep);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
            }

            public void OnUp() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this,R.style.AppTheme_Dialog);
                String szmsg = FunctionKeys.this.getText(R.string.fk_infodlg_sleepinfo).toString();
                builder.setMessage(szmsg);
                builder.setTitle(R.string.fk_infodlg_sleeptitle);
                builder.setPositiveButton(FunctionKeys.this.getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_helper.SystemSleep();
                    }
                });
                builder.setNegativeButton(FunctionKeys.this.getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.restart);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
            }

            public void OnUp() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this,R.style.AppTheme_Dialog);
                String szmsg = FunctionKeys.this.getText(R.string.fk_infodlg_rebootinfo).toString();
                builder.setMessage(szmsg);
                builder.setTitle(R.string.fk_infodlg_restarttitle);
                builder.setPositiveButton(FunctionKeys.this.getText(R.string.update_dialog_positivebutton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_helper.Reboot();
                    }
                });
                builder.setNegativeButton(FunctionKeys.this.getText(R.string.update_dialog_negativebutton), new DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create().show();
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.mail);
        btn.setOnEventListener(new MTButtonEventListener() {

            // Mail, calculator and my-computer fire a single command on release and send nothing
            // on press, so unlike the key buttons they have no held state to end.
            public void OnDown() {
            }

            public void OnUp() {
                m_consumer.Mail();
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.calculator);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
            }

            public void OnUp() {
                m_helper.LaunchCacl();
            }
        });
        m_btns.add(btn);

        btn = (MTButton) findViewById(R.id.mycomputer);
        btn.setOnEventListener(new MTButtonEventListener() {

            public void OnDown() {
            }

            public void OnUp() {
                m_helper.LaunchMycomputer();
            }
        });
        m_btns.add(btn);

    }

    /**
     * Does its own hit-testing of every touch against m_btns rather than leaving each button to
     * handle its own touches, which lets several pointers hold different buttons. The event counts
     * as handled only when a down or up lands on a button; moves, cancels, outside touches and
     * touches off every button go on to the default dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bhandled = false;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
				/*
				 * we will have only 1 pointer go into here
				 */
                float ptx = ev.getX(0);
                float pty = ev.getY(0);

                // search within the button list
                for (int index = 0; index < m_btns.size(); index++) {
                    // The first match wins; the loop breaks, so one pointer presses at most one
                    // button.
                    if (m_btns.get(index).IsPtIn(ptx, pty)) {
                        m_btns.get(index).setPressed(true);
                        // Worked example: a finger on f1 with pointer id 0, then a second finger
                        // on f2 with id 1, leaves m_downbtn as {0: f1, 1: f2}.
                        m_downbtn.put(ev.getPointerId(0), m_btns.get(index));
                        bhandled = true;
                        break;
                    }
                }
            }

            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // For a second or later finger, the coordinates come from getActionIndex, the
                // pointer that changed, not from index 0, which belongs to a finger already down.
                float ptx = ev.getX(ev.getActionIndex());
                float pty = ev.getY(ev.getActionIndex());

                // search within the button list
                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index).IsPtIn(ptx, pty)) {
                        m_btns.get(index).setPressed(true);
                        m_downbtn.put(ev.getPointerId(ev.getActionIndex()),
                                m_btns.get(index));
                        bhandled = true;
                        break;
                    }
                }
            }

            break;
            case MotionEvent.ACTION_MOVE:
                // Only pointers that hold a button are checked. When one slides off its button,
                // the button is released and the pointer is forgotten. A pointer never presses a
                // new button by sliding onto it, because presses only happen on down events.
                for (int p = 0; p < ev.getPointerCount(); p++) {
                    MTButton btn = m_downbtn.get(ev.getPointerId(p));
                    if (btn != null) {
                        float x = ev.getX(p);
                        float y = ev.getY(p);
                        if (!btn.IsPtIn(x, y)) {
                            btn.setPressed(false);
                            m_downbtn.remove(ev.getPointerId(p));
                        }
                    }
                }
                break;
            // The button to release is found by hit-testing the lifted point, and the pointer's
            // entry is removed only when that point lies on a button; a pointer already dropped by
            // a move is simply absent from the map.
            case MotionEvent.ACTION_POINTER_UP: {
                float ptx = ev.getX(ev.getActionIndex());
                float pty = ev.getY(ev.getActionIndex());

                // search within the button list
                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index).IsPtIn(ptx, pty)) {
                        m_btns.get(index).setPressed(false);
                        m_downbtn.remove(ev.getPointerId(ev.getActionIndex()));
                        bhandled = true;
                        break;
                    }
                }
            }

            break;
            case MotionEvent.ACTION_UP: {
				/*
				 * we will have only 1 pointer go into here
				 */
                float ptx = ev.getX(0);
                float pty = ev.getY(0);

                // search within the button list
                for (int index = 0; index < m_btns.size(); index++) {
                    if (m_btns.get(index).IsPtIn(ptx, pty)) {
                        m_btns.get(index).setPressed(false);
                        // Worked example: if id 1 on f2 is the last finger left, index 0 now
                        // refers to it, so getPointerId(0) returns 1 and that entry is removed.
                        m_downbtn.remove(ev.getPointerId(0));
                        bhandled = true;
                        break;
                    }
                }
            }

            break;
            // Cancel releases every pressed button and forgets all pointers; cancel and outside
            // events fall through to the default dispatch.
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < m_downbtn.size(); i++) {
                    m_downbtn.valueAt(i).setPressed(false);
                }
                m_downbtn.clear();

                break;
            case MotionEvent.ACTION_OUTSIDE:

                break;

        }

        // Events no button took go to the superclass, so the rest of the screen keeps its normal
        // touch handling.
        return bhandled ? true : super.dispatchTouchEvent(ev);
    }


    /**
     * Each time the screen returns to the foreground, it sends one screen-view hit named
     * "Mode~function_keys" through the application's shared tracker; the cast requires the
     * application class to be ZenrimexApp.
     */
    protected void onResume() {
        super.onResume();

        // Get tracker.
        ZenrimexApp application = (ZenrimexApp) getApplication();
        Tracker tracker = application.getDefaultTracker();

        // Set screen name.
        tracker.setScreenName("Mode~function_keys");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * onPause and onDestroy only call the superclass; no listener, device or map entry is released
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }


}
