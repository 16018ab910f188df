/*
 * A view group that hosts ControlView children and places each one by its ratio to the group's own
 * width and height, instead of by measured sizes. Loading a layout removes every child, builds the
 * controls from XML through LayoutRepository and adds them through addView, which hands each
 * ControlView this layout through assignControlId. invalidate and the context-menu setter are
 * passed on to the ControlView children only. Other views can be added, but onLayout never places
 * them. ratioEnabled and currentControlID are only stored and exposed here.
 */
package com.zenrimex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public final class MRatioLayout extends ViewGroup {
    private boolean ratioEnabled;
    private int currentControlID;

    public MRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turning off clipping lets controls draw past the group's bounds without being cut off.
        setClipChildren(false);
    }

    public MRatioLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public final void setRatioEnabled(boolean ratioEnabled) {
        this.ratioEnabled = ratioEnabled;
    }

    public final boolean isRatioEnabled() {
        return this.ratioEnabled;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Views that are not controls are still added, but they get no control id.
        ControlView controlView = (ControlView)(!(child instanceof ControlView) ? null : child);
        if (controlView != null) {
            controlView.assignControlId(this);
        }
    }

    public final int getCurrentControlID() {
        return this.currentControlID;
    }

    public final void setCurrentControlID(int currentControlID) {
        this.currentControlID = currentControlID;
    }

    @Override
    public void invalidate() {
        // The group is redrawn first, and then each control is invalidated explicitly.
        super.invalidate();
        int childCount = this.getChildCount();

        for (int idx = 0; idx < childCount; ++idx) {
            View child = this.getChildAt(idx);
            ControlView controlView = (ControlView)(!(child instanceof ControlView) ? null : child);

            if (controlView != null) {
                controlView.invalidate();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The width and height are those of the group itself, which each control uses to turn its
        // ratios into pixels.
        int parentWidth = right - left;
        int parentHeight = bottom - top;
        int childCount = this.getChildCount();

        for (int idx = 0; idx < childCount; ++idx) {
            View child = this.getChildAt(idx);
            ControlView controlView = (ControlView)(!(child instanceof ControlView) ? null : child);

            if (controlView != null) {
                controlView.layoutByRatio(parentWidth, parentHeight);
            }
        }
    }

    /**
     * Removing the old children first keeps controls from an earlier layout out of the new one. A
     * parse or read error is thrown after that removal, which leaves the group empty.
     */
    public final void setLayoutFile(InputStream inputStream) throws IOException, XmlPullParserException {
        this.removeAllViews();
        LayoutRepository repository = LayoutRepository.instance;
        Context context = this.getContext();

        for (ControlView controlView : repository.parseControls(context, inputStream)) {
            this.addView((View)controlView);
        }
        this.invalidate();
    }

    /**
     * Opens the file at that path. A missing file throws before any views are removed.
     */
    public final void setLayoutFile(String layoutPath) throws IOException, XmlPullParserException {
        this.setLayoutFile((InputStream)(new FileInputStream(layoutPath)));
    }

    /**
     * This reaches only the controls present now, so controls added by a later setLayoutFile do
     * not get the listener.
     */
    public final void setOnCreateContextMenuListenerToChild(View.OnCreateContextMenuListener listener) {
        int childCount = this.getChildCount();

        for (int idx = 0; idx < childCount; ++idx) {
            View child = this.getChildAt(idx);
            ControlView controlView = (ControlView)(!(child instanceof ControlView) ? null : child);
            if (controlView != null) {
                controlView.setOnCreateContextMenuListener(listener);
            }
        }
    }
}
