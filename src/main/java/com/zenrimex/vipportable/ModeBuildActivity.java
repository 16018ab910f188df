/*
 * Lets the user lay out on-screen controls in an MRatioLayout while switching MControl between
 * edit and test mode. A draggable More button opens PopupMore. Its Add button entry opens
 * PopupAddButton, whose key field opens PopupDevices, and that popup starts JoystickMode for a
 * result. onActivityResult hands the returned inputs bundle to the current PopupAddButton, and its
 * Add action creates an MButton with those inputs and adds it to the layout. The mode intent extra
 * sets the orientation: 0 or missing gives landscape, and any other value gives portrait.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrimex.controls.MButton;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.devices.Input;
import com.zenrimex.ui.PopupWnd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModeBuildActivity extends Activity {

    MRatioLayout controllerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mode_build);

        // Vibration follows the key_vibrate preference, which defaults to on, and the editor
        // always starts in edit mode.
        boolean bUseVibration = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_vibrate", true);
        MControl.setVibrator(this, bUseVibration);
        MControl.inEditMode = true;

        int imode = getIntent().getIntExtra("mode", 0);
        if (imode == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button more = (Button) this.findViewById(R.id.more);

        // While dragging, the button's centre follows the finger's raw screen position. Returning
        // false leaves the event to the view's own handling, so taps still reach the click
        // listener.
        more.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float x = event.getRawX();
                final float y = event.getRawY();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.setX(x - v.getWidth() / 2);
                        v.setY(y - v.getHeight() / 2);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });

        more.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        PopupMore addpopup = new PopupMore(ModeBuildActivity.this);
                        addpopup.show();
                    }
                });

        controllerView = (MRatioLayout) this.findViewById(R.id.controls);

    }

    /**
     * Set when the Add button entry is chosen and kept so that onActivityResult can deliver inputs
     * to it; null until then.
     */
    private PopupAddButton popupAddButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on resultCode, not requestCode; an OK result that arrives before any
        // PopupAddButton exists is ignored.
        switch (resultCode) {
            case RESULT_OK:
                if (popupAddButton != null) {
                    popupAddButton.setupInput(data.getBundleExtra("inputs"));
                }
                break;
            case RESULT_CANCELED:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    class PopupMore extends PopupWnd {
        public PopupMore(Activity activity) {
            super(activity, R.layout.popup_list);

            ListView lv = (ListView) mPopupView.findViewById(R.id.list);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    mPopupWnd.dismiss();

                    // Positions match the row order built below: 0 Add button, 1 Add joystick, 2
                    // mode toggle, 3 Save. Positions 1 and 3 do nothing here.
                    switch (position) {
                        case 0:
                            popupAddButton = new PopupAddButton(ModeBuildActivity.this);
                            popupAddButton.show();
                            break;
                        case 1:
                            break;
                        case 2:
                            // Toggling relabels the More button at once. The toggle row's own text
                            // is chosen only when a PopupMore is built, so it shows the new mode
                            // the next time the menu opens.
                            MControl.inEditMode = !MControl.inEditMode;
                            if (MControl.inEditMode) {
                                ((Button) findViewById(R.id.more)).setText("Edit Mode...");
                            } else {
                                ((Button) findViewById(R.id.more)).setText("Test Mode...");
                            }
                            break;
                        case 3:
                            break;
                    }
                }
            });

            List<Map<String, Object>> strdata = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", "Add button");
            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", "Add joystick");
            strdata.add(map);

            if (MControl.inEditMode) {
                map = new HashMap<String, Object>();
                map.put("text", "Switch to test mode");
                strdata.add(map);

            } else {
                map = new HashMap<String, Object>();
                map.put("text", "Switch to edit mode");
                strdata.add(map);

            }

            map = new HashMap<String, Object>();
            map.put("text", "Save");
            strdata.add(map);

            lv.setAdapter(new SimpleAdapter(activity, strdata, R.layout.popup_listitem,
                    new String[]{"text"}, new int[]{R.id.popup_item}));
        }
    }

    class PopupDevices extends PopupWnd {
        public PopupDevices(Activity activity) {
            super(activity, R.layout.popup_list);

            ListView lv = (ListView) mPopupView.findViewById(R.id.list);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    mPopupWnd.dismiss();

                    // Only Gamepad, at position 0, acts: it starts JoystickMode with forResult set
                    // and request code 1. Positions 1 and 2 do nothing, and Numeric keypad at
                    // position 3 has no case.
                    switch (position) {
                        case 0:
                            Intent intent = new Intent(ModeBuildActivity.this, JoystickMode.class);
                            intent.putExtra("forResult", true);
                            startActivityForResult(intent, 1);
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                    }
                }
            });

            List<Map<String, Object>> strdata = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", "Gamepad");
            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", "Typewriter keyboard");
            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", "Function keys");
            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", "Numeric keypad");
            strdata.add(map);

            lv.setAdapter(new SimpleAdapter(activity, strdata, R.layout.popup_listitem,
                    new String[]{"text"}, new int[]{R.id.popup_item}));
        }
    }

    class PopupAddButton extends PopupWnd {
        /**
         * Filled by setupInput; both stay null if Add is pressed before any device result arrives.
         */
        Input downInput, upInput;
        public PopupAddButton(Activity activity) {
            super(activity, R.layout.add_button);
            final EditText name = (EditText) mPopupView.findViewById(R.id.name);

            final View btnAdd = mPopupView.findViewById(R.id.add);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWnd.dismiss();

                    int actualWidth = controllerView.getWidth();
                    int actualHeight = controllerView.getHeight();

                    // Width divided by height of the layout, computed in float so a ratio such as
                    // 1600/900 is not truncated to 1.
                    float fRatio = (float)actualWidth / (float)actualHeight;

                    // For a 1600 by 800 layout, fRatio is 2, so the values passed after the name
                    // are 0.4, 0.3, 0.2 and 0.4. The second value is 0.5 minus half the fourth,
                    // which centres that span on 0.5.
                    MButton btn = new MButton(
                            ModeBuildActivity.this,
                            name.getText().toString(),
                            0.4f, 0.5f - (0.2f*fRatio)/2, 0.2f, 0.2f*fRatio,
                            downInput, upInput);

                    btn.setBackgroundResource(R.drawable.green_round_btn);
                    controllerView.addView(btn);
                }
            });

            mPopupView.findViewById(R.id.keyValue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupDevices devpopup = new PopupDevices(ModeBuildActivity.this);
                    devpopup.show();
                }
            });
        }

        public void setupInput(Bundle inputBundle) {
            // Expects downInput and upInput as Serializable Input entries; the name string falls
            // back to "unknown" and is shown in the value field.
            downInput = (Input)inputBundle.getSerializable("downInput");
            upInput = (Input)inputBundle.getSerializable("upInput");

            TextView value = (TextView) mPopupView.findViewById(R.id.value);
            value.setText(inputBundle.getString("name", "unknown"));
        }
    }

}
