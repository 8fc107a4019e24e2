/*
 * Stand-in for the camera view library, which is not served and drives a device camera. It keeps
 * the members the app calls; with no sensor, a picture is one plain frame of the view's size.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CameraView extends FrameLayout {

    public static final int FLASH_AUTO = 0;
    public static final int FLASH_OFF = 1;
    public static final int FLASH_ON = 2;

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private final ArrayList<Callback> mCallbacks = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mFlash = FLASH_AUTO;
    private int mFacing = FACING_BACK;
    private boolean mOpened = false;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void setFlash(int flash) {
        mFlash = flash;
    }

    public int getFacing() {
        return mFacing;
    }

    public void setFacing(int facing) {
        mFacing = facing;
    }

    public void start() {
        mOpened = true;
        for (Callback callback : mCallbacks) callback.onCameraOpened(this);
    }

    public void stop() {
        mOpened = false;
        for (Callback callback : mCallbacks) callback.onCameraClosed(this);
    }

    /**
     * Only while the camera is open: each callback gets, on the main thread, the JPEG bytes of
     * one frame.
     */
    public void takePicture() {
        if (!mOpened) return;
        Bitmap frame = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        frame.eraseColor(mFacing == FACING_BACK ? Color.DKGRAY : Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] data = jpeg.toByteArray();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(mCallbacks)) callback.onPictureTaken(CameraView.this, data);
            }
        });
    }

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {}

        public void onCameraClosed(CameraView cameraView) {}

        public void onPictureTaken(CameraView cameraView, byte[] data) {}
    }
}
