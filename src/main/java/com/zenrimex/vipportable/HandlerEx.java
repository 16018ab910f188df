package com.zenrimex.vipportable;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Custom Handler to store reference as WeakReference 
 * Other classes can extend this class 
 *
 * @param <T>
 *            type of the referenced object, held weakly so that it does not leak
 */
public class HandlerEx<T> extends Handler {

	private final WeakReference<T> eWeakReference;

	/**
	 * Only a weak reference is kept, so queued messages do not stop the referenced object from
	 * being collected.
	 */
	public HandlerEx(T e) {
		eWeakReference = new WeakReference<T>(e);
	}

	/**
	 * Returns null once the object has been collected, so callers must check before using it.
	 */
	protected T getReference() {
		return eWeakReference.get();
	}
}
