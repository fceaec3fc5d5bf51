/*
 * Two file helpers. One turns a picked uri into a readable File, copying content into the cache
 * when needed; the other makes sure a file exists under the app's own storage. Failures are logged
 * and the File is returned anyway, so callers may get a path that is incomplete or missing.
 */
package com.elrofen.app.bleoverseascontrol.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.elrofen.app.bleoverseascontrol.MyApplication;
import com.elrofen.baseapp.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * The file behind uri: a file:// uri as it is; a content:// one (an album pick) copied into the
     * cache under its display name, so its extension (".gif") is kept.
     */
    public static File uriToFile(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Fallback name for when the provider gives no display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // getName strips any folder part of the name, so a/b.gif lands in the cache as b.gif;
        // picking the same name twice overwrites the earlier copy.
        File file = new File(context.getCacheDir(), new File(name == null ? "image" : name).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            LogUtils.w(TAG, "copy failed: " + e.getMessage());
        }
        return file;
    }

    /** The file dir/name under the app's files folder, created with its folder if missing. */
    public static File createFileIfNeed(String dir, String name) {
        Context context = MyApplication.getContext();
        // External app storage may be unavailable (null); the internal files folder is used
        // instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, dir);
        // The mkdirs result is not checked; createNewFile returns false for an existing file,
        // which keeps its content.
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            LogUtils.w(TAG, "create failed: " + e.getMessage());
        }
        return file;
    }
}
