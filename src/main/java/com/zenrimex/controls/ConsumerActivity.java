package com.zenrimex.controls;

import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrimex.core.R;

/**
 * Picks a media or web browser key through ControlView's ConsumerInputDialog.
 */
public class ConsumerActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ControlView.ControlEditorDialog.ConsumerInputDialog dialog = new ControlView.ControlEditorDialog.ConsumerInputDialog(this, R.style.AppTheme_Dialog);
        showPicker(dialog, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finishWithInputs(dialog.getDownInput(), dialog.getUpInput());
            }
        });
    }
}
