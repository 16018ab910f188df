/*
 * Provides an editor screen where the user places, resizes and configures on-screen controller
 * controls (buttons, joysticks, sliders and motion sensors) and volume-key bindings inside an
 * MRatioLayout, then writes them to a layout file. An existing layout is loaded in onCreate when a
 * path is passed. While the static MControl edit mode is on, a tap on a control opens that
 * control's property dialog, and a floating menu adds new controls, switches between edit and test
 * mode, sets up physical buttons and opens the save dialog. Inputs chosen in other activities or
 * small dialogs come back through onActivityResult or dismiss listeners and go to whichever editor
 * dialog is showing. The isLayoutUnsaved flag is set by moves and by opening editors, and it
 * decides whether pressing back first asks to save. In test mode, dispatchKeyEvent turns volume
 * keys into the inputs of the matching MPhysicalButton.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.bitmaputil.AsyncTask;
import com.zenrimex.controls.LayoutParser;
import com.zenrimex.controls.MButton;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MJoystick;
import com.zenrimex.controls.MPhysicalButton;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MSensor;
import com.zenrimex.controls.MSlider;
import com.zenrimex.controls.MultiSlider;
import com.zenrimex.devices.GamePadInput;
import com.zenrimex.devices.Input;
import com.zenrimex.devices.TrackpadInput;
import com.zenrimex.ui.MDialog;
import com.zenrimex.utilities.MBitmapUtils;
import com.zenrimex.utilities.MFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the layout being edited in controllerView and keeps mPhysicalButtonList in step with the
 * MPhysicalButton children of that view. Key dispatch looks bindings up in the list, while saving
 * walks the view's children, so every add or remove of a binding must touch both.
 */
public class LayoutBuildActivity extends Activity {

    /**
     * Smallest height fraction the size seek bars can give a button, joystick or sensor. Progress
     * p maps to height 0.1 + p/100, so with the bars' maximum of 90 the height spans 0.1 to 1.0.
     */
    final static float CONTROL_MIN_SIZE = 0.1f;
    /**
     * Request code for the input-picker activities started from InputDevicesDialog. Their result
     * bundle goes to the open button editor or physical-button editor.
     */
    private final static int REQUEST_CODE_INPUT = 0;
    /**
     * Request code for the image picker opened by tapping the icon in the save dialog.
     */
    private final static int REQUEST_CODE_ICON = 1;

    /**
     * Icon bitmap passed to LayoutParser.serialize. It stays null until LoadIconTask decodes a
     * picked image, so a layout saved without picking an icon is serialized with null here.
     */
    Bitmap layoutBmp;
    /**
     * Icon view of the most recently shown save dialog. It is kept in a field so LoadIconTask can
     * update it after the picker activity returns.
     */
    ImageView layoutIcon;
    /**
     * File path resolved from the picked icon's URI. MFile may return null here, and then no icon
     * is loaded.
     */
    String layoutIconPath = "";

    /**
     * Each editor field holds the last dialog of that kind that was created. Only the button and
     * physical-button editors are read back later, by onActivityResult and by the input dialogs'
     * dismiss listeners.
     */
    private JoystickEditorDialog joystickEditorDialog;

    private SensorEditorDialog sensorEditorDialog;
    private ButtonEditorDialog buttonEditorDialog;
    private SliderEditorDialog sliderEditorDialog;

    /**
     * Read together with isShowing(), so an input picked elsewhere is applied to this dialog only
     * while it is still open.
     */
    private PhysicalButtonSetupDialog physicalButtonSetupDialog;
    /**
     * Set by every control move and by opening any editor dialog, and cleared only after a
     * successful save. onBackPressed offers to save while this is true and the layout has at least
     * one child.
     */
    private boolean isLayoutUnsaved = false;
    MRatioLayout controllerView;
    /**
     * Taken from the intent extras. Any value other than "landscape" locks the screen to portrait
     * and selects the portrait default sizes in addJoystick and addSlider. The string is also
     * written into the saved layout.
     */
    private String orientation = "landscape";

    /**
     * Physical-button bindings searched by dispatchKeyEvent and PhysicalButtonSetupDialog. The
     * list is filled from the loaded layout's children and changes together with controllerView
     * whenever a binding is enabled or disabled.
     */
    List<MPhysicalButton> mPhysicalButtonList = new ArrayList<MPhysicalButton>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mode_build);

        // When the "layoutPath" extra is absent, the editor starts with an empty layout. The
        // orientation extra falls back to landscape.
        Bundle mBundle = getIntent().getExtras();
        String layoutPath = mBundle.getString("layoutPath", null);
        orientation = mBundle.getString("orientation", "landscape");

        // The orientation is locked before any control is created, so the controls are measured
        // against the final screen shape.
        if (orientation.equals("landscape"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The vibration preference counts as on when it has never been set.
        boolean isVibrate = prefs.getBoolean("key_vibrate", true);
        MControl.setVibrator(this, isVibrate);
        // Edit mode is a static switch on MControl, so it is turned on here and turned off again
        // in onDestroy. Without that reset it would outlive this screen.
        MControl.enableEditMode();

        // The listener is registered statically on MControl, so it serves every control while edit
        // mode is on. onMove runs for each move event, so even a tiny drag marks the layout as
        // unsaved.
        MControl.setOnEditModeListener(new MControl.OnEditModeListener()
        {
            @Override
            public void onMove(MotionEvent event)
            {
                isLayoutUnsaved = true;
            }

            @Override
            public void onEditClick(MControl mc)
            {
                // The control's runtime class picks its editor. The dialog is stored in its field
                // so that input results returning later can find it. Controls of any other class
                // open nothing.
                if (MButton.class.isInstance(mc))
                {
                    buttonEditorDialog = new ButtonEditorDialog(LayoutBuildActivity.this, (MButton) mc);
                    buttonEditorDialog.show();
                } else if (MJoystick.class.isInstance(mc))
                {
                    joystickEditorDialog = new JoystickEditorDialog(LayoutBuildActivity.this, (MJoystick) mc);
                    joystickEditorDialog.show();
                } else if (MSlider.class.isInstance(mc))
                {
                    sliderEditorDialog = new SliderEditorDialog(LayoutBuildActivity.this, (MSlider) mc);
                    sliderEditorDialog.show();
                } else if (MSensor.class.isInstance(mc))
                {
                    sensorEditorDialog = new SensorEditorDialog(LayoutBuildActivity.this, (MSensor) mc);
                    sensorEditorDialog.show();
                }
            }
        });

        // Lets the user drag this floating view. On down it remembers where inside the view the
        // finger landed, and each move places the view so that point stays under the finger. For
        // example, pressed at (10, 20) inside the view and moved to raw (300, 400), the view goes
        // to (290, 380).
        findViewById(R.id.more).setOnTouchListener(new View.OnTouchListener()
        {
            float dragOffsetX = -1;
            float dragOffsetY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Raw coordinates do not depend on the view's own position, so moving the view
                // during the drag does not disturb the next calculation.
                final float x = event.getRawX();
                final float y = event.getRawY();

                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:

                        dragOffsetX = event.getX();
                        dragOffsetY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.setX(x - dragOffsetX);
                        v.setY(y - dragOffsetY);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                }
                // Every event is consumed, so this view never passes touches on to anything else.
                return true;
            }
        });

        // Opens the menu for adding controls, physical-button setup, mode switching and saving.
        findViewById(R.id.setup).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new MoreOptionsDialog(LayoutBuildActivity.this).show();
            }
        });

        controllerView = (MRatioLayout) findViewById(R.id.controls);
        // Loading happens only when a path was supplied. A new layout starts with no children.
        if (layoutPath != null)
        {
            try
            {
                controllerView.setLayoutFile(layoutPath);
                // After parsing, the physical-button bindings are ordinary children of
                // controllerView. They are gathered here into the list that dispatchKeyEvent and
                // the setup dialog search.
                for (int i = 0; i < controllerView.getChildCount(); i++)
                {
                    if (MPhysicalButton.class.isInstance(controllerView.getChildAt(i)))
                    {
                        mPhysicalButtonList.add((MPhysicalButton) controllerView.getChildAt(i));
                    }
                }
            } catch (Exception e)
            {
                // If any step of loading fails, the user sees a short message and the activity
                // closes, instead of opening an editor with a half-built layout.
                e.printStackTrace();
                Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Routes results by request code. REQUEST_CODE_INPUT carries a bundle under "inputs", which
     * goes to the button editor and to the physical-button editor if they are showing (to both if
     * both are). REQUEST_CODE_ICON carries an image URI, which is resolved to a path and decoded
     * by LoadIconTask. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_CODE_INPUT:
                    if (buttonEditorDialog != null && buttonEditorDialog.isShowing())
                    {
                        buttonEditorDialog.setupInput(data.getBundleExtra("inputs"));
                    }
                    if (physicalButtonSetupDialog != null && physicalButtonSetupDialog.isShowing())
                    {
                        physicalButtonSetupDialog.setupInput(data.getBundleExtra("inputs"));
                    }
                    break;
                case REQUEST_CODE_ICON:
                    Uri iconFileUri = data.getData();
                    // A URI that MFile cannot turn into a file path gives null, and then no icon
                    // is loaded.
                    layoutIconPath = MFile.getFileAbsolutePath(this, iconFileUri);
                    if (layoutIconPath != null)
                    {
                        new LoadIconTask().execute(layoutIconPath);
                    }
                    break;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Resets the static edit flag before the activity goes away.
        MControl.disableEditMode();
        super.onDestroy();
    }

    /**
     * In test mode, volume up and volume down trigger the MPhysicalButton whose keyCode is 0 or 1,
     * the two codes offered in PhysicalButtonSetupDialog. A down event sends the binding's
     * downInputs and an up event its upInputs, and returning true consumes the key so the system
     * volume does not change. Edit mode, other keys, other actions and keys with no binding all go
     * to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (!MControl.inEditMode)
        {
            MPhysicalButton mp = null;
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
            {
                // If more than one binding has the same code, the first one in the list wins.
                for (MPhysicalButton btn : mPhysicalButtonList)
                {
                    if (btn.keyCode == 0)
                    {
                        mp = btn;
                        break;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                for (MPhysicalButton btn : mPhysicalButtonList)
                {
                    if (btn.keyCode == 1)
                    {
                        mp = btn;
                        break;
                    }
                }
            }

            if (mp != null)
            {
                List<Input> inputs = null;
                switch (event.getAction())
                {
                    case KeyEvent.ACTION_DOWN:
                        inputs = mp.downInputs;
                        break;
                    case KeyEvent.ACTION_UP:
                        inputs = mp.upInputs;
                        break;
                }
                // Key actions other than down and up leave inputs null, so they fall through to
                // the default handling.
                if (inputs != null)
                {
                    mp.sendInput(inputs);
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds a button with a default label and a default GamePadInput pair, and returns it so the
     * menu can open its editor. The last size argument is 0.15 scaled by the view's width/height
     * ratio. On a 1920×1080 view the ratio is about 1.78, giving 0.267, and 0.15 × 1920 and 0.267
     * × 1080 are both 288 px, so the new button starts square on screen.
     */
    private MButton addButton ()
    {
        // Reads the laid-out size of controllerView, so this must run after layout, as it does
        // when called from the menu.
        int mControlsWidth = controllerView.getWidth();
        int mControlsHeight = controllerView.getHeight();
        float ratio = (float)mControlsWidth / (float)mControlsHeight;

        MButton btn = new MButton(this, "8", 0.75f, 0, 0.15f, 0.15f * ratio,
                new GamePadInput(1, 0, 8),
                new GamePadInput(1, 1, 8));
        btn.setBackgroundResource(R.drawable.green_round_btn);
        controllerView.addView(btn);
        return btn;
    }

    /**
     * Adds a joystick with axis codes 4 and 5. These are the codes the joystick editor lists under
     * the X-axis and Y-axis labels, so a new joystick opens with those entries selected. Only the
     * last size argument changes with orientation, 0.4 in landscape and 0.14 in portrait.
     */
    private MJoystick addJoystick ()
    {
        MJoystick j;

        if (orientation.equals("landscape"))
        {
            j = new MJoystick(this, R.drawable.joystick_bottom, R.drawable.joystick_head_down,
                    0.45f, 0.47f, 0.25f, 0.4f);
        } else
        {
            j = new MJoystick(this, R.drawable.joystick_bottom, R.drawable.joystick_head_down,
                    0.45f, 0.47f, 0.25f, 0.14f);
        }

        j.setXAxis(4);
        j.setYAxis(5);

        controllerView.addView(j);
        return j;
    }
    /**
     * Adds a sensor control sized with the same ratio scaling as addButton, so it also starts
     * square in pixels. Its on and off images are drawn from the toggle drawables into 100×100
     * bitmaps.
     */
    private MSensor addSensor ()
    {
        int mControlsWidth = controllerView.getWidth();
        int mControlsHeight = controllerView.getHeight();
        float ratio = (float)mControlsWidth / (float)mControlsHeight;

        MSensor sensor = new MSensor(this, "Sensor",0.25f, 0, 0.15f, 0.15f * ratio);
        controllerView.addView(sensor);

        sensor.setOnImage(MBitmapUtils.drawable2Bitmap(
                getResources().getDrawable(R.drawable.toggle_check), 100, 100));
        sensor.setOffImage(MBitmapUtils.drawable2Bitmap(
                getResources().getDrawable(R.drawable.toggle_uncheck), 100, 100));
        return sensor;
    }
    /**
     * In portrait, the bar and thumb sizes are overridden before the slider is added. In
     * landscape, the MSlider defaults stay. The images and the centre position (0.3, 0.6) are set
     * after the slider joins the layout.
     */
    private MSlider addSlider() {
        MSlider slider = new MSlider(this);
        if (!orientation.equals("landscape"))
        {
            slider.barWidth = 0.5f;
            slider.barHeight = 0.01f;
            slider.thumbWidth = 0.055f;
            slider.thumbHeight = 0.031f;
        }
        controllerView.addView(slider);

        slider.setBarImage(R.drawable.slider_bar);
        slider.setThumbImage(R.drawable.slider_thumb);
        slider.setCenterPosition(0.3f, 0.6f);

        return slider;
    }

    /**
     * Shows the metadata form used to save. OK checks the name, gathers every child of
     * controllerView and hands them to LayoutParser.serialize together with the orientation, name,
     * icon bitmap, author, description and email. Touching outside the dialog does not close it,
     * so the typed fields are not lost by accident.
     */
    private void showSaveDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(LayoutBuildActivity.this);

        final Dialog dialog = new Dialog(LayoutBuildActivity.this, R.style.AppTheme_Dialog);
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        final View dialogView = inflater.inflate(R.layout.layout_save_dialog, null);

        dialog.addContentView(dialogView, mLayoutParams);
        dialog.setCanceledOnTouchOutside(false);

        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText et = (EditText) dialogView.findViewById(R.id.name);
                String name = et.getText().toString();
                // A name that is empty or starts with a space is rejected and the dialog stays
                // open. Names with other leading whitespace, or with only trailing spaces, are
                // accepted.
                if (name.isEmpty() || name.startsWith(" "))
                {
                    Toast.makeText(LayoutBuildActivity.this, R.string.layout_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog closes before serializing, so after a failed save the user has to
                // reopen it and fill the fields again.
                dialog.dismiss();
                et = (EditText) dialogView.findViewById(R.id.description);
                String description = et.getText().toString();

                et = (EditText) dialogView.findViewById(R.id.author);
                String author = et.getText().toString();

                et = (EditText) dialogView.findViewById(R.id.email);
                String email = et.getText().toString();

                // Every child is cast to MControl and written, including physical-button bindings
                // that were added to the view.
                List<MControl> controls = new ArrayList<MControl>();
                int count = controllerView.getChildCount();
                for (int i = 0; i < count; i++)
                    controls.add((MControl) controllerView.getChildAt(i));
                try
                {
                    // layoutBmp may still be null here if no icon was picked during this session.
                    LayoutParser.serialize(controls, orientation, name, layoutBmp, author, description, email);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(LayoutBuildActivity.this, getText(R.string.save_failed), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(LayoutBuildActivity.this, getText(R.string.save_successfully), Toast.LENGTH_LONG).show();
                // The flag is cleared only on success, so a failed save still triggers the save
                // prompt on back.
                isLayoutUnsaved = false;
            }
        });

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // The field is replaced each time the dialog opens, so LoadIconTask always updates the
        // icon in the current dialog.
        layoutIcon = (ImageView) dialogView.findViewById(R.id.icon);
        // The placeholder icon is tinted. LoadIconTask removes the tint when it shows the picked
        // image.
        layoutIcon.setColorFilter(getResources().getColor(R.color.colorSpecial));
        layoutIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Any app that handles ACTION_GET_CONTENT for images can answer. Its URI comes
                // back in onActivityResult under REQUEST_CODE_ICON.
                Intent getIconIntent = new Intent();
                getIconIntent.setType("image/*");
                getIconIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(getIconIntent, REQUEST_CODE_ICON);
            }
        });

        dialog.show();
    }

    /**
     * Asks whether to save only when something has changed and the layout is not empty. Otherwise
     * back behaves normally. The positive button opens the save dialog and keeps the editor open,
     * and the negative button closes the editor without saving.
     */
    @Override
    public void onBackPressed()
    {
        int childCount = controllerView.getChildCount();
        if (isLayoutUnsaved && childCount != 0)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LayoutBuildActivity.this, R.style.AppTheme_Dialog)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.update_dialog_positivebutton,
                            new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                            // The activity stays open after this choice. Once the save succeeds
                            // the flag is cleared, so the next back press leaves without asking.
                            showSaveDialog();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                    finish();
                }
            })
                    .setTitle(R.string.save_layout_hint);
            dialogBuilder.show();
        } else
        {
            super.onBackPressed();
        }
    }

    /**
     * The click handler matches list positions by index to the order in which entries are added to
     * strdata below, so the two must be changed together. Positions 0 to 3 create a control with
     * default settings and open its editor at once, so every new control passes through an editor
     * that marks the layout as unsaved.
     */
    class MoreOptionsDialog extends MDialog
    {
        public MoreOptionsDialog(Activity activity)
        {
            super(activity, R.layout.popup_list);

            ListView lv = (ListView) dialogView.findViewById(R.id.list);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The menu closes before any follow-up dialog or message appears.
                    dismiss();
                    switch (position)
                    {
                        case 0:
                            MButton mButton = addButton();
                            buttonEditorDialog = new ButtonEditorDialog(LayoutBuildActivity.this, mButton);
                            buttonEditorDialog.show();
                            break;
                        case 1:
                            MJoystick mJoystick = addJoystick();
                            joystickEditorDialog = new JoystickEditorDialog(LayoutBuildActivity.this, mJoystick);
                            joystickEditorDialog.show();
                            break;

                        case 2:
                            MSlider mSlider = addSlider();
                            sliderEditorDialog = new SliderEditorDialog(LayoutBuildActivity.this, mSlider);
                            sliderEditorDialog.show();
                            break;

                        case 3:
                            MSensor mSensor = addSensor();
                            sensorEditorDialog = new SensorEditorDialog(LayoutBuildActivity.this, mSensor);
                            sensorEditorDialog.show();
                            break;

                        case 4:
                            physicalButtonSetupDialog = new PhysicalButtonSetupDialog(LayoutBuildActivity.this);
                            physicalButtonSetupDialog.show();
                            break;

                        case 5:
                            // Flipping the static flag also changes dispatchKeyEvent, which sends
                            // volume-key bindings only in test mode. The status label is updated
                            // and the layout is redrawn to match the new mode.
                            MControl.switchEditMode();
                            if (MControl.inEditMode)
                                ((TextView) LayoutBuildActivity.this.findViewById(R.id.status))
                                        .setText(R.string.edit_mode);
                            else ((TextView) LayoutBuildActivity.this.findViewById(R.id.status))
                                    .setText(R.string.test_mode);
                            controllerView.invalidate();
                            break;
                        case 6://save
                            int count = controllerView.getChildCount();
                            // An empty layout cannot be saved. The user sees a message and no save
                            // dialog opens.
                            if (count == 0)
                            {
                                Toast.makeText(LayoutBuildActivity.this, R.string.layout_empty, Toast.LENGTH_LONG).show();
                                return;
                            }
                            showSaveDialog();
                            break;
                    }
                }

            });

            List<Map<String, Object>> strdata = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", getString(R.string.add_button));

            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", getString(R.string.add_joystick));
            strdata.add(map);
            map = new HashMap<String, Object>();

            map.put("text", getString(R.string.add_slider));
            strdata.add(map);
            map = new HashMap<String, Object>();

            map.put("text", getString(R.string.add_sensor));
            strdata.add(map);
            map = new HashMap<String, Object>();

            map.put("text", getString(R.string.physical_buttons_setup));
            strdata.add(map);
            map = new HashMap<String, Object>();

            // The label is chosen when the menu is built, so it names the mode the item will
            // switch to.
            if (MControl.inEditMode)
            {
                map.put("text", getString(R.string.switch_to_test_mode));
            }
            else
            {
                map.put("text", getString(R.string.switch_to_edit_mode));
            }

            strdata.add(map);
            map = new HashMap<String, Object>();

            map.put("text", getString(R.string.save));
            strdata.add(map);

            SimpleAdapter mSimpleAdapter = new SimpleAdapter(activity, strdata, R.layout.popup_listitem, new String[]{"text"}, new int[]{R.id.popup_item});
            lv.setAdapter(mSimpleAdapter);
        }
    }

    /**
     * Lists the input sources a button or physical-button binding can use. Positions 0 to 3 start
     * an input-picker activity with "forResult" set, and its answer arrives in onActivityResult
     * under REQUEST_CODE_INPUT. Positions 4 and 5 open a dialog whose chosen down/up pair is
     * applied, when that dialog closes, to whichever editor is still showing.
     */
    class InputDevicesDialog extends MDialog
    {
        public InputDevicesDialog(Activity activity)
        {
            super(activity, R.layout.popup_list);

            ListView lv = (ListView) dialogView.findViewById(R.id.list);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Closes this list first, so only the picker activity or input dialog remains
                    // on screen.
                    InputDevicesDialog.this.dismiss();
                    switch (position)
                    {
                        case 0:
                            Intent joystick = new Intent(LayoutBuildActivity.this, JoystickMode.class);
                            joystick.putExtra("forResult", true);
                            startActivityForResult(joystick, REQUEST_CODE_INPUT);
                            break;
                        case 1:
                            Intent k1 = new Intent(LayoutBuildActivity.this, TypewriterKeyboard.class);
                            k1.putExtra("forResult", true);
                            startActivityForResult(k1, REQUEST_CODE_INPUT);
                            break;
                        case 2:
                            Intent k2 = new Intent(LayoutBuildActivity.this, FunctionKeys.class);
                            k2.putExtra("forResult", true);
                            startActivityForResult(k2, REQUEST_CODE_INPUT);
                            break;
                        case 3:
                            Intent k3 = new Intent(LayoutBuildActivity.this, NumericKeypad.class);
                            k3.putExtra("forResult", true);
                            startActivityForResult(k3, REQUEST_CODE_INPUT);
                            break;
                        case 4:
                            MouseInputDialog mouseInputDialog = new MouseInputDialog(LayoutBuildActivity.this, R.style.AppTheme_Dialog);
                            // Runs on every dismissal, including back or touching outside. The
                            // pair is applied to each open editor, so the input the user picked
                            // reaches whichever editor started this chain.
                            mouseInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    if (buttonEditorDialog != null && buttonEditorDialog.isShowing())
                                    {
                                        MouseInputDialog mid = (MouseInputDialog)dialog;
                                        // Both inputs stay null when the dialog is dismissed
                                        // without a choice, so the editor keeps its current input.
                                        if (mid.getDownInput() != null && mid.getUpInput() != null)
                                            buttonEditorDialog.setupInput(mid.getDownInput(), mid.getUpInput());
                                    }

                                    if (physicalButtonSetupDialog != null && physicalButtonSetupDialog.isShowing())
                                    {
                                        MouseInputDialog mid = (MouseInputDialog)dialog;
                                        if (mid.getDownInput() != null && mid.getUpInput() != null)
                                            physicalButtonSetupDialog.setupInput(mid.getDownInput(), mid.getUpInput());
                                    }
                                }
                            });
                            mouseInputDialog.show();
                            break;
                        case 5:
                            CameraDialog cd = new CameraDialog(LayoutBuildActivity.this, R.style.AppTheme_Dialog,true);
                            // Same hand-off as the mouse dialog. A pair is applied only when the
                            // camera dialog produced both a down and an up input.
                            cd.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    if (buttonEditorDialog != null && buttonEditorDialog.isShowing())
                                    {
                                        CameraDialog cd = (CameraDialog)dialog;
                                        if (cd.getDownInput() != null && cd.getUpInput() != null)
                                            buttonEditorDialog.setupInput(cd.getDownInput(), cd.getUpInput());
                                    }

                                    if (physicalButtonSetupDialog != null && physicalButtonSetupDialog.isShowing())
                                    {
                                        CameraDialog cd = (CameraDialog)dialog;
                                        if (cd.getDownInput() != null && cd.getUpInput() != null)
                                            physicalButtonSetupDialog.setupInput(cd.getDownInput(), cd.getUpInput());
                                    }
                                }
                            });
                            cd.show();
                            break;
                    }
                }

            });

            List<Map<String, Object>> strdata = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", getString(R.string.ms_title_joystick));

            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", getString(R.string.kb_typewriter));
            strdata.add(map);
            map = new HashMap<String, Object>();
            map.put("text", getString(R.string.kb_function));
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", getString(R.string.kb_numeric));
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", getString(R.string.mouse));
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", getString(R.string.camera_uac));
            strdata.add(map);

            SimpleAdapter mSimpleAdapter = new SimpleAdapter(activity, strdata, R.layout.popup_listitem, new String[]{"text"}, new int[]{R.id.popup_item});
            lv.setAdapter(mSimpleAdapter);
        }
    }

    /**
     * Offers three buttons. Each stores a down and up TrackpadInput pair and closes the dialog,
     * and the dismiss listener set by InputDevicesDialog collects the pair. In each pair the two
     * inputs differ only in the second constructor argument (0 for down, 1 for up), and the third
     * argument is 0, 1 or 2 for the left, middle and right views. Both getters return null until a
     * button is pressed.
     */
    class MouseInputDialog extends Dialog
    {
        private Input downInput = null;
        private Input upInput = null;

        public MouseInputDialog(Context ctx, int themeId)
        {
            super(ctx, themeId);

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.mouse_input_dlg, null);

            dialogView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    downInput = new TrackpadInput(0, 0, 0);
                    upInput = new TrackpadInput(0, 1, 0);
                    dismiss();
                }
            });

            dialogView.findViewById(R.id.middle).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    downInput = new TrackpadInput(0, 0, 1);
                    upInput = new TrackpadInput(0, 1, 1);
                    dismiss();
                }
            });

            dialogView.findViewById(R.id.right).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    downInput = new TrackpadInput(0, 0, 2);
                    upInput = new TrackpadInput(0, 1, 2);
                    dismiss();
                }
            });

            // The content is added as a full-width view with wrap-content height, on top of the
            // theme passed in.
            addContentView(dialogView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        }

        public Input getDownInput() { return downInput; }
        public Input getUpInput() { return upInput; }
    }

    /**
     * Edits a joystick's X and Y axes and its size. The two axis spinners exclude each other's
     * current choice, and the size seek bar rescales the joystick while keeping its aspect ratio.
     * A remove button deletes the joystick from the layout.
     */
    class JoystickEditorDialog extends MDialog
    {
        List<String> axisesStringList;
        Map<String, Integer> axisMap;

        Spinner xAxisSpinner;
        Spinner yAxisSpinner;

        MJoystick mJoystick;
        public JoystickEditorDialog(Activity activity, MJoystick mJoystick)
        {
            super(activity, R.layout.joystick_property);
            // Opening the editor counts as a change, even if nothing is then edited.
            isLayoutUnsaved = true;


            // initialize axises lists
            axisesStringList = new ArrayList<String>();
            // The list fixes the order of the spinner entries, and the map turns a label back into
            // its numeric axis code. All twelve codes differ, so looking up a code and then the
            // position of its label finds that code's entry. If two resource labels were equal
            // strings, the later put would replace the earlier code.
            axisMap = new HashMap<String, Integer>();

            String axis;
            axis = getResources().getString(R.string.x_axis);
            axisMap.put(axis, 4);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.y_axis);
            axisMap.put(axis, 5);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.z_axis);
            axisMap.put(axis, 2);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.x_rotation);
            axisMap.put(axis, 6);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.y_rotation);
            axisMap.put(axis, 7);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.z_rotation);
            axisMap.put(axis, 3);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.ix_axis);
            axisMap.put(axis,
                    10);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iy_axis);
            axisMap.put(axis,
                    11);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iz_axis);
            axisMap.put(axis,
                    8);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.ix_rotation);
            axisMap.put(axis,
                    12);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iy_rotation);
            axisMap.put(axis,
                    13);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iz_rotation);
            axisMap.put(axis,
                    9);
            axisesStringList.add(axis);




            // The dialog keeps the joystick it edits. The listeners below write changes straight
            // to this object, so there is no separate apply step.
            this.mJoystick = mJoystick;
            dialogView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes the joystick from controllerView and closes the editor, since there
                    // is nothing left to edit.
                    controllerView.removeView(mJoystick);
                    dismiss();
                }
            });

            xAxisSpinner = (Spinner) dialogView.findViewById(R.id.x_axis_spinner);
            // The listener is attached before the adapter and the initial selection, so the
            // selection made on opening also writes its axis back to the joystick.
            xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String axiStr = axisesStringList.get(position);
                    Integer axiInteger = axisMap.get(axiStr);
                    if (axiInteger != null)
                        mJoystick.setXAxis(axiInteger);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            yAxisSpinner = (Spinner) dialogView.findViewById(R.id.y_axis_spinner);
            yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String axiStr = axisesStringList.get(position);
                    Integer axiInteger = axisMap.get(axiStr);
                    if (axiInteger != null)
                        mJoystick.setYAxis(axiInteger);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Each adapter is given the other spinner. An axis chosen for X therefore appears
            // disabled in the Y list, and the reverse, so both axes cannot use the same code.
            xAxisSpinner.setAdapter(new AxisSpinnerAdapter(LayoutBuildActivity.this, yAxisSpinner));
            yAxisSpinner.setAdapter(new AxisSpinnerAdapter(LayoutBuildActivity.this, xAxisSpinner));

            // set up xAxisSpinner and yAxisSpinner's indicator
            String currentXAxisStr = getAxisStringFromType(mJoystick.getXAxisType());
            // When the joystick's code is not in the map, no selection is made here and the
            // spinner stays on its first entry.
            if (currentXAxisStr != null)
            {
                int spinnerPosition = getSpinnerPositionFromAxisString(currentXAxisStr);
                xAxisSpinner.setSelection(spinnerPosition);
            }
            String currentYAxisStr = getAxisStringFromType(mJoystick.getYAxisType());
            if (currentYAxisStr != null)
            {
                int spinnerPosition = getSpinnerPositionFromAxisString(currentYAxisStr);
                yAxisSpinner.setSelection(spinnerPosition);
            }

            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sb_size);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The old width/height ratio is kept. With width 0.25 and height 0.4 (ratio
                    // 0.625), progress 20 gives height 0.3 and width 0.1875.
                    float ratio = mJoystick.width / mJoystick.height;
                    mJoystick.height = CONTROL_MIN_SIZE + progress / 100f;
                    mJoystick.width = mJoystick.height * ratio;
                    mJoystick.selfLayout();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            // Reverses the size mapping, with the cast rounding down. A height of 0.4 gives
            // progress 30, and a height between 0.01 steps drops to the step below.
            int progress = (int)((mJoystick.height - CONTROL_MIN_SIZE) * 100f);
            // The maximum is set before the progress, so heights above 1.0 clamp to 90. Because
            // the resize listener is already attached and ignores fromUser, a change of progress
            // here also runs the resize and puts the height onto that step.
            seekBar.setMax(90);
            seekBar.setProgress(progress);
        }

        /**
         * Reverse lookup over the HashMap entries. It returns the label whose code equals
         * axisType, or null when no label has that code. The Integer values unbox for the
         * comparison.
         */
        private String getAxisStringFromType (int axisType)
        {
            String returnString = null;
            for (Map.Entry<String, Integer> entry : axisMap.entrySet())
            {
                if (entry.getValue() == axisType)
                {
                    returnString = entry.getKey();
                    break;
                }
            }
            return returnString;
        }

        /**
         * Counts entries until the label matches, which gives its spinner position. An unknown
         * label yields the list size, but callers only pass labels taken from axisMap.
         */
        private int getSpinnerPositionFromAxisString (String axisStr)
        {
            int returnPosition = 0;
            for (String curAxisString:axisesStringList)
            {
                if (curAxisString.equals(axisStr))
                    break;
                returnPosition++;
            }
            return returnPosition;
        }

        /**
         * Spinner adapter over axisesStringList. The entry currently selected in compareSpinner
         * cannot be clicked (isEnabled) and is drawn greyed (getView). getItem and getItemId are
         * placeholders because the listeners read selections by position only.
         */
        class AxisSpinnerAdapter extends BaseAdapter
        {
            Context context;
            Spinner compareSpinner;

            public AxisSpinnerAdapter(Context context, Spinner compareSpinner)
            {
                this.context = context;
                this.compareSpinner = compareSpinner;
            }

            @Override
            public int getCount() {
                return axisesStringList.size();
            }

            @Override
            public boolean isEnabled(int position)
            {
                return compareSpinner.getSelectedItemPosition() != position;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // BaseAdapter's default drop-down view comes from getView, so drop-down rows and
                // the closed spinner share the same row layout and greying.
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when the view is not reused. Text and enabled state are
                // set on every call, so recycled rows show the current state.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.popup_listitem, null);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.popup_item);
                tv.setText(axisesStringList.get(position));
                tv.setEnabled(compareSpinner.getSelectedItemPosition() != position);

                return convertView;
            }
        }
    }

    /**
     * Edits a motion-sensor control: its name, size, initial on/off state, sensor type, the axis
     * code for each of the X, Y and Z readings, and a min/max range per axis. Each MultiSlider
     * uses thumbs 0 and 2 for the range and thumb 1 as a live preview fed by the sensor listener.
     * Any axis can be set to OFF, but the adapters stop all three from being OFF at once.
     * disableSensor is called when the dialog closes.
     */
    class SensorEditorDialog extends MDialog
    {
        List<String> axisesStringList;
        Map<String, Integer> axisMap;
        List<String> sensorStringList;

        Spinner sensorSpinner;
        Spinner xAxisSpinner;
        Spinner yAxisSpinner;
        Spinner zAxisSpinner;

        MultiSlider xSlider;
        MultiSlider ySlider;
        MultiSlider zSlider;

        // MSensor to be edited
        MSensor mSensor;

        RadioButton radioButtonOn;
        RadioButton radioButtonOff;

        public SensorEditorDialog(Activity activity, MSensor mSensor)
        {
            super(activity, R.layout.sensor_property);
            // Opening the editor marks the layout as unsaved, as the other editors do.
            isLayoutUnsaved = true;

            this.mSensor = mSensor;

            EditText name = ((EditText) dialogView.findViewById(R.id.name));
            name.setText(this.mSensor.getName());
            name.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // The control's name follows each keystroke. There is no separate confirm
                    // step.
                    mSensor.setName(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            dialogView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    controllerView.removeView(mSensor);
                    dismiss();
                }
            });

            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sb_size);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Same aspect-preserving resize as the joystick editor. For example, a square
                    // sensor of 0.15 × 0.15 at progress 40 becomes 0.5 × 0.5.
                    float ratio = mSensor.width / mSensor.height;
                    mSensor.height = CONTROL_MIN_SIZE + progress / 100f;
                    mSensor.width = mSensor.height * ratio;
                    mSensor.selfLayout();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            radioButtonOn = (RadioButton) dialogView.findViewById(R.id.initial_on);
            radioButtonOn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each radio writes only when it ends up checked, so the stored initial state
                    // follows the last radio the user chose.
                    boolean isChecked = ((RadioButton)v).isChecked();
                    if (isChecked)
                    {
                        mSensor.setIsInitialEnable(true);
                    }
                }
            });
            radioButtonOff = (RadioButton) dialogView.findViewById(R.id.initial_off);
            radioButtonOff.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean isChecked = ((RadioButton)v).isChecked();
                    if (isChecked)
                    {
                        mSensor.setIsInitialEnable(false);
                    }
                }
            });
            // Shows the current initial state. setChecked does not fire the click listeners, so
            // nothing is written back here.
            if (mSensor.getIsInitialEnable())
            {
                radioButtonOn.setChecked(true);
                radioButtonOff.setChecked(false);
            }
            else
            {
                radioButtonOff.setChecked(true);
                radioButtonOn.setChecked(false);
            }

            int progress = (int)((mSensor.height - CONTROL_MIN_SIZE) * 100f);
            seekBar.setMax(90);
            // Same conversion and clamping as the joystick size bar, and the already-attached
            // listener runs the resize when the progress changes.
            seekBar.setProgress(progress);

            // Tied to dismissal, so disableSensor runs whether the dialog closes through the
            // remove button, back or an outside touch.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    mSensor.disableSensor();
                }
            });

            // initialize axises lists
            axisesStringList = new ArrayList<String>();
            axisMap = new HashMap<String, Integer>();

            String axis;
            axis = getResources().getString(R.string.x_axis);
            axisMap.put(axis, 4);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.y_axis);
            axisMap.put(axis, 5);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.z_axis);
            axisMap.put(axis, 2);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.x_rotation);
            axisMap.put(axis, 6);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.y_rotation);
            axisMap.put(axis, 7);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.z_rotation);
            axisMap.put(axis, 3);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.ix_axis);
            axisMap.put(axis,
                    10);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iy_axis);
            axisMap.put(axis,
                    11);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iz_axis);
            axisMap.put(axis,
                    8);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.ix_rotation);
            axisMap.put(axis,
                    12);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iy_rotation);
            axisMap.put(axis,
                    13);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iz_rotation);
            axisMap.put(axis,
                    9);
            axisesStringList.add(axis);

            // "OFF" goes last; it is shown disabled when both other spinners are already "OFF"
            axis = getResources().getString(R.string.off);
            // The code -1 stands for OFF. The event listener skips such axes, and the axis
            // listeners disable the matching slider.
            axisMap.put(axis, -1);
            axisesStringList.add(axis);

            // For each axis that is not OFF, the reading at index 0, 1 or 2 is converted by
            // getSliderValueFromSensor for that axis and placed on the middle thumb of its slider.
            // The user can then see where live readings fall against the min and max thumbs.
            mSensor.setSensorEventListener(new SensorEventListener()
            {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    Log.e("sd", "onSensorChanged: ");
                    if (mSensor.getXAxisType() != -1)
                        xSlider.getThumb(1).setValue(mSensor.getSliderValueFromSensor(0, event.values[0]));
                    if (mSensor.getYAxisType() != -1)
                        ySlider.getThumb(1).setValue(mSensor.getSliderValueFromSensor(1, event.values[1]));
                    if (mSensor.getZAxisType() != -1)
                        zSlider.getThumb(1).setValue(mSensor.getSliderValueFromSensor(2, event.values[2]));
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            });
            // Position 0 is the G-sensor and position 1 is the gyroscope. These match the
            // switchSensor arguments and the getSensorType values checked at the end of the
            // constructor.
            sensorStringList = new ArrayList<String>();

            sensorStringList.add(getResources().getString(R.string.gsensor));
            sensorStringList.add(getResources().getString(R.string.gyroscope));

            xSlider = (MultiSlider) dialogView.findViewById(R.id.x_axis_slider);
            xSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    // Thumb 0 sets the minimum ratio and thumb 2 the maximum, scaling 0–100 to
                    // 0–1, so a value of 25 gives 0.25. The middle thumb is ignored because the
                    // sensor moves it.
                    if (thumbIndex == 0)
                        mSensor.xMinRatio = value / 100f;
                    else if (thumbIndex == 2)
                        mSensor.xMaxRatio = value / 100f;
                }

                @Override
                public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

                }

                @Override
                public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

                }
            });
            // The thumbs start from the stored ratios, so an xMaxRatio of 0.8 puts thumb 2 at 80.
            // The middle thumb is tinted to set it apart from the two range thumbs.
            xSlider.getThumb(0).setValue((int)(100f * mSensor.xMinRatio));
            xSlider.getThumb(1).getThumb().setColorFilter(getResources().getColor(R.color.colorSpecial), PorterDuff.Mode.SRC_ATOP);
            xSlider.getThumb(2).setValue((int)(100f * mSensor.xMaxRatio));

            ySlider = (MultiSlider) dialogView.findViewById(R.id.y_axis_slider);
            ySlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    if (thumbIndex == 0)
                        mSensor.yMinRatio = value / 100f;
                    else if (thumbIndex == 2)
                        mSensor.yMaxRatio = value / 100f;
                }

                @Override
                public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

                }

                @Override
                public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

                }
            });
            ySlider.getThumb(0).setValue((int)(100f * mSensor.yMinRatio));
            ySlider.getThumb(1).getThumb().setColorFilter(getResources().getColor(R.color.colorSpecial), PorterDuff.Mode.SRC_ATOP);
            ySlider.getThumb(2).setValue((int)(100f * mSensor.yMaxRatio));

            zSlider = (MultiSlider) dialogView.findViewById(R.id.z_axis_slider);
            zSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                @Override
                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                    if (thumbIndex == 0)
                        mSensor.zMinRatio = value / 100f;
                    else if (thumbIndex == 2)
                        mSensor.zMaxRatio = value / 100f;
                }

                @Override
                public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

                }

                @Override
                public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {

                }
            });
            zSlider.getThumb(0).setValue((int)(100f * mSensor.zMinRatio));
            zSlider.getThumb(1).getThumb().setColorFilter(getResources().getColor(R.color.colorSpecial), PorterDuff.Mode.SRC_ATOP);
            zSlider.getThumb(2).setValue((int)(100f * mSensor.zMaxRatio));

            sensorSpinner = (Spinner) dialogView.findViewById(R.id.sensor_spinner);
            sensorSpinner.setAdapter(new SensorSpinnerAdapter(LayoutBuildActivity.this));
            sensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner positions map directly to sensor types 0 and 1.
                    switch (position)
                    {
                        case 0:
                            mSensor.switchSensor(0);
                            break;
                        case 1:
                            mSensor.switchSensor(1);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            xAxisSpinner = (Spinner) dialogView.findViewById(R.id.x_axis_spinner);
            xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String axiStr = axisesStringList.get(position);
                    Integer axiInteger = axisMap.get(axiStr);
                    if (axiInteger != null) {
                        // OFF disables that axis's slider and any other code enables it. The code
                        // is stored on the sensor in both cases.
                        xSlider.setEnabled(axiInteger != -1);
                        mSensor.setXAxisType(axiInteger);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            yAxisSpinner = (Spinner) dialogView.findViewById(R.id.y_axis_spinner);
            yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String axiStr = axisesStringList.get(position);
                    Integer axiInteger = axisMap.get(axiStr);
                    if (axiInteger != null) {
                        ySlider.setEnabled(axiInteger != -1);
                        mSensor.setYAxisType(axiInteger);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            zAxisSpinner = (Spinner) dialogView.findViewById(R.id.z_axis_spinner);
            zAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String axiStr = axisesStringList.get(position);
                    Integer axiInteger = axisMap.get(axiStr);
                    if (axiInteger != null) {
                        zSlider.setEnabled(axiInteger != -1);
                        mSensor.setZAxisType(axiInteger);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Each axis adapter compares against the other two spinners, so a non-OFF code can be
            // held by only one axis at a time.
            List<Spinner> xCompareSpinners = new ArrayList<Spinner>();
            xCompareSpinners.add(yAxisSpinner);
            xCompareSpinners.add(zAxisSpinner);

            // Adapters are set after all three spinners are found, because each adapter keeps
            // references to the other two.
            xAxisSpinner.setAdapter(new AxisSpinnerAdapter(LayoutBuildActivity.this, xCompareSpinners));

            List<Spinner> yCompareSpinners = new ArrayList<Spinner>();
            yCompareSpinners.add(xAxisSpinner);
            yCompareSpinners.add(zAxisSpinner);

            yAxisSpinner.setAdapter(new AxisSpinnerAdapter(LayoutBuildActivity.this, yCompareSpinners));

            List<Spinner> zCompareSpinners = new ArrayList<Spinner>();
            zCompareSpinners.add(xAxisSpinner);
            zCompareSpinners.add(yAxisSpinner);

            zAxisSpinner.setAdapter(new AxisSpinnerAdapter(LayoutBuildActivity.this, zCompareSpinners));

            // set up the x, y and z axis spinners' indicators
            String currentXAxisStr = getAxisStringFromType(mSensor.getXAxisType());
            if (currentXAxisStr != null)
            {
                int spinnerPosition = getSpinnerPositionFromAxisString(currentXAxisStr);
                xAxisSpinner.setSelection(spinnerPosition);
            }
            String currentYAxisStr = getAxisStringFromType(mSensor.getYAxisType());
            if (currentYAxisStr != null)
            {
                int spinnerPosition = getSpinnerPositionFromAxisString(currentYAxisStr);
                yAxisSpinner.setSelection(spinnerPosition);
            }
            String currentZAxisStr = getAxisStringFromType(mSensor.getZAxisType());
            if (currentZAxisStr != null)
            {
                int spinnerPosition = getSpinnerPositionFromAxisString(currentZAxisStr);
                zAxisSpinner.setSelection(spinnerPosition);
            }

            // Sensor types other than 0 and 1 leave the spinner on its first entry.
            if (mSensor.getSensorType() == 0)
                sensorSpinner.setSelection(0);
            else if (mSensor.getSensorType() == 1)
                sensorSpinner.setSelection(1);

        }

        /**
         * Same reverse lookup as in the joystick editor. The extra OFF label makes -1 findable
         * too.
         */
        private String getAxisStringFromType (int axisType)
        {
            String returnString = null;
            for (Map.Entry<String, Integer> entry : axisMap.entrySet())
            {
                if (entry.getValue() == axisType)
                {
                    returnString = entry.getKey();
                    break;
                }
            }
            return returnString;
        }

        /**
         * Same position search as in the joystick editor, over a list that ends with OFF.
         */
        private int getSpinnerPositionFromAxisString (String axisStr)
        {
            int returnPosition = 0;
            for (String curAxisString:axisesStringList)
            {
                if (curAxisString.equals(axisStr))
                    break;
                returnPosition++;
            }
            return returnPosition;
        }

        /**
         * Axis adapter that checks against several spinners. It applies the rule that a code used
         * by another axis is disabled, except OFF, which may be shared unless every other axis
         * already uses it.
         */
        class AxisSpinnerAdapter extends BaseAdapter
        {
            Context context;
            List<Spinner> compareSpinnerList;

            public AxisSpinnerAdapter(Context context, List<Spinner> compareSpinnerList)
            {
                this.context = context;
                this.compareSpinnerList = compareSpinnerList;
            }

            @Override
            public int getCount() {
                return axisesStringList.size();
            }

            @Override
            public boolean isEnabled(int position)
            {
                // For example: if Y and Z are both OFF, X's OFF entry has isAllNone true and is
                // disabled. If Y is OFF and Z holds the X-axis code, X's OFF stays enabled but its
                // X-axis entry is disabled. A non-OFF entry that every other spinner has selected
                // is disabled through isValidEnable.
                boolean isValidEnable = true;
                boolean isAllNone = true;
                for (Spinner spinner:compareSpinnerList)
                {
                    isValidEnable &= spinner.getSelectedItemPosition() != position;
                    isAllNone &= spinner.getSelectedItemPosition() == position;
                }
                if (position == getCount() - 1 && isAllNone) { //"OFF"
                    isValidEnable = false;
                }
                else
                {   // "OFF" may be chosen by more than one spinner
                    isValidEnable |= position == getCount() - 1;
                }
                return isValidEnable;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.popup_listitem, null);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.popup_item);
                tv.setText(axisesStringList.get(position));
                // Greying uses the same rule as clickability, so what looks disabled cannot be
                // chosen.
                tv.setEnabled(isEnabled(position));

                return convertView;
            }
        }

        /**
         * Plain adapter for the two sensor labels. Every row is enabled.
         */
        class SensorSpinnerAdapter extends BaseAdapter
        {
            Context context;
            public SensorSpinnerAdapter(Context context)
            {
                this.context = context;
            }

            @Override
            public int getCount() {
                return sensorStringList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.popup_listitem, null);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.popup_item);
                tv.setText(sensorStringList.get(position));

                return convertView;
            }
        }
    }

    /**
     * Edits a button's label, size and input. The input is changed through InputDevicesDialog, and
     * the result returns through setupInput, called by onActivityResult or an input dialog's
     * dismiss listener while this dialog is showing.
     */
    class ButtonEditorDialog extends MDialog
    {
        MButton mButton;

        public ButtonEditorDialog(Activity activity, MButton mButton)
        {
            super(activity, R.layout.button_property);
            // Opening the editor counts as a change.
            isLayoutUnsaved = true;
            Log.e("dsa", "onTouch: isLayoutUnsaved = true");
            this.mButton = mButton;
            EditText name = ((EditText) dialogView.findViewById(R.id.name));
            // The label field starts with the button's text, and every edit updates and redraws
            // the button.
            name.setText(this.mButton.getText());
            name.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    ButtonEditorDialog.this.mButton.setText(s.toString());
                    ButtonEditorDialog.this.mButton.invalidate();
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            dialogView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes the button from the layout and closes the editor.
                    controllerView.removeView(ButtonEditorDialog.this.mButton);
                    dismiss();
                }
            });

            TextView tvKeyValue = (TextView) dialogView.findViewById(R.id.keyValue);
            // Reads element 0 of downInputs, so the button must already have at least one down
            // input.
            tvKeyValue.setText(this.mButton.downInputs.get(0).toString());
            tvKeyValue.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Starts the input selection. This dialog must still be showing when the
                    // answer comes back, or the answer is dropped.
                    new InputDevicesDialog(LayoutBuildActivity.this).show();
                }
            });

            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sb_size);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Same aspect-preserving resize as the other editors.
                    float ratio = ButtonEditorDialog.this.mButton.width / ButtonEditorDialog.this.mButton.height;
                    ButtonEditorDialog.this.mButton.height = CONTROL_MIN_SIZE + progress / 100f;
                    ButtonEditorDialog.this.mButton.width = ButtonEditorDialog.this.mButton.height * ratio;
                    ButtonEditorDialog.this.mButton.selfLayout();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            // Same conversion, clamp and listener run as the joystick size bar.
            int progress = (int)((mButton.height - CONTROL_MIN_SIZE) * 100f);
            seekBar.setMax(90);
            seekBar.setProgress(progress);
        }

        /**
         * Replaces only the first down and first up input. Any later entries in the button's lists
         * stay as they are. The label then shows the new down input.
         */
        public void setupInput(Input downInput, Input upInput)
        {
            mButton.downInputs.set(0, downInput);
            mButton.upInputs.set(0, upInput);
            ((TextView) dialogView.findViewById(R.id.keyValue)).setText(mButton.downInputs.get(0).toString());
        }

        /**
         * Reads the bundle returned by the input activities, with Serializable Input values under
         * "downInput" and "upInput". The same first-element replacement as the other overload
         * applies.
         */
        public void setupInput(Bundle bundle)
        {
            mButton.downInputs.set(0, (Input)bundle.getSerializable("downInput"));
            mButton.upInputs.set(0, (Input)bundle.getSerializable("upInput"));
            ((TextView) dialogView.findViewById(R.id.keyValue)).setText(mButton.downInputs.get(0).toString());
        }
    }



    /**
     * Binds inputs to the physical keys offered by the spinner. Choosing a key finds any existing
     * binding and shows its input. The checkbox creates or removes the binding, both in
     * mPhysicalButtonList and in controllerView. The dialog's own downInputs and upInputs hold the
     * pending input pair, which is copied into a newly enabled binding and is also written to the
     * selected binding whenever the input changes.
     */
    class PhysicalButtonSetupDialog extends MDialog
    {

        List<Integer> physicalButtonKeyCodeList;
        Spinner physicalButtonSpinner;
        MPhysicalButton currentSelectedButton = null;
        /**
         * One-element lists that are filled at the end of the constructor. setupInput replaces
         * element 0, so the elements must exist before the first selection event calls it.
         */
        public List<Input> downInputs = new ArrayList<Input>();
        public List<Input> upInputs = new ArrayList<Input>();
        CheckBox enableCheckBox;

        public PhysicalButtonSetupDialog(Activity activity)
        {
            super(activity, R.layout.physical_buttons_setup);
            isLayoutUnsaved = true;

            physicalButtonKeyCodeList = new ArrayList<Integer>();
            // Codes 0 and 1 are the keyCode values that dispatchKeyEvent matches for volume up and
            // volume down.
            physicalButtonKeyCodeList.add(0);
            physicalButtonKeyCodeList.add(1);

            physicalButtonSpinner = (Spinner) dialogView.findViewById(R.id.physical_button_spinner);
            physicalButtonSpinner.setAdapter(new PhysicalButtonSpinnerAdapter(LayoutBuildActivity.this));
            physicalButtonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Looks up the binding for the chosen code. With no binding, the default
                    // GamePadInput pair is shown and the box is cleared. With a binding, its pair
                    // is shown and written back to it unchanged, and the box is checked.
                    currentSelectedButton = null;
                    for (MPhysicalButton mPBtn:mPhysicalButtonList)
                    {
                        if (mPBtn.keyCode == physicalButtonKeyCodeList.get(physicalButtonSpinner.getSelectedItemPosition()))
                        {
                            currentSelectedButton = mPBtn;
                            break;
                        }
                    }
                    if (currentSelectedButton == null)
                    {
                        setupInput(new GamePadInput(1, 0, 8),
                                new GamePadInput(1, 1, 8));
                    }
                    else
                    {
                        setupInput(currentSelectedButton.downInputs.get(0), currentSelectedButton.upInputs.get(0));
                    }
                    // setChecked does not fire the click listener, so showing the state here adds
                    // or removes nothing.
                    enableCheckBox.setChecked(currentSelectedButton == null ? false : true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            TextView tvKeyValue = (TextView) dialogView.findViewById(R.id.keyValue);
            tvKeyValue.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    new InputDevicesDialog(LayoutBuildActivity.this).show();
                }
            });

            enableCheckBox = (CheckBox) dialogView.findViewById(R.id.enable);
            enableCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checking creates a binding with the selected code and the pending pair, and
                    // adds it to both the list and the layout, so it is saved and used by key
                    // dispatch. Unchecking removes the current binding from both. Unchecking with
                    // no current binding does nothing.
                    if (enableCheckBox.isChecked())
                    {
                        MPhysicalButton mPBtn = new MPhysicalButton(LayoutBuildActivity.this);
                        mPBtn.setKeyCode(physicalButtonKeyCodeList.get(physicalButtonSpinner.getSelectedItemPosition()));
                        mPBtn.downInputs.add(PhysicalButtonSetupDialog.this.downInputs.get(0));
                        mPBtn.upInputs.add(PhysicalButtonSetupDialog.this.upInputs.get(0));
                        currentSelectedButton = mPBtn;
                        mPhysicalButtonList.add(mPBtn);
                        controllerView.addView(mPBtn);
                        Log.e("dsa", "onClick: add physical button"+PhysicalButtonSetupDialog.this.downInputs.get(0).toString());
                    } else if (currentSelectedButton != null)
                    {
                        mPhysicalButtonList.remove(currentSelectedButton);
                        controllerView.removeView(currentSelectedButton);
                        currentSelectedButton = null;
                        Log.e("dsa", "onClick: Remote physical button");
                    }
                }
            });
            // Default pending pair, used until the user picks an input or selects a key that
            // already has a binding.
            downInputs.add(new GamePadInput(1, 0, 8));
            upInputs.add(new GamePadInput(1, 1, 8));
        }

        /**
         * Updates the pending pair and its label. When a binding is selected, its first inputs
         * change too, so an existing binding can take a new input without being unchecked and
         * checked again.
         */
        public void setupInput(Input downInput, Input upInput)
        {
            downInputs.set(0, downInput);
            upInputs.set(0, upInput);
            ((TextView) dialogView.findViewById(R.id.keyValue)).setText(downInputs.get(0).toString());
            if(currentSelectedButton != null)
            {
                currentSelectedButton.downInputs.set(0, downInput);
                currentSelectedButton.upInputs.set(0, upInput);
            }
        }

        /**
         * Bundle version of setupInput, for results from the input activities. It uses the same
         * keys as the button editor and has the same effect on the selected binding.
         */
        public void setupInput(Bundle bundle)
        {
            Input downInput = (Input) bundle.getSerializable("downInput");
            Input upInput = (Input) bundle.getSerializable("upInput");

            downInputs.set(0, downInput);
            upInputs.set(0, upInput);
            ((TextView) dialogView.findViewById(R.id.keyValue)).setText(downInputs.get(0).toString());

            if(currentSelectedButton != null)
            {
                currentSelectedButton.downInputs.set(0, downInput);
                currentSelectedButton.upInputs.set(0, upInput);
            }
        }

        /**
         * Shows each key code by the name MPhysicalButton.getKeyCodeName gives it. Positions
         * follow physicalButtonKeyCodeList.
         */
        class PhysicalButtonSpinnerAdapter extends BaseAdapter
        {
            Context context;
            public PhysicalButtonSpinnerAdapter(Context context)
            {
                this.context = context;
            }

            @Override
            public int getCount() {
                return physicalButtonKeyCodeList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.popup_listitem, null);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.popup_item);
                tv.setText(MPhysicalButton.getKeyCodeName(LayoutBuildActivity.this, physicalButtonKeyCodeList.get(position)));

                return convertView;
            }
        }
    }

    /**
     * Edits a slider's axis, rotation and size. Its axis list has the same twelve codes as the
     * joystick editor, without OFF and without exclusions. The size bar scales the bar and thumb
     * together so their proportions stay the same.
     */
    class SliderEditorDialog extends MDialog
    {
        /**
         * Range of bar widths the size bar covers: progress 0 gives 0.1 and progress 100 gives
         * 0.6.
         */
        static final float MIN_BAR_WIDTH = 0.1f;
        static final float MAX_BAR_WIDTH = 0.6f;

        MSlider mSlider;

        List<String> axisesStringList;
        Map<String, Integer> axisMap;

        Spinner axisSpinner;

        public SliderEditorDialog(Activity activity, MSlider mSlider)
        {
            super(activity, R.layout.slider_property);
            isLayoutUnsaved = true;

            // initialize axises lists
            axisesStringList = new ArrayList<String>();
            // Same label-to-code table as the joystick editor, so the same codes show the same
            // labels.
            axisMap = new HashMap<String, Integer>();

            String axis;
            axis = getResources().getString(R.string.x_axis);
            axisMap.put(axis, 4);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.y_axis);
            axisMap.put(axis, 5);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.z_axis);
            axisMap.put(axis, 2);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.x_rotation);
            axisMap.put(axis, 6);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.y_rotation);
            axisMap.put(axis, 7);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.z_rotation);
            axisMap.put(axis, 3);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.ix_axis);
            axisMap.put(axis,
                    10);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iy_axis);
            axisMap.put(axis,
                    11);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iz_axis);
            axisMap.put(axis, 8);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.ix_rotation);
            axisMap.put(axis,
                    12);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iy_rotation);
            axisMap.put(axis,
                    13);
            axisesStringList.add(axis);

            axis = getResources().getString(R.string.iz_rotation);
            axisMap.put(axis,
                    9);
            axisesStringList.add(axis);

            this.mSlider = mSlider;

            Spinner axisSpinner = (Spinner) dialogView.findViewById(R.id.axis_spinner);
            // The listener is attached before the adapter and the initial selection, so opening
            // the editor writes the shown axis back to the slider.
            axisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String axiStr = axisesStringList.get(position);
                    Integer axiInteger = axisMap.get(axiStr);
                    if (axiInteger != null)
                        mSlider.setAxis(axiInteger);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            axisSpinner.setAdapter(new AxisSpinnerAdapter(LayoutBuildActivity.this));

            // set up axisSpinner's indicator
            String currentXAxisStr = getAxisStringFromType(mSlider.getAxisType());
            // When the slider's code is not in the table, the spinner stays on its first entry.
            if (currentXAxisStr != null)
            {
                int spinnerPosition = getSpinnerPositionFromAxisString(currentXAxisStr);
                axisSpinner.setSelection(spinnerPosition);
            }

            dialogView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes the slider from the layout and closes the editor.
                    controllerView.removeView(SliderEditorDialog.this.mSlider);
                    dismiss();
                }
            });

            SeekBar sbRotation = (SeekBar) dialogView.findViewById(R.id.sb_rotation);

            sbRotation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags change the rotation, so the initial setProgress below cannot
                    // overwrite the stored angle. Progress 0–100 maps to 0–360 degrees, so 25
                    // gives 90 degrees.
                    if (fromUser) {
                        float sliderRotation = progress / 100f * 360f;
                        SliderEditorDialog.this.mSlider.setSliderRotation(sliderRotation);
                        SliderEditorDialog.this.mSlider.invalidate();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            // Reverse of the rotation mapping, rounded down by the cast: 90 degrees gives 25, and
            // 1 degree gives 0.
            sbRotation.setProgress((int)(mSlider.getSliderRotation() / 360f * 100f));


            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sb_size);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser) {
                        // All three ratios are taken from the current sizes before the width
                        // changes, so the bar's shape, the thumb's width relative to the bar, and
                        // the thumb's shape survive the resize. With the portrait defaults (bar
                        // 0.5 × 0.01, thumb 0.055 × 0.031), progress 50 gives bar 0.35 × 0.007 and
                        // thumb 0.0385 × about 0.0217.
                        float barRatio = SliderEditorDialog.this.mSlider.getBarHeight() /
                                SliderEditorDialog.this.mSlider.getBarWidth();
                        float barThumbRatio = SliderEditorDialog.this.mSlider.getThumbWidth() /
                                SliderEditorDialog.this.mSlider.getBarWidth();
                        float thumbRatio = SliderEditorDialog.this.mSlider.getThumbHeight() /
                                SliderEditorDialog.this.mSlider.getThumbWidth();

                        SliderEditorDialog.this.mSlider.setBarWidth(MIN_BAR_WIDTH +
                                (MAX_BAR_WIDTH - MIN_BAR_WIDTH) * (progress / 100f));
                        SliderEditorDialog.this.mSlider.setBarHeight(SliderEditorDialog.this.mSlider.getBarWidth() * barRatio);

                        SliderEditorDialog.this.mSlider.setThumbWidth(SliderEditorDialog.this.mSlider.getBarWidth() * barThumbRatio);
                        SliderEditorDialog.this.mSlider.setThumbHeight(SliderEditorDialog.this.mSlider.getThumbWidth() * thumbRatio);

                        SliderEditorDialog.this.mSlider.selfLayout();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
            // inverse of the bar width interpolation above
            int progress = (int)((mSlider.getBarWidth() - MIN_BAR_WIDTH) / (MAX_BAR_WIDTH - MIN_BAR_WIDTH) * 100f);
            // For example, a bar width of 0.35 gives progress 50. Widths outside 0.1–0.6 give
            // values outside 0–100, which the seek bar clamps. Because the listener checks
            // fromUser, this does not resize the slider.
            seekBar.setProgress(progress);
        }

        /**
         * Same reverse lookup from code to label as in the other editors.
         */
        private String getAxisStringFromType (int axisType)
        {
            String returnString = null;
            for (Map.Entry<String, Integer> entry : axisMap.entrySet())
            {
                if (entry.getValue() == axisType)
                {
                    returnString = entry.getKey();
                    break;
                }
            }
            return returnString;
        }

        /**
         * Same position search as in the other editors. An unknown label yields the list size.
         */
        private int getSpinnerPositionFromAxisString (String axisStr)
        {
            int returnPosition = 0;
            for (String curAxisString:axisesStringList)
            {
                if (curAxisString.equals(axisStr))
                    break;
                returnPosition++;
            }
            return returnPosition;
        }

        /**
         * Plain adapter over the slider's axis labels, with every row enabled.
         */
        class AxisSpinnerAdapter extends BaseAdapter
        {
            Context context;

            public AxisSpinnerAdapter(Context context)
            {
                this.context = context;
            }

            @Override
            public int getCount() {
                return axisesStringList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(context).inflate(R.layout.popup_listitem, null);
                }

                TextView tv = (TextView) convertView.findViewById(R.id.popup_item);
                tv.setText(axisesStringList.get(position));

                return convertView;
            }
        }
    }

    /**
     * Decodes the picked icon file in doInBackground, asking MBitmapUtils for a sample sized
     * against 256×256. onPostExecute stores the bitmap for saving and shows it in the save dialog.
     */
    class LoadIconTask extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... path)
        {
            // execute is called with a single path, so only the first argument is read.
            String iconPath = path[0];
            return MBitmapUtils.decodeSampledBitmapFromFd(iconPath, 256, 256);
        }

        @Override
        protected void onPostExecute(Bitmap bmp)
        {
            super.onPostExecute(bmp);

            // The bitmap is applied only if a save dialog's icon view exists and is visible.
            // Otherwise layoutBmp keeps its previous value, and the decoded image is not used for
            // saving.
            if (layoutIcon != null && layoutIcon.getVisibility() == View.VISIBLE)
            {
                layoutBmp = bmp;
                // Removes the placeholder tint so the picked image shows in its own colours.
                layoutIcon.clearColorFilter();
                layoutIcon.setImageBitmap(layoutBmp);
            }
        }

    }
}
