/*
 * Resolves the firmware download folder once, at class load, and creates it if it is missing.
 */
package com.elrofen.app.bleoverseascontrol.bean;

import android.content.Context;

import com.elrofen.app.bleoverseascontrol.MyApplication;

import java.io.File;

public class FileManager {
    /** Where firmware downloads go, ending in a separator. */
    public static final String UPGRADE_DIR = upgradeDir();

    private static String upgradeDir() {
        Context context = MyApplication.getContext();
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "upgrade");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
