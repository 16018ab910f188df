package com.zenrimex.layout;

/**
 * Control size copied from the context menu, to be pasted onto another control.
 */
public final class CopiedSize {
    private float width;
    private float height;

    public final float getWidth() {
        return this.width;
    }

    public final void setWidth( float width) {
        this.width = width;
    }

    public final float getHeight() {
        return this.height;
    }

    public final void setHeight( float height) {
        this.height = height;
    }

    /**
     * Starts at 0.1 by 0.1, so a paste with nothing copied still gives a non-zero size.
     */
    CopiedSize() {
        this.width = 0.1f;
        this.height = 0.1f;
    }
}
