/*
 * A button control that works as a toggle. A finger going down vibrates, and each lift flips the
 * pressed state. On each lift, the gamepad inputs of the button's up list (when releasing) or its
 * down list (when pressing) are fed to the axis state that ControlView shares.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.view.MotionEvent;

import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.GamePadInput;

import java.util.List;

public final class PressableControl extends ButtonControl {


    public PressableControl(Context context, String name, float x, float y, float cx, float cy, List<DeviceInput> downInputs, List<DeviceInput> upInputs) {
        super(context, name, x, y, cx, cy, downInputs, upInputs);
    }

    /**
     * Reports the toggled state, which lasts after the finger lifts.
     */
    public final boolean isPressedNow() {
        return this.isPressed();
    }

    // Each release toggles the pressed state, sending the up or down inputs.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()) {
            // Action 0 is ACTION_DOWN; it vibrates but does not change state, so the toggle
            // happens only on the lift.
            case 0:
                ControlView.Companion.vibrate();
                return true;
            // Action 1 is ACTION_UP. Only inputs whose type is gamepad and which are GamePadInput
            // objects reach the axis state; any others in the list are skipped.
            case 1:
                if (this.isPressed()) {
                    for (DeviceInput input : this.getUpInputs()) {
                        if (input.getType() == DeviceInput.DEVICE_TYPE_GAMEPAD) {
                            GamePadInput gamePadInput = input instanceof GamePadInput ? (GamePadInput) input : null;
                            if (gamePadInput != null) {
                                ControlView.Companion.getAxisState().handleInput(gamePadInput);
                            }
                        }
                    }

                    this.setPressed(false);
                    return true;
                }

                for (DeviceInput input : this.getDownInputs()) {
                    if (input.getType() == DeviceInput.DEVICE_TYPE_GAMEPAD) {
                        GamePadInput gamePadInput = input instanceof GamePadInput ? (GamePadInput) input : null;
                        if (gamePadInput != null) {
                            ControlView.Companion.getAxisState().handleInput(gamePadInput);
                        }
                    }
                }

                this.setPressed(true);
                return true;
            // Moves and every other action are consumed, so the control keeps getting the rest of
            // the gesture.
            case 2:
            default:
                return true;
        }
    }
}
