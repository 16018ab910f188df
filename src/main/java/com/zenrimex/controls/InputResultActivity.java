package com.zenrimex.controls;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenrimex.input.DeviceInput;

/**
 * Base of the screens that ControlView.InputTypeFragment starts for a result: the chosen pair goes
 * back as the "inputs" bundle holding "downInput" and "upInput".
 */
abstract class InputResultActivity extends FragmentActivity {

    /**
     * Without both inputs the activity closes with no result, so the caller keeps its binding.
     */
    protected final void finishWithInputs(DeviceInput downInput, DeviceInput upInput) {
        if (downInput != null && upInput != null) {
            Bundle inputs = new Bundle();
            inputs.putSerializable("downInput", downInput);
            inputs.putSerializable("upInput", upInput);
            Intent data = new Intent();
            data.putExtra("inputs", inputs);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Shows a picker dialog whose dismissal ends the activity, with or without a choice.
     */
    protected final void showPicker(Dialog dialog, DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        dialog.show();
    }
}
