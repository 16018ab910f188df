/*
 * Opens a controller layout stored as an .mlo file and lets the volume keys act as controls in it.
 * onCreate gets the layout in one of two ways. For a VIEW intent, the file is validated, copied
 * under a generated name into the layout folder and read again for its orientation. Otherwise the
 * layoutPath and orientation extras are used. It then sets the screen orientation, loads the file
 * into the MRatioLayout and collects its MPhysicalButton children, which dispatchKeyEvent searches
 * to turn volume key presses and releases into each button's inputs. A parse or copy failure shows
 * a toast and finishes the activity.
 */
package com.zenrimex.vipportable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zenrimex.controls.LayoutParser;
import com.zenrimex.controls.MControl;
import com.zenrimex.controls.MPhysicalButton;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.devices.Input;
import com.zenrimex.utilities.MFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomizedLayoutActivity extends AppCompatActivity {


    /**
     * Holds the controls loaded from the layout file; after setLayoutFile, its direct children are
     * scanned for physical buttons.
     */
    MRatioLayout controllerView;

    /**
     * Filled once in onCreate and searched in child order by dispatchKeyEvent.
     */
    List<MPhysicalButton> mPhysicalButtonList = new ArrayList<MPhysicalButton>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String layoutPath;
        String orientation;
        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent means an outside file is being opened to install it; any other start reads
        // layoutPath and orientation from the extras.
        if (action != null && intent.getAction().equals("android.intent.action.VIEW")) {
            File file = new File(intent.getData().getPath());
            String fileSuffix = MFile.getFileSuffix(file);
            // The suffix comparison is case-sensitive, so only a lowercase mlo extension passes.
            if (!fileSuffix.equals("mlo")) {
                Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            String layoutFolderPath = LayoutParser.getLayoutFolderFile().getPath();
            Log.e("dsad", "onCreate: " + layoutFolderPath + ",    " + file.getParent());
            // A file whose parent directory string equals the layout folder path counts as already
            // installed and is not copied onto itself.
            if (layoutFolderPath.equals(file.getParent())) {
                Toast.makeText(this, R.string.layout_already_exists, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            try {
                // validate the source file before installing it
                LayoutParser.getLayoutInfo(file);
                String fileNameWithoutSuffix = MFile.getFileNameWithoutSuffix(file);
                String layoutFileDirectory = LayoutParser.getLayoutFolderString();
                String destFileName = MFile.generateUniqueFileName(layoutFileDirectory, fileNameWithoutSuffix, "mlo");
                // The folder and name are joined by plain concatenation, so the copy lands inside
                // the folder only when getLayoutFolderString ends with a separator.
                layoutPath = layoutFileDirectory + destFileName;
                MFile.copyFile(file.getAbsolutePath(), layoutPath);

                // Orientation is read from the installed copy; any exception from parsing, naming
                // or copying ends in the toast below.
                orientation = LayoutParser.getLayoutInfo(new File(layoutPath)).orientation;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            Toast.makeText(this, R.string.layout_file_install_succeed, Toast.LENGTH_LONG).show();
        } else {
            Bundle getParam = getIntent().getExtras();
            // layoutPath has no default, and any orientation other than landscape falls through to
            // portrait below.
            layoutPath = getParam.getString("layoutPath", null);
            orientation = getParam.getString("orientation", "landscape");
        }


        setContentView(R.layout.activity_customized_layout);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration stays on unless the key_vibrate preference is false, and the setting is handed
        // to MControl statically.
        MControl.setVibrator(this, defaultSharedPreferences.getBoolean("key_vibrate", true));


        if (orientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        controllerView = (MRatioLayout) findViewById(R.id.controls);

        try {
            // If setLayoutFile throws, the loop never runs, so no buttons are collected and the
            // activity finishes.
            controllerView.setLayoutFile(layoutPath);
            int childCount = controllerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = controllerView.getChildAt(i);
                // Only direct children are checked, so buttons nested inside child groups are not
                // collected.
                if (MPhysicalButton.class.isInstance(child)) {
                    mPhysicalButtonList.add((MPhysicalButton) child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_LONG).show();
            finish();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Static edit mode is switched off and the temp folder removed before the base teardown.
        MControl.disableEditMode();
        MFile.deleteTempFolder();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        MPhysicalButton mPhysicalButton = null;
        // physical button key codes: 0 = volume up, 1 = volume down
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            // If several buttons share a code, the first one in child order wins.
            for (MPhysicalButton mPhysicalButton1 :
                    mPhysicalButtonList) {
                if (mPhysicalButton1.keyCode == 0) {
                    mPhysicalButton = mPhysicalButton1;
                    break;
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            for (MPhysicalButton mPhysicalButton1 :
                    mPhysicalButtonList) {
                if (mPhysicalButton1.keyCode == 1) {
                    mPhysicalButton = mPhysicalButton1;
                    break;
                }
            }
        }

        if (mPhysicalButton != null) {
            List<Input> inputs = null;
            // Only ACTION_DOWN and ACTION_UP pick an input list; other actions, or a null list,
            // fall through to default handling.
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    inputs = mPhysicalButton.downInputs;
                    break;
                case KeyEvent.ACTION_UP:
                    inputs = mPhysicalButton.upInputs;
                    break;
            }
            if (inputs != null) {
                mPhysicalButton.sendInput(inputs);
                // Consuming the event stops the volume key's default handling for keys mapped to a
                // button.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
