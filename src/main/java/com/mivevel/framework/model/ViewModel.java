package com.mivevel.framework.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevel.framework.utils.ViewFinder;

/**
 * Injects View to inflate and find all View types. Extend and implement {@link #fill(Object)} with this delivers boiler plate
 * free view filling code.
 */
public abstract class ViewModel {

    public View itemView;

    public ViewModel(int layoutId, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // With attachToRoot false, viewGroup only supplies layout params and the caller attaches
        // itemView.
        itemView = inflater.inflate(layoutId, viewGroup, false);

        // Subclass field initializers run only after this constructor returns.
        ViewFinder.findAll(this, itemView);
    }

    public abstract void fill(Object viewData);

}
