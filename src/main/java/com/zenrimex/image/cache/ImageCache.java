package com.zenrimex.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.zenrimex.graphics.ActivatableDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Two-level bitmap cache: an LruCache of drawables in memory and a folder of JPEG files on disk,
 * one file per key, trimmed to the configured size oldest-first.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final CacheConfig config;
    private LruCache<String, BitmapDrawable> memoryCache;
    private final Object diskLock = new Object();
    private boolean diskOpen;

    private ImageCache(CacheConfig config) {
        this.config = config;
        memoryCache = new LruCache<String, BitmapDrawable>(config.memCacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                if (oldValue instanceof ActivatableDrawable) {
                    ((ActivatableDrawable) oldValue).setCached(false);
                }
            }

            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                int size = bitmap.getByteCount() / 1024;
                return size == 0 ? 1 : size;
            }
        };
    }

    /**
     * The cache is kept in a retained fragment, so it outlives configuration changes of the
     * activity owning fragmentManager. Each cache folder has its own fragment, so loaders of one
     * activity with different folders do not share a cache.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, CacheConfig config) {
        String tag = TAG + ":" + config.diskCacheDir;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        ImageCache imageCache = retainFragment.cache;
        if (imageCache == null) {
            imageCache = new ImageCache(config);
            retainFragment.cache = imageCache;
        }
        return imageCache;
    }

    /** Opens the disk folder; done off the UI thread. */
    public void initDiskCache() {
        synchronized (diskLock) {
            File dir = config.diskCacheDir;
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                diskOpen = true;
            }
            diskLock.notifyAll();
        }
    }

    public void addBitmapToCache(String key, BitmapDrawable drawable) {
        if (key == null || drawable == null) {
            return;
        }
        if (memoryCache.get(key) == null) {
            if (drawable instanceof ActivatableDrawable) {
                ((ActivatableDrawable) drawable).setCached(true);
            }
            memoryCache.put(key, drawable);
        }
        synchronized (diskLock) {
            if (!diskOpen) {
                return;
            }
            File file = new File(config.diskCacheDir, hashKey(key));
            if (file.exists()) {
                return;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, out);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        synchronized (diskLock) {
            if (!diskOpen) {
                return null;
            }
            File file = new File(config.diskCacheDir, hashKey(key));
            if (!file.exists()) {
                return null;
            }
            file.setLastModified(System.currentTimeMillis());
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }

    /** Empties the memory cache and deletes the disk files. */
    public void clearCache() {
        memoryCache.evictAll();
        synchronized (diskLock) {
            File[] files = config.diskCacheDir != null ? config.diskCacheDir.listFiles() : null;
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /** Trims the disk folder to its size limit, dropping the least recently used files. */
    public void flush() {
        synchronized (diskLock) {
            if (!diskOpen) {
                return;
            }
            File[] files = config.diskCacheDir.listFiles();
            if (files == null) {
                return;
            }
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; i < files.length && total > config.diskCacheSize; i++) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }

    /** Flushes and closes the disk level; the memory level stays usable. */
    public void close() {
        flush();
        synchronized (diskLock) {
            diskOpen = false;
        }
    }

    private static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /** Headless fragment that keeps the cache across activity re-creation. */
    public static class RetainFragment extends Fragment {
        private ImageCache cache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
