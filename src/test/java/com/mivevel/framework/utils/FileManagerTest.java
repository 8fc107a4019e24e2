/*
 * Robolectric tests that save a small bitmap with FileManager and read it back, first in the app's
 * private directories and then, after setNotPrivate, in external storage. Each read is checked by
 * size and two pixels. The tests also check which directory each call resolves to and what the
 * calls that take no context return in private mode.
 */
package com.mivevel.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The non-square size and the single red pixel at the origin let the check catch swapped
     * dimensions or a flipped image, which a uniform bitmap would hide.
     */
    private static Bitmap bitmap() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        bitmap.setPixel(0, 0, Color.RED);
        return bitmap;
    }

    /**
     * Pixels are compared exactly, so this passes only if saving and reading keep the colors
     * unchanged.
     */
    private static void assertSameBitmap(Bitmap read) {
        assertEquals(4, read.getWidth());
        assertEquals(3, read.getHeight());
        assertEquals(Color.RED, read.getPixel(0, 0));
        assertEquals(Color.GREEN, read.getPixel(3, 2));
    }

    @Test
    public void savesAndReadsBackBitmapsInPrivateFolders() {
        FileManager files = FileManager.create();
        assertTrue(files.createDirectory(context, "cards"));
        assertFalse(files.hasFile(context, "cards", "card.png"));
        files.saveBitmap(context, "cards", "card.png", bitmap());
        assertTrue(files.hasFile(context, "cards", "card.png"));
        assertSameBitmap(files.getBitmap(context, "cards", "card.png"));
        // A named private folder is the directory that Context.getDir gives for that name in
        // MODE_PRIVATE.
        assertEquals(context.getDir("cards", Context.MODE_PRIVATE), files.getDirectory(context, "cards"));

        // Without a folder name the image goes to the default private directory, the one
        // getDirectory(context) returns.
        files.saveBitmap(context, "temp.png", bitmap());
        assertSameBitmap(files.getBitmap(context, "temp.png"));
        assertTrue(new File(files.getDirectory(context), "temp.png").exists());

        // a private folder needs a context
        assertNull(files.getDirectory());
        assertFalse(files.hasFile("temp.png"));
        assertNull(files.getBitmap("temp.png"));
    }

    @Test
    public void savesAndReadsBackBitmapsInExternalFolders() {
        FileManager files = FileManager.create().setNotPrivate();
        // In external mode a null context is accepted, and folders are resolved under
        // Environment.getExternalStorageDirectory().
        assertTrue(files.createDirectory(null, "cards"));
        File folder = new File(Environment.getExternalStorageDirectory(), "cards");
        assertEquals(folder, files.getDirectory(null, "cards"));
        files.saveBitmap("cards", "card.png", bitmap());
        assertTrue(new File(folder, "card.png").exists());
        assertTrue(files.hasFile(null, "cards", "card.png"));
        assertSameBitmap(files.getBitmap(null, "cards", "card.png"));
        // Reading a file that does not exist gives null.
        assertNull(files.getBitmap(null, "cards", "missing.png"));
    }
}
