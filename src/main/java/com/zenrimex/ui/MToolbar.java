package com.zenrimex.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The app bar of the five tabs; each tab puts its own toolbar fragment into it. The touch pad's
 * keyboard button focuses it, and keys typed on the soft keyboard go to the PC.
 */
public class MToolbar extends Toolbar {

    public MToolbar(Context context) {
        super(context);
    }

    public MToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new KeyInputConnection(this, false);
    }

    /**
     * Replaces the fragment held in this toolbar by the given one, under the given tag.
     */
    public void replaceFragment(FragmentActivity activity, Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction().replace(getId(), fragment, tag).commit();
    }
}
