/*
 * Receives either the loaded object or the error that ended a load.
 */
package com.mivevel.framework.dataloading;

public interface OnLoadListener {
    void onLoadSuccess(Object result);
    void onLoadFailed(Throwable error);
}
