package com.mivevel.cig.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view whose icon takes the tint given by app:tint.
 */
public class TintImageView extends AppCompatImageView {

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
