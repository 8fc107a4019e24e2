package com.mivevel.framework.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * A new bitmap that fades in over the drawable it replaces, which fades out meanwhile.
 */
public class CrossfadeBitmapDrawable extends BitmapDrawable {

    public static final int FADE_DURATION = 300;

    private Drawable mOldDrawable;
    private Matrix mMatrix;
    private long mStartTime = -1;

    public CrossfadeBitmapDrawable(Resources res, Bitmap bitmap, Drawable oldDrawable, Matrix matrix) {
        super(res, bitmap);
        // mutated, so fading it leaves other drawables from the same resource as they are
        mOldDrawable = oldDrawable.mutate();
        mMatrix = matrix;
    }

    /**
     * Draws the old drawable, through the matrix, at the opacity left to it, and sets the new
     * bitmap's; the view is redrawn until the fade ends.
     */
    public void drawFadingDrawable(Canvas canvas, View view) {
        if (mOldDrawable == null) return;
        if (mStartTime < 0) mStartTime = SystemClock.uptimeMillis();
        float progress = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) FADE_DURATION);

        if (progress < 1f) {
            int saveCount = canvas.save();
            canvas.translate(view.getPaddingLeft(), view.getPaddingTop());
            if (mMatrix != null) canvas.concat(mMatrix);
            mOldDrawable.setAlpha((int) (255 * (1f - progress)));
            mOldDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
            view.invalidate();
        } else {
            mOldDrawable = null;
        }
        setAlpha((int) (255 * progress));
    }
}
