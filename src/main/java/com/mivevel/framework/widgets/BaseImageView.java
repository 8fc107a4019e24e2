/*
 * ImageView that clips its drawing to a circle or to a rectangle with separately rounded corners,
 * loads images by URL through Glide, and cross-fades from the previous drawable to a newly fetched
 * bitmap. Radii come from XML attributes in init or from the setters, and onDraw applies the clip
 * before anything is drawn. downloadImage stores the URL, placeholder and listener, then
 * loadImageFromNetwork builds the Glide request. Its listener picks between a plain set and a
 * CrossfadeBitmapDrawable, using createScaleTypeMatrix to place the old drawable. It also clears
 * Glide's memory cache when the heap runs low and hands the bitmap to the listener on a new
 * thread.
 */
package com.mivevel.framework.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mivevel.framework.R;
import com.mivevel.framework.utils.GeneralUtils;

public class BaseImageView extends AppCompatImageView {

    /**
     * Called on a new background thread, not the UI thread, and only when the loaded resource is
     * backed by a bitmap.
     */
    public interface OnImageLoaded {
        public void onImageLoaded(Bitmap image);
    }

    private String url = null;
    /**
     * -1 means no placeholder. This is the value every downloadImage overload without a resource
     * id passes.
     */
    private int drawableResId = -1;
    private OnImageLoaded loadListener;

    /**
     * A nonzero value turns on the circle clip. Nothing in this class sets isCircleOutlineNeeded
     * back to false, so once a circle is set, onDraw ignores the corner radii.
     */
    private float circleRadius;
    private float topLeftCornerRadius;
    private float bottomLeftCornerRadius;
    private float topRightCornerRadius;
    private float bottomRightCornerRadius;

    private boolean isCircleOutlineNeeded = false;

    /**
     * This is read only when a request is built, so it must be set before downloadImage to take
     * effect.
     */
    private boolean isNeedToFit = false;

    public void setNeedToFit(boolean isNeedToFit) {
        this.isNeedToFit = isNeedToFit;
    }

    /**
     * This constructor skips init, so all radii stay 0 and no clip rounds anything until a setter
     * is called.
     */
    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray dimension =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseImageView, defStyle, 0);
        // getDimension already gives pixels. For example, 8dp at density 2 gives 16.
        circleRadius = dimension.getDimension(R.styleable.BaseImageView_circleRadius, 0);

        // Corner attributes are read only when there is no circle radius. With a circle they stay
        // 0.
        if (circleRadius != 0.0f) {
            isCircleOutlineNeeded = true;
        } else {
            topLeftCornerRadius = dimension.getDimension(
                    R.styleable.BaseImageView_topLeftCornerRadius, 0);
            topRightCornerRadius = dimension.getDimension(
                    R.styleable.BaseImageView_topRightCornerRadius, 0);
            bottomLeftCornerRadius = dimension.getDimension(R.styleable.BaseImageView_bottomLeftCornerRadius, 0);
            bottomRightCornerRadius = dimension.getDimension(R.styleable.BaseImageView_bottomRightCornerRadius, 0);
        }
        // The TypedArray is a shared resource, so it is returned once the values are read.
        dimension.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // rounding corners code
        if (isCircleOutlineNeeded) {
            // A clip affects only drawing that follows it, so it comes first and applies to the
            // fading drawable and to super.onDraw alike.
            drawCircleOutline(canvas);
        } else {
            // The argument order is top-left, top-right, bottom-right, bottom-left, matching
            // composeRoundedRectPath.
            roundCornersOfImageView(canvas, topLeftCornerRadius, topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius);
        }

        // cross fade drawing code
        Drawable drawable = getDrawable();
        // The fading drawable is painted before super.onDraw, so the current drawable is drawn
        // over it.
        if (drawable instanceof CrossfadeBitmapDrawable) {
            CrossfadeBitmapDrawable crossfadeDrawable = (CrossfadeBitmapDrawable) drawable;
            crossfadeDrawable.drawFadingDrawable(canvas, this);
        }


        super.onDraw(canvas);
    }

    private void drawCircleOutline(Canvas canvas) {
        int radius;
        // The smaller side bounds the circle to half of it. For example, a 200x100 view with
        // circleRadius 80 gives radius 100, and 80 > 50, so the clip is a circle of radius 50
        // centred at (100, 50).
        if (getWidth() > getHeight()) {
            radius = getHeight();
        } else {
            radius = getWidth();
        }
        Path path = new Path();
        path.addCircle(getWidth() / 2, getHeight() / 2, (circleRadius > radius / 2) ? (radius / 2) : circleRadius, Path.Direction.CW);
        canvas.clipPath(path);
    }

    /**
     * Set start values for circle outline
     * @param circleRadius the radius of a circle
     */
    public void setCircleOutline(float circleRadius) {
        // Switches to circle clipping for good. Later roundCorners calls store radii that onDraw
        // no longer uses.
        isCircleOutlineNeeded = true;
        this.circleRadius = circleRadius;
        invalidate();
    }

    public void roundCorners(float radius) {
        this.topLeftCornerRadius = radius;
        this.topRightCornerRadius = radius;
        this.bottomLeftCornerRadius = radius;
        this.bottomRightCornerRadius = radius;
        invalidate();
    }

    /**
     * Sets only the top or only the bottom pair. The other pair keeps its values.
     */
    public void roundCorners(boolean isTop, float radius) {
        if (isTop) {
            this.topLeftCornerRadius = radius;
            this.topRightCornerRadius = radius;
        } else {
            this.bottomLeftCornerRadius = radius;
            this.bottomRightCornerRadius = radius;
        }
        invalidate();
    }

    public void roundCorners(float topLeftCornerRadius,
                             float topRightCornerRadius,
                             float bottomRightCornerRadius,
                             float bottomLeftCornerRadius) {
        this.topLeftCornerRadius = topLeftCornerRadius;
        this.topRightCornerRadius = topRightCornerRadius;
        this.bottomLeftCornerRadius = bottomLeftCornerRadius;
        this.bottomRightCornerRadius = bottomRightCornerRadius;
        invalidate();
    }

    private void roundCornersOfImageView(Canvas canvas, float topLeftCornerRadius, float topRightCornerRadius, float bottomRightCornerRadius, float bottomLeftCornerRadius) {
        Path clipPath = composeRoundedRectPath(new RectF(0, 0, getWidth(), getHeight()),
                topLeftCornerRadius, topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius);
        canvas.clipPath(clipPath);
    }

    /**
     * Creates a rectangle with rounded corners. Negative radii are treated as zero and radii larger than
     * the smaller side of the view are clamped to it
     * @param rect Initial coordinates of every side of a rectangle
     * @param topLeftCornerRadius float value of a top left corner view
     * @param topRightCornerRadius float value of a top right corner view
     * @param bottomRightCornerRadius float value of a bottom right corner view
     * @param bottomLeftCornerRadius float value of a bottom left corner view
     * @return Path of a rounded or rectangle view
     */
    private Path composeRoundedRectPath(RectF rect, float topLeftCornerRadius, float topRightCornerRadius, float bottomRightCornerRadius, float bottomLeftCornerRadius) {
        // The smaller side is the upper limit for each corner value.
        int radius;
        if (getWidth() > getHeight()) {
            radius = getHeight();
        } else {
            radius = getWidth();
        }

        Path path = new Path();
        float tempTopLeftCornerRadius = 0.0f;
        float tempTopRightCornerRadius = 0.0f;
        float tempBottomLeftCornerRadius = 0.0f;
        float tempBottomRightCornerRadius = 0.0f;
        if (topLeftCornerRadius < 0.0F) {
            tempTopLeftCornerRadius = 0.0f;
        } else {
            tempTopLeftCornerRadius = topLeftCornerRadius;
        }
        if (topRightCornerRadius < 0.0F) {
            tempTopRightCornerRadius = 0.0f;
        } else {
            tempTopRightCornerRadius = topRightCornerRadius;
        }
        if (bottomLeftCornerRadius < 0.0F) {
            tempBottomLeftCornerRadius = 0.0f;
        } else {
            tempBottomLeftCornerRadius = bottomLeftCornerRadius;
        }
        if (bottomRightCornerRadius < 0.0F) {
            tempBottomRightCornerRadius = 0.0f;
        } else {
            tempBottomRightCornerRadius = bottomRightCornerRadius;
        }

        // Each corner curve spans half its value along each edge, so after clamping a corner
        // reaches at most half the smaller side. For example, in a 100x60 view a top-left value of
        // 100 is clamped to 60, and the curve runs from (30, 0) to (0, 30).
        float maxRadius = radius;
        if (tempTopLeftCornerRadius > maxRadius) {
            tempTopLeftCornerRadius = maxRadius;
        }
        if (tempTopRightCornerRadius > maxRadius) {
            tempTopRightCornerRadius = maxRadius;
        }
        if (tempBottomLeftCornerRadius > maxRadius) {
            tempBottomLeftCornerRadius = maxRadius;
        }
        if (tempBottomRightCornerRadius > maxRadius) {
            tempBottomRightCornerRadius = maxRadius;
        }

        // The path goes clockwise: top edge, right, bottom, left. Each corner is a quadratic curve
        // with the rectangle's corner point as control, from value/2 along one edge to value/2
        // along the next. A value of 0 gives a sharp corner.
        path.moveTo(rect.left + tempTopLeftCornerRadius / 2,
                rect.top);
        path.lineTo(rect.right - tempTopRightCornerRadius / 2, rect.top);
        path.quadTo(rect.right, rect.top, rect.right, rect.top
                + tempTopRightCornerRadius / 2);
        path.lineTo(rect.right, rect.bottom - tempBottomRightCornerRadius / 2);
        path.quadTo(rect.right, rect.bottom, rect.right
                - tempBottomRightCornerRadius / 2, rect.bottom);
        path.lineTo(rect.left + tempBottomLeftCornerRadius / 2, rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom
                - tempBottomLeftCornerRadius / 2);
        path.lineTo(rect.left, rect.top + tempTopLeftCornerRadius / 2);
        path.quadTo(rect.left, rect.top, rect.left + tempTopLeftCornerRadius
                / 2, rect.top);
        path.close();

        return path;
    }

    /**
     * These overloads pass -1 for no placeholder and -1 for the sizes, which skips the size
     * override.
     */
    public void downloadImage(String url) {
        downloadImage(url, -1, null, -1, -1);
    }

    public void downloadImage(String url, OnImageLoaded loadListener) {
        downloadImage(url, -1, loadListener, -1, -1);
    }

    public void downloadImage(String url, int drawableResId) {
        downloadImage(url, drawableResId, null, -1, -1);
    }

    public void downloadImage(String url, int drawableResId, OnImageLoaded listener) {
        downloadImage(url, drawableResId, listener, -1, -1);
    }

    public void downloadImage(String url, int drawableResId, int width, int height) {
        downloadImage(url, drawableResId, null, width, height);
    }

    public void downloadImage(String url, int drawableResId, OnImageLoaded loadListener, int width, int height) {
        // A null or empty URL returns before any state changes, so the previous URL, listener and
        // image remain.
        if (url == null || url.length() == 0) {
            return;
        }
        this.loadListener = loadListener;
        this.url = url;
        this.drawableResId = drawableResId;
        // The placeholder is shown at once, and is also given to Glide below.
        if (drawableResId != -1) {
            setImageResource(drawableResId);
        }
        loadImageFromNetwork(width, height);
    }

    private void loadImageFromNetwork(int width, int height) {
        if (this.url == null) {
            return;
        }

        DrawableRequestBuilder<String> builder = Glide
                .with(getContext())
                .load(url);

        if (drawableResId != -1) {
            builder.placeholder(drawableResId);
            // Glide's own animation is turned off here and again for every request below, because
            // the cross-fade is done by this view in onResourceReady.
            builder.dontAnimate();
        }

        if (isNeedToFit) {
            builder.fitCenter();
        }

        // Both sizes must be positive for the override to apply. They are treated as dp and
        // converted with GeneralUtils.convertDpToPixel.
        if (width > 0 && height > 0) {
            builder.override((int) GeneralUtils.convertDpToPixel(width, getContext()), (int) GeneralUtils.convertDpToPixel(height, getContext()));
        }

        builder.dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        System.out.println(e.toString());
                        // Returning false leaves failure handling to Glide's normal path.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        Drawable oldDrawable = getDrawable();
                        // Only a bitmap-backed resource has a bitmap; any other, such as an
                        // animated GIF, is set as it is and has none for the listener.
                        Bitmap bitmap = resource instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) resource).getBitmap() : null;
                        // Cross-fade only for a fresh load (not a memory-cache hit) when some
                        // drawable, such as the placeholder or a previous image, is already shown.
                        // Otherwise the resource is set directly.
                        if (!isFromMemoryCache && oldDrawable != null && bitmap != null) {

                            // Computes where the old drawable sits under the current scale type,
                            // so the fading image lines up with how it was drawn. This call also
                            // resets the old drawable's bounds.
                            Matrix fadingMatrix = createScaleTypeMatrix(oldDrawable, getScaleType());
                            setImageDrawable(new CrossfadeBitmapDrawable(getResources(), bitmap, oldDrawable, fadingMatrix));
                        } else {
                            setImageDrawable(resource);
                        }

                        long memoryMax = Runtime.getRuntime().maxMemory();
                        // Available heap is the maximum minus the used part (total minus free).
                        // For example, with a maximum of 256 MB, total 245 and free 10, 21 MB is
                        // available. That is below 25.6 MB, so Glide's memory cache is cleared and
                        // a GC is requested.
                        long memoryAvailable = memoryMax - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
                        if (memoryAvailable < memoryMax / 10) {
                            Glide.get(BaseImageView.this.getContext().getApplicationContext()).clearMemory();
                            Runtime.getRuntime().gc();
                        }
                        if (loadListener != null && bitmap != null) {
                            callOnImageLoaded(bitmap);
                        }
                        // Returning true stops Glide from setting the resource itself, since it
                        // has already been set above.
                        return true;
                    }
                })
                .into(this);
    }

    private void callOnImageLoaded(final Bitmap bitmap) {
        // Copied into a final local so that a later downloadImage replacing loadListener does not
        // change who receives this bitmap.
        final OnImageLoaded listener = loadListener;
        // Each load starts its own thread. The callback runs off the UI thread, so it must not
        // touch views directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onImageLoaded(bitmap);
            }
        }).start();
    }

    private Matrix createScaleTypeMatrix(Drawable d, ScaleType scaleType) {
        return createScaleTypeMatrix(d, scaleType, true);
    }

    /**
     * Returns null when no transform is needed: the drawable has no intrinsic size, the scale type
     * is FIT_XY, MATRIX has an identity image matrix, or the drawable already fits. Otherwise it
     * returns a new matrix. When setDrawableBounds is true, it also sets the drawable's bounds.
     */
    private Matrix createScaleTypeMatrix(Drawable d, ScaleType scaleType, boolean setDrawableBounds) {
        //
        // performs scale dimension calculations for canvas ImageView widget
        // with given scalable type
        //
        Matrix drawMatrix = null;
        int dwidth = d.getIntrinsicWidth();
        int dheight = d.getIntrinsicHeight();

        // Content area inside the padding.
        int vwidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int vheight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();

        // A dimension counts as fitting when it is unknown (negative) or equals the content size
        // exactly.
        boolean fits = (dwidth < 0 || vwidth == dwidth) &&
                (dheight < 0 || vheight == dheight);

        // Here the bounds stretch over the whole content area, so no matrix is needed.
        if (dwidth <= 0 || dheight <= 0 || ScaleType.FIT_XY == scaleType) {
            /* If the drawable has no intrinsic size, or we're told to
           scaletofit, then we just fill our entire view.
            */
            if (setDrawableBounds) {
                d.setBounds(0, 0, vwidth, vheight);
            }
        } else {
            // We need to do the scaling ourself, so have the drawable
            // use its native size.
            if (setDrawableBounds) {
                d.setBounds(0, 0, dwidth, dheight);
            }

            // Starts from the ImageView image matrix, which MATRIX uses as it is.
            Matrix imageMatrix = this.getImageMatrix();

            if (ScaleType.MATRIX == scaleType) {
                // Use the specified matrix as-is.
                if (imageMatrix.isIdentity()) {
                    drawMatrix = null;
                } else {
                    drawMatrix = new Matrix(imageMatrix);
                }
            } else if (fits) {
                // the drawable already fits the view, no matrix needed
                drawMatrix = null;
            } else if (ScaleType.CENTER == scaleType) {
                // Center bitmap in view, no scaling.
                drawMatrix = new Matrix(imageMatrix);
                // setTranslate replaces the copied values. For example, a 300x100 drawable in a
                // 200x200 area is moved by (-50, 50).
                drawMatrix.setTranslate(Math.round((vwidth - dwidth) * 0.5f),
                        Math.round((vheight - dheight) * 0.5f));

            } else if (ScaleType.CENTER_CROP == scaleType) {
                drawMatrix = new Matrix(imageMatrix);

                float scale;
                float dx = 0, dy = 0;

                // Compares aspect ratios by cross-multiplying. A relatively wider drawable scales
                // to the height and is centred horizontally. For example, 400x200 in 200x200 gives
                // scale 1 and dx = -100.
                if (dwidth * vheight > vwidth * dheight) {
                    scale = (float) vheight / (float) dheight;
                    dx = (vwidth - dwidth * scale) * 0.5f;
                } else {
                    scale = (float) vwidth / (float) dwidth;
                    dy = (vheight - dheight * scale) * 0.5f;
                }

                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(Math.round(dx), Math.round(dy));

            } else if (ScaleType.CENTER_INSIDE == scaleType) {
                drawMatrix = new Matrix(imageMatrix);
                float scale;
                float dx;
                float dy;

                // Never scales up. For example, 400x200 in 200x200 gives scale min(0.5, 1) = 0.5,
                // dx = 0 and dy = 50.
                if (dwidth <= vwidth && dheight <= vheight) {
                    scale = 1.0f;
                } else {
                    scale = Math.min((float) vwidth / (float) dwidth,
                            (float) vheight / (float) dheight);
                }

                dx = Math.round((vwidth - dwidth * scale) * 0.5f);
                dy = Math.round((vheight - dheight * scale) * 0.5f);

                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(dx, dy);

            } else {
                // Generate the required transform.
                RectF tempSrc = new RectF();
                RectF tempDst = new RectF();

                tempSrc.set(0, 0, dwidth, dheight);
                tempDst.set(0, 0, vwidth, vheight);

                drawMatrix = new Matrix(imageMatrix);
                Matrix.ScaleToFit scaleToFit;

                // The remaining types (FIT_START, FIT_END and FIT_CENTER) map to ScaleToFit.
                // setRectToRect scales uniformly to fit inside the content area and aligns to the
                // start, end or centre.
                if (scaleType == ScaleType.FIT_START) {
                    scaleToFit = Matrix.ScaleToFit.START;
                } else if (scaleType == ScaleType.FIT_END) {
                    scaleToFit = Matrix.ScaleToFit.END;
                } else {
                    scaleToFit = Matrix.ScaleToFit.CENTER;
                }
                drawMatrix.setRectToRect(tempSrc, tempDst, scaleToFit);
            }
        }

        return drawMatrix;
    }
}
