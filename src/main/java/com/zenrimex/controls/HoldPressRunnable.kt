/*
 * Posted by ButtonControl after the hold delay; latches holdFired and vibrates.
 */
package com.zenrimex.controls

class HoldPressRunnable(private val buttonControl: ButtonControl) : Runnable {
    override fun run() {
        buttonControl.holdFired = true
        ControlView.Companion.vibrate()
    }

}
