/*
 * Creates, looks up, saves and loads files in either an app-private directory or a directory under
 * the external storage root. create() returns an instance in private mode, and setNotPrivate()
 * switches that instance to external storage. Every operation first resolves a directory through
 * the same rule: dirName, or TEMP when it is null, placed under context.getDir in private mode or
 * under the external root otherwise. Bitmaps are stored as PNG files in that directory and read
 * back by decoding the file.
 */
package com.mivevel.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * FileManager class.
 */
public class FileManager {

    /**
     * Private mode needs a Context, because the directory comes from context.getDir. External mode
     * ignores the Context.
     */
    private boolean isPrivate = true;
    /**
     * Used as the directory name whenever a caller passes a null dirName.
     */
    private static String TEMP_DIR = "TEMP";

    private FileManager() {
        isPrivate = true;
    }

    public static FileManager create() {
        return new FileManager();
    }

    public FileManager setNotPrivate() {
        this.isPrivate = false;
        return this;
    }

    /**
     * The overloads without a context pass null, so they only work after setNotPrivate. In private
     * mode they return false or null, or do nothing.
     */
    public void createDirectory() {
        createDirectory(null, null);
    }

    public void createDirectory(Context context) {
        createDirectory(context, null);
    }

    public boolean createDirectory(Context context, String dirName) {
        if(context == null && isPrivate) {
            return false;
        }

        File newDir;
        if(isPrivate) {
            // getDir creates the directory when it is missing, so exists() normally returns true
            // here.
            newDir = (dirName == null) ?
                     context.getDir(TEMP_DIR,Context.MODE_PRIVATE):
                     context.getDir(dirName,Context.MODE_PRIVATE);
            return newDir.exists();
        }else {
            File root = Environment.getExternalStorageDirectory();
            if(root == null) {
                return false;
            }

            newDir = (dirName == null) ?
                     new File(root + File.separator + TEMP_DIR):
                     new File(root + File.separator + dirName);
            // Returns true if the directory already existed or mkdirs created it, along with any
            // missing parents. It returns false if creation failed.
            return newDir.exists() || newDir.mkdirs();
        }
    }

    public File getDirectory() {
        return getDirectory(null, null);
    }

    public File getDirectory(Context context) {
        return getDirectory(context, null);
    }

    public File getDirectory(Context context, String dirName) {
        if(context == null && isPrivate) {
            return null;
        }

        File newDir;
        if(isPrivate) {
            newDir = (dirName == null) ?
                     context.getDir(TEMP_DIR,Context.MODE_PRIVATE):
                     context.getDir(dirName,Context.MODE_PRIVATE);
        }else {
            File root = Environment.getExternalStorageDirectory();
            if(root == null) {
                return null;
            }

            newDir = (dirName == null) ?
                     new File(root + File.separator + TEMP_DIR):
                     new File(root + File.separator + dirName);
        }
        return newDir;
    }

    public boolean hasFile(String filename) {
        return hasFile(null, null, filename);
    }

    public boolean hasFile(Context context, String filename) {
        return hasFile(context, null, filename);
    }

    public boolean hasFile(Context context, String dirName, String filename) {
        // Returns false for a missing filename, or for a missing context in private mode, before
        // touching any directory.
        if((context == null && isPrivate) || filename == null) {
            return false;
        }

        File file;
        if(isPrivate) {
            // getDirectory(context) resolves to the private TEMP directory, matching what
            // saveBitmap uses when dirName is null.
            file = (dirName == null) ?
                   new File(getDirectory(context), filename):
                   new File(getDirectory(context, dirName), filename);
            return file.exists();
        }else {
            File root = Environment.getExternalStorageDirectory();
            if(root == null) {
                return false;
            }
            file = (dirName == null) ?
                   new File(root + File.separator + TEMP_DIR, filename):
                   new File(root + File.separator + dirName, filename);
            return file.exists();
        }
    }

    public void saveBitmap(Context context, String filename, Bitmap bitmap) {
        saveBitmap(context, null, filename, bitmap);
    }

    public void saveBitmap(String dirName, String filename, Bitmap bitmap) {
        saveBitmap(null, dirName, filename, bitmap);
    }

    public void saveBitmap(Context context, String dirName, String filename, Bitmap bitmap) {
        // Invalid input returns silently, so the caller gets no sign that nothing was written.
        if((context == null && isPrivate) || bitmap == null || filename == null) {
            return;
        }

        FileOutputStream fo = null;
        try {
            // In private mode getDirectory creates the directory through getDir. In external mode
            // it does not, so createDirectory must be called first, or opening the stream fails
            // and the error is only printed.
            File file = (dirName == null) ?
                        new File(getDirectory(context), filename):
                        new File(getDirectory(context,dirName), filename);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. The whole image is
            // compressed into memory before the file is opened.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

            fo = new FileOutputStream(file);
            fo.write(bos.toByteArray());
            fo.flush();
            fo.close();

            bos.flush();
            bos.close();
        } catch (Throwable e) {
            // Errors are printed and not rethrown, so a failed save is not visible to the caller.
            e.printStackTrace();
        } finally {
            try {
                if (fo != null) fo.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getBitmap(String filename) {
        return getBitmap(null, null, filename);
    }

    public Bitmap getBitmap(Context context, String filename) {
        return getBitmap(context, null, filename);
    }

    public Bitmap getBitmap(Context context, String dirName, String filename) {
        if((context == null && isPrivate) || filename == null) {
            return null;
        }

        Bitmap bitmap;
        try {
            File file = (dirName == null) ?
                        new File(getDirectory(context), filename):
                        new File(getDirectory(context,dirName), filename);
            // decodeFile returns null for a missing or undecodable file, so a null result covers
            // both cases as well as a caught exception.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }
}
