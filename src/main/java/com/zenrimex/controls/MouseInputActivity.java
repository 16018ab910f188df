package com.zenrimex.controls;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrimex.core.R;

/**
 * Picks a mouse button through ControlView's mouse dialog.
 */
public class MouseInputActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ControlView.ControlEditorDialog.MouseInputDialog dialog = new ControlView.ControlEditorDialog.MouseInputDialog(this, R.style.AppTheme_Dialog);
        showPicker(dialog, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finishWithInputs(dialog.getDownInput(), dialog.getUpInput());
            }
        });
    }
}
