package com.zenrimex.image.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Sizes and place of an ImageCache: the memory cache in KiB and the disk cache folder with its
 * byte limit.
 */
public class CacheConfig {
    public int memCacheSize = 5 * 1024;
    public int diskCacheSize = 10 * 1024 * 1024;
    public File diskCacheDir;

    /** The disk cache goes into dirName under the external cache folder, or the internal one. */
    public CacheConfig(Context context, String dirName) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        diskCacheDir = new File(base, dirName);
    }

    /** The memory cache gets this share (0.01 to 0.8) of the heap the app may use. */
    public void setMemCacheSizePercent(float percent) {
        if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
        }
        memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
}
