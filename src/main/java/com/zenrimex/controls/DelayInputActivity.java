package com.zenrimex.controls;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrimex.core.R;

/**
 * Picks a pause through ControlView's delay dialog. The same delay is returned as both the press
 * and the release input, so both sequences pause at that step.
 */
public class DelayInputActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ControlView.ControlEditorDialog.DelayInputDialog dialog = new ControlView.ControlEditorDialog.DelayInputDialog(this, R.style.AppTheme_Dialog);
        showPicker(dialog, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finishWithInputs(dialog.getInput(), dialog.getInput());
            }
        });
    }
}
