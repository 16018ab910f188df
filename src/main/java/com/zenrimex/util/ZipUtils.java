package com.zenrimex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory into one archive and unzips an archive into a directory. Entry names are the
 * paths relative to the directory, with '/' separators (for example "res/drawable/icon.png").
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        InputStream in = new FileInputStream(zipPath);
        try {
            unzip(in, destDir);
        } finally {
            in.close();
        }
    }

    /** Writes every entry of the archive under destDir, replacing files of the same name. */
    public static void unzip(InputStream inputStream, String destDir) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream));
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        String destCanonical = new File(destDir).getCanonicalPath();
        while ((entry = zin.getNextEntry()) != null) {
            File target = new File(destDir, entry.getName());
            String targetCanonical = target.getCanonicalPath();
            if (!targetCanonical.equals(destCanonical)
                    && !targetCanonical.startsWith(destCanonical + File.separator)) {
                throw new IOException("Zip entry outside destination: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int count;
                    while ((count = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
            zin.closeEntry();
        }
    }

    /** Zips the files under srcDir (recursively) into zipPath. */
    public static void zipDirectory(String srcDir, String zipPath) throws IOException {
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            File dir = new File(srcDir);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    addToZip(zout, file, file.getName());
                }
            }
        } finally {
            zout.close();
        }
    }

    private static void addToZip(ZipOutputStream zout, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    addToZip(zout, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        zout.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                zout.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        zout.closeEntry();
    }
}
