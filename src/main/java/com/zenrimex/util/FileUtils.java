package com.zenrimex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * File helpers. All members are static; the instance, Companion and INSTANCE fields let callers
 * reach them through an object as well.
 */
public final class FileUtils {

    public static final FileUtils instance = new FileUtils();
    public static final FileUtils Companion = instance;
    public static final FileUtils INSTANCE = instance;

    private FileUtils() {
    }

    /**
     * A file name "name.ext" that does not exist yet in dir, else "name(1).ext", "name(2).ext"...
     * Only the name is returned; dir is joined as given.
     */
    public static String getUniqueFileName(String dir, String name, String ext) {
        String fileName = name + "." + ext;
        int i = 1;
        while (new File(dir, fileName).exists()) {
            fileName = name + "(" + i + ")." + ext;
            i++;
        }
        return fileName;
    }

    /** The text after the last dot of the name, or null when it has none. */
    public static String getFileExtension(String name) {
        int index = name.lastIndexOf('.');
        return index == -1 ? null : name.substring(index + 1);
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        return index == -1 ? name : name.substring(0, index);
    }

    public static void createDirectoryIfMissing(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** A new empty directory under the external cache, or null if it cannot be made. */
    public static File createTempDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        File dir = new File(cacheDir, generateUniqueName());
        return dir.mkdirs() ? dir : null;
    }

    /** Deletes everything in the external cache on a background thread. */
    public static void clearExternalCacheAsync(Context context) {
        final File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        delete(file);
                    }
                }
            }
        }).start();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static String generateUniqueName() {
        return UUID.randomUUID().toString();
    }

    public static void copyFile(String source, String target) throws IOException {
        copy(new FileInputStream(source), target);
    }

    private static void copy(InputStream in, String target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The file system path of a file or media content uri. Any other content uri is copied into
     * the cache under the name its provider gives, and that copy's path is returned; null when it
     * can't be read.
     */
    public static String getFilePath(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column != -1 && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return copyToCache(activity, uri);
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            File target = new File(context.getCacheDir(), name != null ? new File(name).getName() : generateUniqueName());
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            copy(in, target.getPath());
            return target.getPath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lets the user pick any file with a file manager; the result comes to the activity's
     * onActivityResult with requestCode. Shows noAppHint when no app can pick a file.
     */
    public static void openFileChooser(Activity activity, String title, String noAppHint, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, noAppHint, Toast.LENGTH_SHORT).show();
        }
    }
}
