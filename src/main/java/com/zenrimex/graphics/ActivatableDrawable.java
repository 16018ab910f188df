package com.zenrimex.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that counts the views showing it and knows whether the memory cache holds it.
 * Once it has been shown, is shown nowhere any more and is out of the cache, its bitmap is
 * recycled.
 */
public class ActivatableDrawable extends BitmapDrawable {
    private int activeCount = 0;
    private int cacheCount = 0;
    private boolean hasBeenActive;

    public ActivatableDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /** Called by the view: true when it starts showing this drawable, false when it stops. */
    public void setActive(boolean active) {
        synchronized (this) {
            if (active) {
                activeCount++;
                hasBeenActive = true;
            } else {
                activeCount--;
            }
        }
        checkState();
    }

    /** Called by the memory cache: true when the drawable is added, false when it is evicted. */
    public void setCached(boolean cached) {
        synchronized (this) {
            if (cached) {
                cacheCount++;
            } else {
                cacheCount--;
            }
        }
        checkState();
    }

    private synchronized void checkState() {
        if (cacheCount <= 0 && activeCount <= 0 && hasBeenActive) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
