/*
 * Handler that holds its referent only weakly, so queued messages don't keep it alive; getReferent
 * returns null once it has been collected.
 */
package com.zenrimex.ui;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class WeakRefHandler<E> extends Handler {

    private final WeakReference<E> referent;

    public WeakRefHandler(E e)
    {
        referent = new WeakReference<>(e);
    }

    protected final E getReferent(){
        return referent.get();
    }
}
