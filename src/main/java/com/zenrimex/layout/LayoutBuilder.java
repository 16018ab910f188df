/*
 * Drives an on-screen control layout editor built around an MRatioLayout. The constructor loads an
 * existing layout from a file path or a bundled asset, turns ratio mode on, and registers an edit
 * listener that marks the layout modified and opens a control's context menu when it is released.
 * The add methods place new controls at fixed fractional positions, give each the shared
 * context-menu listener and the activity's fragment manager, and set the modified flag. Saving
 * goes through showSaveDialog, which gathers metadata and hands every ControlView child to
 * LayoutRepository; confirmDiscard reads the modified flag to decide whether to prompt first.
 * Picking a preview image starts an activity with request code 1, so the host must forward
 * onActivityResult for ImageLoadTask to decode the image into the open dialog.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.os.AsyncTask;
import com.zenrimex.controls.ButtonControl;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.DpadView;
import com.zenrimex.controls.JoystickControl;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.PhysicalButton;
import com.zenrimex.controls.SensorControl;
import com.zenrimex.controls.SensorSlider;
import com.zenrimex.controls.TouchPad;
import com.zenrimex.controls.VolumeController;
import com.zenrimex.core.R;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.util.BitmapHelper;
import com.zenrimex.util.FileUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to build layout.
 */
public final class LayoutBuilder {

    public static final Companion Companion = new Companion();

    /**
     * Notified when editing ends: after a load failure, after the user discards changes, or after
     * a successful save that began in confirmDiscard.
     */
    private final Callback callback;
    private final FragmentActivity activity;
    private final MRatioLayout layoutView;
    /**
     * May be null; then nothing is loaded and the save dialog fields start blank.
     */
    private final LayoutFileInfo layoutInfo;
    /**
     * Only the exact string "landscape" is matched; any other value, including null, gives the
     * portrait sizes in addJoystick and addDpad. It is also saved with the layout.
     */
    private final String orientation;
    /**
     * Passed unchanged to LayoutRepository.saveLayout; nothing else here reads it.
     */
    private final boolean isNewLayout;
    /**
     * Fixed at 1.0 and saved next to scale, which callers may change.
     */
    private final float baseScale;
    private float scale;
    private final WeakReference<FragmentActivity> activityRef;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Set by every add method, by showPhysicalButtonsSetup and by control moves or selections.
     * Cleared only after a successful save, and read only by confirmDiscard.
     */
    private boolean modified;
    /**
     * Last image decoded by ImageLoadTask, or null if none was picked. It outlives the dialog, so
     * a later save still stores it.
     */
    private Bitmap previewBitmap;
    /**
     * Save dialog that is currently open, or null. It is replaced on each showSaveDialog call and
     * cleared by a successful OK or by Cancel; onActivityResult checks it before updating the
     * preview.
     */
    private Dialog dialog;

    /**
     * Interface helps builder notifying when it has done something
     */
    public interface Callback {
        /**
         * Takes no arguments and may fire more than once per builder, for example after a load
         * failure and again after a discard.
         */
        void onComplete();
    }

    /**
     * layoutView must be non-null because the constructor calls it unconditionally. activity is
     * used directly for toasts and dialogs.
     */
    public LayoutBuilder(boolean isNewLayout,
                         Callback callback,
                         FragmentActivity activity,
                         MRatioLayout layoutView,
                         LayoutFileInfo layoutInfo,
                         String orientation) {
        this.isNewLayout = isNewLayout;
        this.callback = callback;
        this.activity = activity;
        this.layoutView = layoutView;
        this.layoutInfo = layoutInfo;
        this.orientation = orientation;

        baseScale = 1.0F;
        scale = 1.0F;

        // weak reference used by the control listener
        activityRef = new WeakReference<>(activity);

        // One singleton listener is shared by the children already loaded and by every control
        // added later.
        contextMenuListener = ContextMenuCreator.instance;

        //load file if needed
        FragmentActivity referencedActivity = activityRef.get();
        // A file path wins over the bundled asset; without an asset name nothing is loaded and the layout
        // starts empty.
        if (layoutInfo != null) {
            String fileName = layoutInfo.getAssetName();
            if (fileName != null) {
                try {
                    String path = layoutInfo.getPath();
                    if (path != null) {
                        this.layoutView.setLayoutFile(path);
                    } else if (referencedActivity != null) {
                        AssetManager assets = referencedActivity.getAssets();
                        if (assets != null) {
                            // AssetManager.open throws if no asset has that name; the catch below
                            // handles it like a parse failure.
                            InputStream istr = assets.open(fileName);
                            if (istr != null) {
                                this.layoutView.setLayoutFile(istr);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, from opening the asset or parsing in setLayoutFile, shows a
                    // toast and calls onComplete, but construction still finishes and the builder
                    // stays usable.
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.layout_file_parse_failed, Toast.LENGTH_SHORT).show();
                    if (this.callback != null) {
                        this.callback.onComplete();
                    }
                }
            }
        }

        // Ratio mode starts on. toggleEditMode flips it, and onKeyEvent ignores keys while it is
        // on.
        this.layoutView.setRatioEnabled(true);
        // Set through ControlView.Companion rather than on each control. The anonymous listener
        // captures this builder, so its callbacks change this instance's modified flag.
        ControlView.Companion.setEditListener(new ControlView.ControlListener() {
            @Override
            public void onControlMoved(MotionEvent event) {
                setModified(true);
            }

            @Override
            public void onControlSelected(ControlView control) {
                FragmentActivity activity;
                FragmentManager fragmentManager;
                setModified(true);

                // The weak reference may be cleared by now; binding is then skipped, but the
                // layout has already been marked modified.
                activity = activityRef.get();
                if (activity != null) {
                    fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager != null) {
                        control.bindFragmentManager(fragmentManager);
                    }
                }
            }

            @Override
            public void onControlReleased(ControlView control) {
                // From API 24 the menu is anchored at the control's bottom-right corner, its
                // measured width and height in its own coordinates. Older versions use the
                // overload without arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    control.showContextMenu(
                            control.getMeasuredWidth(),
                            control.getMeasuredHeight()
                    );
                } else {
                    control.showContextMenu();
                }
            }
        });
        // Covers only the children present now, that is, those loaded from the file; each add
        // method sets the listener on its own new control.
        this.layoutView.setOnCreateContextMenuListenerToChild(contextMenuListener);
    }

    public final float getScale() {
        return scale;
    }

    /**
     * No range check; the value reaches saveLayout unchanged as the current scale.
     */
    public final void setScale(float v) {
        scale = v;
    }

    /**
     *
     * @param requestCode Request Code
     * @param resultCode  result Code
     * @param data        Data Intent, in this case, we may have a image uri
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        //get an image
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Activity activity = this.activity;
                FileUtils fileUtils = FileUtils.instance;
                // FileUtils resolves the content URI to a file path. If it returns null the pick
                // is dropped without any message.
                String path = fileUtils.getFilePath(activity, uri);
                if (path != null) {
                    // A new task is created for each result. The callback is passed as the second
                    // execute parameter, where decodeBitmap picks it up.
                    ImageLoadTask imageLoadTask = new ImageLoadTask();
                    imageLoadTask.execute(path, new ImageLoadTask.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            // Stored even when no dialog is open, so the next save uses this image
                            // even though it was never previewed.
                            previewBitmap = bitmap;

                            // Only an open dialog's icon is updated. The tint set in
                            // showSaveDialog is cleared first so the picked image keeps its own
                            // colors.
                            if (dialog != null ? dialog.isShowing() : false) {
                                ImageView preview = dialog != null ? (ImageView) dialog.findViewById(R.id.icon) : null;
                                if (preview != null) {
                                    preview.clearColorFilter();
                                }
                                if (preview != null) {
                                    preview.setImageBitmap(previewBitmap);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Process key events
     *
     * @param event
     * @return true if event has been consumed properly
     */
    public final boolean onKeyEvent(KeyEvent event) {
        // Physical keys are dispatched only while ratio mode is off; otherwise the method returns
        // false.
        if (!layoutView.isRatioEnabled()) {
            PhysicalButton physicalButton = null;
            int count = layoutView.getChildCount();
            // The first child whose key code matches wins; any later PhysicalButton with the same
            // code is never reached.
            for (int i = 0; i < count; i++) {
                View childView = layoutView.getChildAt(i);
                PhysicalButton it = (childView instanceof PhysicalButton) ? (PhysicalButton) childView : null;
                if (it != null && it.getKeyCode() == event.getKeyCode()) {
                    physicalButton = it;
                    break;
                }
            }

            if (physicalButton != null) {
                List list = null;
                // 0 and 1 are KeyEvent.ACTION_DOWN and ACTION_UP. Any other action leaves the list
                // null, so the method returns false.
                switch (event.getAction()) {
                    case 0:
                        list = physicalButton.getDownInputs();
                        break;
                    case 1:
                        list = physicalButton.getUpInputs();
                        break;
                }
                if (list != null) {
                    // Once a non-null list is passed on, the event counts as consumed, even if
                    // that list is empty.
                    physicalButton.mergeRepeatedInputs(list);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Show dialog to confirm user discard changes if changes have not been saved
     *
     * @return true if no need to show confirm dialog
     */
    public final boolean confirmDiscard() {
        int childCount = layoutView.getChildCount();
        // Example: right after a successful save modified is false, so this returns true with no
        // dialog. An empty layout also never prompts.
        if (!modified || childCount == 0) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Opens the save dialog with notifyCallback set, so onComplete fires only once the save
        // succeeds. Cancelling that dialog leaves the callback unfired.
        builder.setPositiveButton(R.string.update_dialog_positivebutton, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showSaveDialog(true);
            }
        });

        // Discards without saving: onComplete fires and modified stays true.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                if (callback != null) {
                    callback.onComplete();
                }
            }
        });

        builder.setMessage(R.string.save_layout_hint);
        builder.show();
        // false tells the caller to wait for onComplete rather than continue now.
        return false;

    }

    /**
     * notifyCallback is true when called from confirmDiscard and false when called from
     * saveLayout.
     */
    private final void showSaveDialog(final boolean notifyCallback) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each call builds a new Dialog and overwrites the field; a previous instance is not
        // dismissed here.
        dialog = new Dialog(activity, R.style.AppTheme_Dialog);

        final View dialogView = inflater.inflate(R.layout.layout_save_dialog, null);
        if (dialog != null) {
            dialog.addContentView(dialogView, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT));
        }

        if (dialog != null) {
            // Touches outside are ignored, so the buttons are the intended ways to close the
            // dialog.
            dialog.setCanceledOnTouchOutside(false);
        }

        // The fields are filled from the layout info; its title goes to the name field.
        if (layoutInfo != null) {
            View view = dialogView.findViewById(R.id.name);
            TextView textView = (TextView) (view instanceof TextView ? view : null);
            if (textView != null) {
                textView.setText(layoutInfo.getTitle());
            }

            view = dialogView.findViewById(R.id.description);
            textView = (TextView) (view instanceof TextView ? view : null);
            if (textView != null) {
                textView.setText(layoutInfo.getDescription());
            }

            view = dialogView.findViewById(R.id.author);
            textView = (TextView) (view instanceof TextView ? view : null);
            if (textView != null) {
                textView.setText(layoutInfo.getAuthor());
            }

            view = dialogView.findViewById(R.id.email);
            textView = (TextView) (view instanceof TextView ? view : null);
            if (textView != null) {
                textView.setText(layoutInfo.getEmail());
            }

            view = dialogView.findViewById(R.id.require_x360ce);
            CheckBox checkBox = (CheckBox) (view instanceof CheckBox ? view : null);

            if (checkBox != null) {
                checkBox.setChecked(layoutInfo.isX360ceRequired());
            }
        }


        dialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Fields are read back through the dialog's content view. If a view is missing,
                // String.valueOf turns the null into the text "null", so a missing name field
                // still passes the check below.
                View view = dialog != null ? dialog.findViewById(R.id.name) : null;
                EditText editText = (EditText) (view instanceof EditText ? view : null);
                String name = String.valueOf(editText != null ? editText.getText() : null);
                // A name that is empty or starts with " " keeps the dialog open and shows
                // the empty-name toast.
                if (name.length() == 0 || (name.startsWith(" ")));
                else {
                    // Example: "Pad " passes the check because only a leading space is tested,
                    // while " Pad" is rejected.
                    String description;
                    String author;
                    String email;
                    String requiresX360CEString;
                    ArrayList listToSave;
                    int childCount;
                    View child;


                    view = dialog != null ? dialog.findViewById(R.id.description) : null;
                    EditText editTextDescription = (EditText) (view instanceof EditText ? view : null);
                    description = String.valueOf(editTextDescription != null ? editTextDescription.getText() : null);

                    view = dialog != null ? dialog.findViewById(R.id.author) : null;
                    EditText editTextAuthor = (EditText) (view instanceof EditText ? view : null);
                    author = String.valueOf(editTextAuthor != null ? editTextAuthor.getText() : null);

                    view = dialog != null ? dialog.findViewById(R.id.email) : null;
                    EditText editTextEmail = (EditText) (view instanceof EditText ? view : null);
                    email = String.valueOf(editTextEmail != null ? editTextEmail.getText() : null);

                    view = dialog != null ? dialog.findViewById(R.id.require_x360ce) : null;
                    CheckBox requireX360CECheckBox = (CheckBox) (view instanceof CheckBox ? view : null);
                    // Stored as the text "true" or "false"; a missing checkbox gives "false".
                    requiresX360CEString = ((requireX360CECheckBox != null ? requireX360CECheckBox.isChecked() : false) ? "true" : "false");

                    // Only ControlView children are collected, in child order; any other child
                    // view is left out of the saved list.
                    listToSave = new ArrayList<>();
                    childCount = layoutView.getChildCount();

                    for (int i = 0; i < childCount; i++) {
                        child = layoutView.getChildAt(i);
                        child = (child instanceof ControlView) ? (ControlView) child : null;
                        if (child != null) listToSave.add(child);
                    }

                    float originalScale;
                    try {
                        // The current scale goes in as the second scale value, after the fixed
                        // baseScale of 1.0.
                        originalScale = scale;
                        LayoutRepository repo = LayoutRepository.instance;
                        Context context = activity;

                        // Arguments are positional: author comes before description here, unlike
                        // the field order in the dialog, and the literal "true" fills the twelfth
                        // slot.
                        repo.saveLayout(context, isNewLayout, listToSave, getOrientation(), name, previewBitmap, author, description, email, baseScale, originalScale, "true", requiresX360CEString);
                    } catch (Exception e) {
                        // On failure the dialog stays open, modified and the callback are
                        // untouched, and the user can press OK again.
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getText(R.string.save_failed), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(activity, activity.getResources().getText(R.string.save_successfully), Toast.LENGTH_LONG).show();
                    // Clearing the flag first means a confirmDiscard called from onComplete
                    // returns true without prompting again.
                    setModified(false);
                    if (notifyCallback) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }

                    if (dialog != null) dialog.dismiss();
                    dialog = null;
                    return;

                }
                // Reached only when the name check above rejected the name; the dialog stays open.
                Toast.makeText(activity, R.string.layout_name_empty, Toast.LENGTH_SHORT).show();
            }
        });
        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Closes without saving. Neither modified nor the callback is touched, so a save
                // that started in confirmDiscard ends with no notification.
                if (dialog != null) dialog.dismiss();
                dialog = null;
            }
        });
        // The icon is tinted with secondaryColor until a picked image clears the filter. A bitmap
        // picked in an earlier dialog is not shown here, though it is still saved.
        ImageView preview = (ImageView) dialogView.findViewById(R.id.icon);
        preview.setColorFilter(ContextCompat.getColor(activity, R.color.secondaryColor));
        preview.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 must match the check in onActivityResult, which the host activity
                // has to forward to this builder.
                activity.startActivityForResult(intent, 1);
            }
        });
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Add a label to the layout
     *
     * @return label view
     */
    public final VolumeController addLabel() {
        modified = true;
        // The width scales 0.65 by the view's aspect ratio: at 1920 by 1080, 1.7778 × 0.65 ≈
        // 1.156. Before layout both sizes are 0, and 0f/0 gives NaN.
        float width = (float) layoutView.getWidth() / (float) layoutView.getHeight() * 0.65f;
        VolumeController newLabel = new VolumeController(activity, 0.15f, 0.1f, 0.65f, width);
        // Color 0 is fully transparent.
        newLabel.setBackgroundColor(0);
        // Each add method follows the same pattern: set the shared menu listener, add the view,
        // then bind the activity's fragment manager.
        newLabel.setOnCreateContextMenuListener(contextMenuListener);
        layoutView.addView(newLabel);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        newLabel.bindFragmentManager(fragmentManager);
        return newLabel;
    }

    /**
     * Add a keyboard button
     *
     * @return button view
     */
    public final ButtonControl addKeyboardButton() {
        modified = true;
        // At 1920 by 1080 this gives 1.7778 × 0.15 ≈ 0.267.
        float width = (float) layoutView.getWidth() / layoutView.getHeight() * 0.15F;
        ButtonControl newKeyboardButton = new ButtonControl(activity, "8", 0.75F, 0.0F, 0.15F, width, new GamePadInput(1, 0, 8), new GamePadInput(1, 1, 8));
        newKeyboardButton.setBackgroundResource(R.drawable.keyboard_btn);
        newKeyboardButton.setOnCreateContextMenuListener(contextMenuListener);
        layoutView.addView(newKeyboardButton);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        newKeyboardButton.bindFragmentManager(fragmentManager);
        return newKeyboardButton;
    }

    /**
     * Add a touch pad
     *
     * @return touch pad view
     */
    public final TouchPad addTouchPad() {
        modified = true;
        // At 1920 by 1080 this gives 1.7778 × 0.35 ≈ 0.622.
        float width = (float) layoutView.getWidth() / layoutView.getHeight() *0.35f;
        TouchPad newTouchPad = new TouchPad(activity, "Touch pad", 0.2f, 0.0f, 0.35f, width);
        newTouchPad.setBackgroundResource(R.drawable.keyboard_special);
        newTouchPad.setOnCreateContextMenuListener(contextMenuListener);
        newTouchPad.setTouchEnabled(true);
        layoutView.addView(newTouchPad);
        FragmentManager fragmentManager =activity.getSupportFragmentManager();
        newTouchPad.bindFragmentManager(fragmentManager);
        return newTouchPad;
    }

    /**
     * Add a joystick
     *
     * @return joystick view
     */
    public final JoystickControl addJoystick() {
        modified = true;
        // The same four codes are each built twice: with first argument 0 for the list given to
        // setDownInputList, and with 1 for the list given to setUpInputList, in the same order.
        DeviceInput wDown = new KeyInput(0, 26);
        DeviceInput sDown = new KeyInput(0, 22);
        DeviceInput aDown = new KeyInput(0, 4);
        DeviceInput dDown = new KeyInput(0, 7);
        DeviceInput wUp = new KeyInput(1, 26);
        DeviceInput sUp = new KeyInput(1, 22);
        DeviceInput aUp = new KeyInput(1, 4);
        DeviceInput dUp = new KeyInput(1, 7);
        List<DeviceInput> xInputs = new ArrayList<>();
        xInputs.add(wDown);
        xInputs.add(sDown);
        xInputs.add(aDown);
        xInputs.add(dDown);
        List<DeviceInput> yInputs = new ArrayList<>();
        yInputs.add(wUp);
        yInputs.add(sUp);
        yInputs.add(aUp);
        yInputs.add(dUp);

        JoystickControl newJoystick;
        // The two orientations differ only in the last size argument: 0.40 in landscape, 0.14
        // otherwise.
        if ("landscape".equals(orientation)) {
            newJoystick = new JoystickControl(activity, R.drawable.joystick_bottom, R.drawable.joystick_head_down, 0.45f, 0.47f, 0.25f, 0.40f);
        } else {
            newJoystick = new JoystickControl(activity, R.drawable.joystick_bottom, R.drawable.joystick_head_down, 0.45f, 0.47f, 0.25f, 0.14f);
        }

        newJoystick.setXAxisType(4);
        newJoystick.setYAxisType(5);
        newJoystick.setDownInputList(xInputs);
        newJoystick.setUpInputList(yInputs);
        newJoystick.setOnCreateContextMenuListener(contextMenuListener);
        layoutView.addView(newJoystick);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        newJoystick.bindFragmentManager(fragmentManager);
        return newJoystick;
    }

    /**
     * Add a dpad
     *
     * @return Dpad View
     */
    public final DpadView addDpad() {
        modified = true;
        // New lists are built on each call, so no two dpads or joysticks share input lists.
        DeviceInput wDown = new KeyInput(0, 26);
        DeviceInput sDown = new KeyInput(0, 22);
        DeviceInput aDown = new KeyInput(0, 4);
        DeviceInput dDown = new KeyInput(0, 7);
        DeviceInput wUp = new KeyInput(1, 26);
        DeviceInput sUp = new KeyInput(1, 22);
        DeviceInput aUp = new KeyInput(1, 4);
        DeviceInput dUp = new KeyInput(1, 7);
        List<DeviceInput> xInputs = new ArrayList<>();
        xInputs.add(wDown);
        xInputs.add(sDown);
        xInputs.add(aDown);
        xInputs.add(dDown);

        List<DeviceInput> yInputs = new ArrayList<>();
        yInputs.add(wUp);
        yInputs.add(sUp);
        yInputs.add(aUp);
        yInputs.add(dUp);

        DpadView newDpad;
        if ("landscape".equals(orientation)) {
            newDpad = new DpadView(activity,0.15f, 0.47f, 0.25f, 0.40f, xInputs, yInputs);
        } else {
            newDpad = new DpadView(activity,0.15f, 0.47f, 0.25f, 0.14f, xInputs, yInputs);

        }

        newDpad.setOnCreateContextMenuListener(contextMenuListener);
        layoutView.addView(newDpad);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        newDpad.bindFragmentManager(fragmentManager);
        return newDpad;
    }

    /**
     * Add a sensor control
     *
     * @return the added sensor control
     */
    public final SensorControl addSensor() {
        modified = true;
        float width = (float) layoutView.getWidth() / layoutView.getHeight() * 0.15f;
        SensorControl newSensor = new SensorControl(activity, "Sensor", 0.25f, 0.0f, 0.15f, width);
        // Unlike most add methods, this one adds the view before setting its images. Both images
        // are drawables rendered to 100 by 100 pixel bitmaps.
        layoutView.addView(newSensor);
        newSensor.setOnImage(BitmapHelper.instance.drawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.toggle_check), 100, 100));
        newSensor.setOffImage(BitmapHelper.instance.drawableToBitmap(ContextCompat.getDrawable(activity, R.drawable.toggle_uncheck), 100, 100));
        newSensor.setOnCreateContextMenuListener(contextMenuListener);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        newSensor.bindFragmentManager(fragmentManager);
        return newSensor;
    }

    /**
     * Show the physical buttons setup dialog
     */
    public final void showPhysicalButtonsSetup() {
        modified = true;
        // The modified flag is set as soon as the dialog opens, even if nothing is changed in it.
        // The dialog receives the layout view itself.
        PhysicalButton.PhysicalButtonsDialog.companion.newInstance(layoutView).show(activity.getSupportFragmentManager(), "physical_buttons_setup_dlg");
    }

    /**
     * toggle edit mode on/off
     */
    public final void toggleEditMode() {
        // Flips ratio mode and invalidates the view so it redraws at once; onKeyEvent works only
        // while the mode is off.
        layoutView.setRatioEnabled(!layoutView.isRatioEnabled());
        layoutView.invalidate();
    }

    /**
     * Save layout: shows the save dialog, or a toast if the layout is empty
     */
    public final void saveLayout() {
        // Checks the raw child count. A plain save passes notifyCallback false, so it never
        // triggers onComplete.
        if (layoutView.getChildCount() == 0) {
            Toast.makeText(activity, R.string.layout_empty, Toast.LENGTH_LONG).show();
        } else {
            showSaveDialog(false);
        }
    }

    /**
     * Add a sensor slider
     *
     * @return the added slider
     */
    public final SensorSlider addSlider() {
        modified = true;
        // The slider is added before its images and its center at (0.3, 0.6) are set.
        SensorSlider newSlider = new SensorSlider(activity);
        layoutView.addView(newSlider);
        newSlider.setBarImage(R.drawable.slider_bar);
        newSlider.setThumbImage(R.drawable.slider_thumb);
        newSlider.setCenter(0.3f, 0.6f);
        newSlider.setOnCreateContextMenuListener(contextMenuListener);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        newSlider.bindFragmentManager(fragmentManager);
        return newSlider;
    }

    public final String getOrientation() {
        return orientation;
    }


    /**
     * Loads a bitmap from a file path in the background
     */
    @SuppressWarnings("WeakerAccess")
    public static final class ImageLoadTask extends AsyncTask {

        /**
         * Set inside decodeBitmap from params[1], on the background thread, before onPostExecute
         * reads it on the main thread.
         */
        private LayoutBuilder.ImageLoadTask.BitmapCallback callback;

        public interface BitmapCallback {
            void onBitmapLoaded(Bitmap bitmap);
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Runs on the worker thread; the returned Object is a Bitmap or null.
            return decodeBitmap(params);
        }

        /**
         * No callback is made when the bitmap is null, for example when the first parameter was
         * not a String or decoding failed.
         */
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                LayoutBuilder.ImageLoadTask.BitmapCallback listener = callback;
                if (listener != null) {
                    listener.onBitmapLoaded(bitmap);
                }
            }
        }

        @Override
        public void onPostExecute(Object paramObject) {
            // The raw AsyncTask calls this override; the cast is valid because doInBackground only
            // ever returns a Bitmap or null.
            onPostExecute((Bitmap) paramObject);
        }

        @SuppressWarnings("WeakerAccess")
        protected Bitmap decodeBitmap(Object ... params) {
            // params must contain at least two elements, otherwise indexing throws; a non-String
            // first element yields a null path.
            Object obj0 = params[0];
            String path = obj0 instanceof String ? (String) obj0 : null;
            Object obj1 = params[1];
            callback = obj1 instanceof BitmapCallback ? (BitmapCallback) obj1 : null;
            if (path != null) {
                // Decoded at a requested size of 256 by 256, which keeps the bitmap small enough
                // for an icon preview.
                return BitmapHelper.instance.decodeSampledFile(path, 256, 256);
            } else {
                return null;
            }
        }
    }


    /**
     * The companion object of LayoutBuilder
     */
    public static final class Companion {
        /**
         * Private, so the static Companion field is the only instance.
         */
        private Companion() {
        }
    }
}
