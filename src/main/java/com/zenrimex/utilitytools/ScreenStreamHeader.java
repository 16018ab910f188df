package com.zenrimex.utilitytools;

import com.zenrimex.util.AppUtils;

/**
 * One touch point of a remote-desktop touch packet: pointer id, flags, x and y (0..1 of the
 * view) as four 4-byte values. Down and moving points carry the in-range and contact flags too.
 */
public final class ScreenStreamHeader {
    private static final int FLAG_DOWN = 0x10000;
    private static final int FLAG_UPDATE = 0x20000;
    private static final int FLAG_UP = 0x40000;
    private static final int FLAG_INCONTACT = 0x4;
    private static final int FLAG_INRANGE = 0x2;

    private final int pointerId;
    private final int flags;
    private final float x;
    private final float y;

    public ScreenStreamHeader(int pointerId, int flags, float x, float y) {
        this.pointerId = pointerId;
        this.flags = flags;
        this.x = x;
        this.y = y;
    }

    /** Writes the 16 bytes at buf[off..off+15]. */
    public void writeTo(byte[] buf, int off) {
        AppUtils.writeInt(pointerId, buf, off);
        AppUtils.writeInt(flags, buf, off + 4);
        AppUtils.writeInt(Float.floatToRawIntBits(x), buf, off + 8);
        AppUtils.writeInt(Float.floatToRawIntBits(y), buf, off + 12);
    }

    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public int getFlagKeyFrame() {
            return FLAG_DOWN;
        }

        public int getFlagEnd() {
            return FLAG_UPDATE;
        }

        public int getFlagUp() {
            return FLAG_UP;
        }

        public int getFlagAudio() {
            return FLAG_INCONTACT;
        }

        public int getFlagSync() {
            return FLAG_INRANGE;
        }
    }
}
