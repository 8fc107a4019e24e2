/*
 * Builds JPEGs of a known size and EXIF orientation, runs them through PictureSaver, then decodes
 * the saved file to check its size and where each colour landed. The large rotated shot checks
 * rotation, halving and cropping together; the small one checks cropping alone.
 */
package com.mivevel.cig.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.mivevel.cig.TestUtils.idleUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PictureSaverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A JPEG whose left half is red and right half blue, with the EXIF orientation given. */
    private byte[] jpeg(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Splitting the image into red and blue halves makes a rotation visible: the colours
            // move from left and right to top and bottom.
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
        }
        File file = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // An orientation of 0 writes no EXIF tag at all.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return Files.readAllBytes(file.toPath());
    }

    private Bitmap save(byte[] data, String name) throws Exception {
        // A one-element array is used because the lambda can capture only effectively final
        // locals, but it may still change an element.
        final boolean[] saved = {false};
        new PictureSaver(context, data, name, () -> saved[0] = true).execute();
        // execute() runs asynchronously, so the test waits until the completion callback has set
        // the flag before reading the file.
        idleUntil(() -> saved[0]);
        // The saver writes name plus .jpg into the temp directory, so name photo_0 is read back
        // from photo_0.jpg.
        return BitmapFactory.decodeFile(new File(FileManager.getTempDirectory(context), name + ".jpg").getPath());
    }

    @Test
    public void largeRotatedPhotoIsTurnedDownscaledAndCropped() throws Exception {
        Bitmap photo = save(jpeg(3000, 2000, ExifInterface.ORIENTATION_ROTATE_90), "photo_0");
        // 3000x2000 decodes at half, 1500x1000, turns to 1000x1500 and keeps 700 of its height
        assertEquals(1000, photo.getWidth());
        assertEquals(700, photo.getHeight());
        // turned clockwise, the red left half is now on top, the blue one below
        assertEquals(Color.RED, nearest(photo.getPixel(500, 100)));
        assertEquals(Color.BLUE, nearest(photo.getPixel(500, 600)));
    }

    @Test
    public void smallPhotoKeepsItsScaleAndIsCropped() throws Exception {
        Bitmap photo = save(jpeg(800, 600, 0), "photo_1");
        assertEquals(800, photo.getWidth());
        // Width 800 is below the downscale case, so it is kept; the crop leaves 0.7 of it, 560
        // rows, and row 280 is their middle.
        assertEquals(560, photo.getHeight());
        assertEquals(Color.RED, nearest(photo.getPixel(100, 280)));
        assertEquals(Color.BLUE, nearest(photo.getPixel(700, 280)));
    }

    private static int nearest(int pixel) {
        // JPEG compression blurs exact colours, so a pixel is sorted into red or blue by whichever
        // of those two channels is stronger.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }
}
