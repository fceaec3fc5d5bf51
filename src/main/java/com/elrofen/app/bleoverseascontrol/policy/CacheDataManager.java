/*
 * Measures and empties both of the app's cache folders by walking them recursively. getFolderSize
 * adds up file lengths, and a null folder counts as 0. deleteContent empties each subfolder before
 * deleting it, because a folder must be empty to be deleted.
 */
package com.elrofen.app.bleoverseascontrol.policy;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's cache folders (internal and external cache dir).
 */
public class CacheDataManager {

    /** Total size in megabytes with one decimal, e.g. "1.5M". */
    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        // Bytes are divided by 1024 twice, so 1572864 bytes give "1.5M"; Locale.US keeps a dot as
        // the decimal separator.
        return String.format(Locale.US, "%.1fM", size / 1024f / 1024f);
    }

    /** Deletes everything inside both cache folders; the folders stay. */
    public static void clearAllCache(Context context) {
        deleteContent(context.getCacheDir());
        deleteContent(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or an unreadable folder, so in that case the
        // entry's own length is counted.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    private static void deleteContent(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContent(child);
            child.delete();
        }
    }
}
