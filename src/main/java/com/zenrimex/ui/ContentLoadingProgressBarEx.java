package com.zenrimex.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar that appears only after a 500 ms delay and, once visible, stays at least 500 ms
 * before hiding.
 */
public class ContentLoadingProgressBarEx extends ProgressBar
{

    /** True if the view has been attached to the window. */
    private boolean attached = false;
    /**
     * Uptime in ms when the bar became visible; -1 means it is not currently shown by
     * showRunnable.
     */
    long startTime = -1;

    /** True if the progress bar should be visible. */
    private boolean shown = false;

    /**
     * The post hide runnable to remove the user interface element. It gets run the
     *  view has been attached.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            setVisibility(GONE);
            startTime = -1;
        }
    };

    /**
     * The post show runnable to add the user interface element.  It gets run the
     *  view has been attached.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override public void run() {
            startTime = SystemClock.uptimeMillis();
            setVisibility(VISIBLE);
        }
    };

    public ContentLoadingProgressBarEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLoadingProgressBarEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A bar declared visible in XML counts as already shown, so show() does nothing until
        // hide() runs.
        shown = getVisibility() == VISIBLE;
    }


    /**
     * Hide the progress view if it is visible. The progress view will not be
     * hidden until it has been shown for at least a minimum show time. If the
     * progress view was not yet visible, cancels showing the progress view.
     */
    public void hide() {
        if (shown) {
            shown = false;
            if (attached)
            {
                removeCallbacks(showRunnable);
            }
            // Example: made visible at 1000 ms, hide() at 1200 ms gives diff 200, so hiding is
            // posted 300 ms later.
            long diff = SystemClock.uptimeMillis() - startTime;
            final long delayedHide = 500;
            // startTime -1 means the bar never became visible, so it can go away at once.
            if (startTime == -1 || diff >= delayedHide) {
                setVisibility(GONE);
                startTime = -1;
            } else {
                postDelayed(hideRunnable, delayedHide - diff);
            }
        }
    }

    /**
     * Show the progress view after waiting for a minimum delay. If
     * during that time, hide() is called, the view is never made visible.
     */
    public void show() {
        if (!shown) {
            shown = true;
            if (attached) {
                removeCallbacks(hideRunnable);
                // A pending hide leaves startTime set; cancelling it keeps the bar up without
                // posting another show.
                if (startTime == -1) {
                    postDelayed(showRunnable, 500);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // show() called while detached posts nothing, so the delayed show is started here instead.
        if(shown && getVisibility() != VISIBLE)
            postDelayed(showRunnable, 500);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
        // A hide that was still pending is carried out now, because its callback was just removed.
        if (!shown && startTime != -1)
        {
            setVisibility(GONE);
        }
        startTime = -1;
    }
}
