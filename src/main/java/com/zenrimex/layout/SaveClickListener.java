/*
 * Click handler that saves the layout through the given activity's builder, and does nothing when
 * that builder is absent.
 */
package com.zenrimex.layout;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {
    final LayoutBuildActivity activity;

    @Override
    public final void onClick(View it) {
        LayoutBuilder controller = LayoutBuildActivity.getController(this.activity);
        if (controller != null) {
            controller.saveLayout();
        }

    }

    SaveClickListener( LayoutBuildActivity activity) {
        this.activity = activity;
    }
}
