package com.zenrimex.controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zenrimex.input.DeviceInput;

/**
 * Picks an axis value through ControlView's axis fragment; closing the fragment ends the activity.
 */
public class AxisInputActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                if (!isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);
        if (savedInstanceState == null) {
            ControlView.ControlEditorDialog.AxisInputFragment.Companion.newInstance(new ControlView.ControlEditorDialog.InputTypeFragment.InputsListener() {
                @Override
                public void onInputsSelected(DeviceInput downInput, DeviceInput upInput) {
                    finishWithInputs(downInput, upInput);
                }
            }).show(getSupportFragmentManager(), "axis_input_dlg");
        }
    }
}
