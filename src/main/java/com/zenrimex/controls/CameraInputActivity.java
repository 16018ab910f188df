package com.zenrimex.controls;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrimex.core.R;
import com.zenrimex.layout.CameraDialog;

/**
 * Picks a camera command through the camera dialog in its result mode.
 */
public class CameraInputActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CameraDialog dialog = new CameraDialog(this, R.style.AppTheme_Dialog, true);
        showPicker(dialog, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finishWithInputs(dialog.getDownInput(), dialog.getUpInput());
            }
        });
    }
}
