package com.zenrimex.utilitytools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Builds the ACTION_VIEW intent that opens a downloaded file in an app for its MIME type, through
 * a content URI of the app's FileProvider with a read grant.
 */
public class FileOpenSelector {
    /**
     * Returns null when the file has no extension with a known MIME type.
     */
    public static Intent GetIntent(Context context, String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot == -1) return null;
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        if (type == null) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must equal the FileProvider authority declared in the manifest.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".fileProvider", file), type);
        return intent;
    }
}
