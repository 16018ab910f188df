/*
 * Makes a given view INVISIBLE when an animation ends, so it keeps its layout space.
 * showConnection uses it to hide the no-connection view after its exit animation.
 */
package com.zenrimex.core;

import android.view.View;
import android.view.animation.Animation;

public final class HideViewListener implements Animation.AnimationListener {
    final View targetView;

    @Override
    public void onAnimationEnd(Animation animation) {
        this.targetView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    HideViewListener(View view) {
        this.targetView = view;
    }
}
