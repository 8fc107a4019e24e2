/*
 * Reads the display metrics of a context's resources, converts density-independent units to
 * pixels, and hides the soft keyboard of a window.
 */
package com.mivevel.framework.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen metrics and the soft keyboard.
 */
public class GeneralUtils {

    /**
     * The screen's width and height in pixels, in that order.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    public static void hideKeyboard(Window window) {
        // The focused view's window token is preferred; the decor view stands in when nothing in
        // the window has focus.
        View view = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
        InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Pixels are dp times density: 16 dp at density 2.0 gives 32 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * getDisplayDensity(context);
    }
}
