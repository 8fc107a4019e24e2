/*
 * Runs as an AsyncTask. On a worker thread it writes the given JPEG bytes to name.jpg in the temp
 * directory. It then reads that same file back, downsamples it, rotates it from its EXIF
 * orientation, crops a centred band and stores the result under the same name. The listener is
 * then told on the main thread. The two steps share only the file path, so the write must finish
 * before the crop reads it.
 */
package com.mivevel.cig.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.mivevel.cig.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PictureSaver extends AsyncTask<Void, Void, Void> {

    private Context context;
    private byte[] data;
    private String name;
    private PictureSaveListener pictureSaveListener;

    public PictureSaver(Context context, byte[] data, String name, PictureSaveListener pictureSaveListener) {
        this.context = context;
        this.data = data;
        this.name = name;
        this.pictureSaveListener = pictureSaveListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        saveBytes(context, data, name);
        cutAndCreateNewImage(name);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Called even when writing or cropping failed, since both steps only print their errors.
        pictureSaveListener.onPictureSaved();
    }

    private void saveBytes(Context context, byte[] data, String name) {
        File photo = new File(FileManager.getTempDirectory(context), name + ".jpg");
        OutputStream os = null;
        try {
            os = new FileOutputStream(photo);
            os.write(data);
            os.close();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void cutAndCreateNewImage(String name) {
        File imgFile = new File(FileManager.getTempDirectory(context), name + ".jpg");

        String path = imgFile.getAbsolutePath();

        BitmapFactory.Options options = new BitmapFactory.Options();
//      Set inJustDecodeBounds to true telling BitmapFactory to not create the bitmap, no need to allocate memory for pixels
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        float heightRatio, widthRatio;

        // Only the longer side decides the scale. If the bound were 1000, a 3500x2000 image gives
        // 3.5, which is truncated to 3 and rounded up to a sample size of 4, decoding at 875x500.
        // An image within the bound gets ratio 0 and sample size 1.
        if (options.outWidth > Globals.IMAGE_SIZE_BOUND || options.outHeight > Globals.IMAGE_SIZE_BOUND) {
            if (options.outWidth > options.outHeight) {
                widthRatio = options.outWidth / (float) Globals.IMAGE_SIZE_BOUND;
                heightRatio = widthRatio;
            } else {
                heightRatio = options.outHeight / (float) Globals.IMAGE_SIZE_BOUND;
                widthRatio = heightRatio;
            }
        } else {
            heightRatio = widthRatio = 0;
        }

        int ratio = (int) widthRatio;

        // A ratio of 1, meaning up to twice the bound, decodes at full size.
        int sampleSize = ratio < 2 ? 1 : roundToNextPowerOfTwo(ratio);

//      Set original orientation
        int rotationAngle = 0;

        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // If the EXIF data cannot be read, the angle stays 0 and the image is decoded
            // unrotated.
            rotationAngle = exifToDegrees(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        // RGB_565 uses two bytes per pixel and drops alpha, half the memory of ARGB_8888.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap;
        try {
            // Rotation is applied only when the stored pixels are landscape or square; images
            // taller than they are wide are decoded as they are.
            if (rotationAngle != 0 && options.outHeight <= options.outWidth) {

                Bitmap originalBitmap = BitmapFactory.decodeFile(path, decodeOptions);

                // getting width & height of the given image.
                int w = originalBitmap.getWidth();
                int h = originalBitmap.getHeight();

                // Setting pre rotate
                Matrix mtx = new Matrix();
                mtx.postRotate(rotationAngle);

                // Rotating Bitmap
                bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, mtx, true);
            } else {
                bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            }

            // This keeps the full width and a height of 70% of the width, centred vertically. For
            // example, 1000x750 gives a height of 700 with a top of 25. An image shorter than that,
            // such as 16:9, keeps its full height.
            int cropHeight = Math.min(bitmap.getHeight(), (int) (bitmap.getWidth() * Globals.PICTURES_RATE));

            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - cropHeight) / 2, bitmap.getWidth(), cropHeight);
            FileManager.storeImageToTemp(context, croppedBitmap, name + ".jpg");

        } catch (Exception e) {
            // Also reached when decodeFile returns null and the bitmap is dereferenced, which
            // leaves the uncropped file written by saveBytes in place.
            e.printStackTrace();
        }
    }

    /**
     * Maps the three rotation orientations to degrees; every other value, including mirrored ones,
     * gives 0.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Spreads the highest set bit of k-1 into all lower bits, then adds 1. For example, 5 becomes
     * 4, then 7, then 8, while an exact power such as 4 stays 4.
     */
    private int roundToNextPowerOfTwo(int k) {
        if (k < 1)
            return 1;
        int k2 = k - 1;
        k2 |= k2 >> 1;
        k2 |= k2 >> 2;
        k2 |= k2 >> 4;
        k2 |= k2 >> 8;
        k2 |= k2 >> 16;
        return k2 + 1;
    }


    public interface PictureSaveListener {
        void onPictureSaved();
    }

}
