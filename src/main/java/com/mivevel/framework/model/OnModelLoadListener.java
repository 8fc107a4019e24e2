package com.mivevel.framework.model;

import java.io.Serializable;

/**
 * Can be used to listen to models loaded from {@link ModelLoader}
 */
public interface OnModelLoadListener<TYPE extends Serializable> {
    
    /**
     * Called when models successfully loaded
     */
    public void onModelLoaded(TYPE type);

    /**
     * called when something went wrong while retrieving models
     */
    public void onModelLoadFailed(Throwable e);
}
