package com.mivevel.cig.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.mivevel.cig.cache.BitmapCacher;
import com.mivevel.framework.widgets.BaseImageView;

import java.io.File;

/**
 * Image view that shows pictures from files, keeping the decoded bitmaps in BitmapCacher.
 */
public class LoadableImageView extends BaseImageView {

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the picture in the file; the bitmap cached under the key is reused when present.
     */
    public void addToFileCache(File file, String key) {
        Bitmap bitmap = BitmapCacher.getInstance().get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) BitmapCacher.getInstance().put(key, bitmap);
        }
        setImageBitmap(bitmap);
    }
}
