/*
 * Click handler that opens the builder's physical-button setup on the given activity, and does
 * nothing when that activity has no builder.
 */
package com.zenrimex.layout;

import android.view.View;

final class PhysicalButtonClickListener implements View.OnClickListener {
    final LayoutBuildActivity activity;

    @Override
    public final void onClick(View it) {
        LayoutBuilder controller = LayoutBuildActivity.getController(this.activity);
        if (controller != null) {
            controller.showPhysicalButtonsSetup();
        }

    }

    PhysicalButtonClickListener( LayoutBuildActivity activity) {
        this.activity = activity;
    }
}
