/*
 * Shows one view at a time in its own window above the current screen, through a single shared
 * instance. show() removes any view already shown without notifying its listener, keeps the new
 * view, listener and WindowManager, and adds the view with the configured type, animation and
 * height. hideNotification removes the view and calls onClose, while manualClose only calls
 * onClose. The setters change settings that are read on the next show.
 */
package com.mivevel.framework.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * FloatingViewManager class.
 * Helps to show view on top of the current activity
 */
@SuppressWarnings("unused")
public class FloatingViewManager {

    private FloatingActionListener action;
    private WindowManager windowManager;
    /**
     * These settings are read only when a view is added, so changing them affects the next show()
     * and not a view already on screen.
     */
    private int type = WindowManager.LayoutParams.TYPE_TOAST;
    private int windowAnimation = android.R.style.Animation_InputMethod;
    private int windowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
    private View content;

    /**
     * Set once the view is added to the window and cleared once it is removed;
     * fastHideNotification only acts while this is true.
     */
    private boolean attached = false;

    private static FloatingViewManager instance = null;

    private FloatingViewManager() {

    }

    public static FloatingViewManager getInstance() {
        if (instance == null) {
            instance = new FloatingViewManager();
        }
        return instance;
    }

    public void show(Context context, View content, FloatingActionListener action) {
        if(context == null || content == null) {
            return;
        }

        // do all the present view clean up, before the new view takes its place
        fastHideNotification();

        // Taken from the context passed to each show() call, so later removals go through the
        // WindowManager that added the view.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.content = content;
        this.action = action;

        showNotification();
    }

    /**
     * The view is removed and onClose is called even when nothing is shown. The listener is kept,
     * so a second call fires onClose again. An IllegalArgumentException, thrown when the view is
     * not attached, is printed and ignored.
     */
    public void hideNotification() {
        try {
            if (content != null && windowManager != null) {
                windowManager.removeView(content);
            }
        }catch(IllegalArgumentException ie) {
            ie.printStackTrace();
        }

        content = null;
        attached = false;

        if (this.action != null) {
            action.onClose();
        }
    }

    /**
     * Only notifies the listener while a view is attached; the view stays on screen until
     * hideNotification or the next show().
     */
    public void manualClose() {
        if (attached && content != null && windowManager != null) {
            if (this.action != null) {
                action.onClose();
            }
        }
    }

    private void showNotification() {
        WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowManagerParams.height = windowHeight;
        windowManagerParams.type = type;
        // Without focus the overlay takes no key input, which goes to the window beneath. The
        // window spans the full width and is pinned top-left.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManagerParams.format = PixelFormat.TRANSLUCENT;
        windowManagerParams.windowAnimations = windowAnimation;
        windowManager.addView(content, windowManagerParams);

        attached = true;

        if (this.action != null) {
            action.onOpen();
        }
    }

    /**
     * Removes the old view without calling onClose, so the listener of a replaced view is never
     * told it closed.
     */
    private void fastHideNotification() {
        if(!attached || content == null || windowManager == null) {
            return;
        }

        try {
            windowManager.removeView(content);
        }catch(IllegalArgumentException ie) {
            ie.printStackTrace();
        }

        content = null;
        attached = false;
    }

    public interface FloatingActionListener {
        void onClose();
        void onOpen();
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWindowAnimation(int windowAnimation) {
        this.windowAnimation = windowAnimation;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }
}
