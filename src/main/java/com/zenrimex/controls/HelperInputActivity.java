package com.zenrimex.controls;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrimex.core.R;

/**
 * Picks a quick launch or power command through ControlView's HelperInputDialog.
 */
public class HelperInputActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ControlView.ControlEditorDialog.HelperInputDialog dialog = new ControlView.ControlEditorDialog.HelperInputDialog(this, R.style.AppTheme_Dialog);
        showPicker(dialog, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finishWithInputs(dialog.getDownInput(), dialog.getUpInput());
            }
        });
    }
}
