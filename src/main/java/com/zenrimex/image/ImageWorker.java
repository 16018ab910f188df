package com.zenrimex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.zenrimex.graphics.ActivatableDrawable;
import com.zenrimex.image.cache.CacheConfig;
import com.zenrimex.image.cache.ImageCache;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the UI thread, through the memory and disk cache. What the
 * data is and how it is decoded is up to the subclass (processBitmap).
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    private ImageCache imageCache;
    private CacheConfig cacheConfig;
    private Bitmap loadingBitmap;
    private boolean fadeInBitmap = true;
    private boolean exitTasksEarly = false;
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    protected final Resources resources;

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * Shows the cached bitmap at once, or starts a task that decodes it. type says what data is
     * (see ImageLoader). Null data loads nothing.
     */
    public void loadImage(int type, Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        String key = type + ":" + data;
        BitmapDrawable value = null;
        ImageCache cache = imageCache;
        if (cache != null) {
            value = cache.getBitmapFromMemCache(key);
        }
        if (value != null) {
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(key, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(type, data, key, imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /** Sets up the cache; the disk part is opened in the background. */
    public void addImageCache(FragmentManager fragmentManager, CacheConfig config) {
        cacheConfig = config;
        imageCache = ImageCache.getInstance(fragmentManager, cacheConfig);
        new CacheTask().execute(CacheTask.INIT);
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /** Decodes the bitmap for data in the background; null when it cannot be had. */
    protected abstract Bitmap processBitmap(int type, Object data);

    /** Stops the task loading into imageView, if there is one. */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /** False when a task already loads the same key into imageView; any other task is cancelled. */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (task.key == null || !task.key.equals(key)) {
                task.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final int type;
        private final Object data;
        private final String key;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(int type, Object data, String key, ImageView imageView) {
            this.type = type;
            this.data = data;
            this.key = key;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;
            synchronized (pauseWorkLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // keep waiting until resumed or cancelled
                    }
                }
            }
            ImageCache cache = imageCache;
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = cache.getBitmapFromDiskCache(key);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = processBitmap(type, data);
            }
            if (bitmap != null) {
                drawable = new ActivatableDrawable(resources, bitmap);
                if (cache != null) {
                    cache.addBitmapToCache(key, drawable);
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }
            ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                setImageDrawable(imageView, value);
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            synchronized (pauseWorkLock) {
                pauseWorkLock.notifyAll();
            }
        }

        /** The view, as long as it still waits for this task. */
        private ImageView getAttachedImageView() {
            ImageView imageView = imageViewReference.get();
            if (this == getBitmapWorkerTask(imageView)) {
                return imageView;
            }
            return null;
        }
    }

    /** Placeholder drawable that remembers the task loading into its view. */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> taskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    private void setImageDrawable(ImageView imageView, Drawable drawable) {
        if (fadeInBitmap) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), drawable});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /** While true, tasks wait before decoding (used while a list flings). */
    public void setPauseWork(boolean pause) {
        synchronized (pauseWorkLock) {
            pauseWork = pause;
            if (!pause) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    private class CacheTask extends AsyncTask<Integer, Void, Void> {
        static final int INIT = 0;
        static final int CLEAR = 1;
        static final int FLUSH = 2;
        static final int CLOSE = 3;

        @Override
        protected Void doInBackground(Integer... params) {
            ImageCache cache = imageCache;
            if (cache == null) {
                return null;
            }
            switch (params[0]) {
                case INIT:
                    cache.initDiskCache();
                    break;
                case CLEAR:
                    cache.clearCache();
                    break;
                case FLUSH:
                    cache.flush();
                    break;
                case CLOSE:
                    cache.close();
                    imageCache = null;
                    break;
            }
            return null;
        }
    }

    public void clearCache() {
        new CacheTask().execute(CacheTask.CLEAR);
    }

    public void flushCache() {
        new CacheTask().execute(CacheTask.FLUSH);
    }

    public void closeCache() {
        new CacheTask().execute(CacheTask.CLOSE);
    }
}
