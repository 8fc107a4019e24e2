package com.mivevel.cig.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The temp folder that holds the photos of one run, photo_N.jpg, until they are sent.
 */
public class FileManager {

    public static String getTempDirectory(Context context) {
        return getTempDirectoryFile(context).getAbsolutePath();
    }

    public static File getTempDirectoryFile(Context context) {
        return com.mivevel.framework.utils.FileManager.create().getDirectory(context);
    }

    /**
     * Deletes the photos left in the temp folder.
     */
    public static void clear(Context context) {
        File[] files = getTempDirectoryFile(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Writes the bitmap as a JPEG under the name, replacing a file of that name. Failures are
     * only printed.
     */
    public static void storeImageToTemp(Context context, Bitmap bitmap, String name) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(getTempDirectoryFile(context), name));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (os != null) os.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
