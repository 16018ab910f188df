package com.zenrimex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Static helpers shared by the app: wire-format byte helpers, unit conversion, screen
 * orientation and a few intents.
 * <p>
 * Integers on the wire are big-endian (most significant byte first): callers that send only the
 * low 16 bits copy bytes 2 and 3 of writeInt's output, and the client id takes bytes 4..7 of
 * longToBytes.
 */
public final class AppUtils {

    /** Message type of a text paste on the PC. */
    private static final byte PASTE_TEXT = 0x20;

    private AppUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** Writes value as 4 big-endian bytes at buf[off..off+3]. */
    public static void writeInt(int value, byte[] buf, int off) {
        buf[off] = (byte) (value >> 24);
        buf[off + 1] = (byte) (value >> 16);
        buf[off + 2] = (byte) (value >> 8);
        buf[off + 3] = (byte) value;
    }

    /** Reads 4 big-endian bytes at buf[off..off+3], the layout writeInt produces. */
    public static int readInt(byte[] buf, int off) {
        return ((buf[off] & 0xff) << 24)
                | ((buf[off + 1] & 0xff) << 16)
                | ((buf[off + 2] & 0xff) << 8)
                | (buf[off + 3] & 0xff);
    }

    /** A float sent as the 4 big-endian bytes of its bit pattern. */
    public static float readFloat(byte[] buf, int off) {
        return Float.intBitsToFloat(readInt(buf, off));
    }

    /** Reads len big-endian bytes (at most 8) as an unsigned value. */
    public static long readUnsigned(byte[] buf, int off, int len) {
        long value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (buf[off + i] & 0xff);
        }
        return value;
    }

    /** The 8 big-endian bytes of value. */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /** Java's "UTF-16": a byte-order mark, then big-endian text. */
    public static byte[] toUtf16WithBom(String text) throws UnsupportedEncodingException {
        return text.getBytes("UTF-16");
    }

    /** Sends text bytes to be pasted on the PC: type 0x20, the 4-byte length, then the bytes. */
    public static void sendData(byte[] data) throws IOException {
        NetworkConnection connection = ConnectionMaintainService.Companion.getCurrentConnection();
        if (connection == null) {
            return;
        }
        byte[] packet = new byte[5 + data.length];
        packet[0] = PASTE_TEXT;
        writeInt(data.length, packet, 1);
        System.arraycopy(data, 0, packet, 5, data.length);
        connection.write(packet);
    }

    /** Locks the activity to portrait unless the "enable_landscape" setting is on. */
    public static void applyOrientationPreference(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (preferences.getBoolean("enable_landscape", false)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * True on large screens (tablets), whose natural orientation is landscape, so the sensor axes
     * are turned by 90 degrees against a phone's.
     */
    public static boolean isRotatedLayout(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isChineseLocale() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** Copies a raw resource to the given path, replacing the file. */
    public static void copyRawResourceToFile(Context context, int resId, String path) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** A byte count as {number, unit}, e.g. {"1.5", "MB"}. */
    public static String[] formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = unit == 0 ? Long.toString(size) : String.format(Locale.US, "%.2f", value);
        return new String[]{number, units[unit]};
    }

    /** Stops the connection service, which releases the connections, and closes the activity. */
    public static void disconnectAndExit(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.stopService(new Intent(activity, ConnectionMaintainService.class));
        activity.finish();
    }

    /** Opens this app's page in the app store. */
    public static void openAppStore(Context context) {
        openMarketPage(context, context.getPackageName());
    }

    public static void openMarketPage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void sendEmail(Context context, String to, String cc, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
